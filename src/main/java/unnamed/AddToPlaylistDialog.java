/*
 * Builds an AlertDialog from the playlists the PlaylistLoader returns when the dialog is created,
 * one item per name in list order. A tap adds the videos from the fragment arguments through the
 * same loader, broadcasts the refresh and shows a toast. With no playlists, the dialog shows only
 * a message and Cancel.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * Lists the user's playlists; picking one adds the given videos to it and sends
 * refesh.my.playlist so the playlist screens reload. Opened from the library's ADD and from the
 * floating players' "add to playlist".
 */
public class AddToPlaylistDialog extends DialogFragment {

    // The videos are kept in the arguments, so a re-created dialog still has them.
    private static final String ARG_VIDEOS = "videos";

    /**
     * The framework uses this no-argument constructor to re-create the fragment, and it then
     * restores the saved arguments.
     */
    public AddToPlaylistDialog() {
    }

    public AddToPlaylistDialog(ArrayList<VideoObject> videos) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_VIDEOS, videos);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The videos are read only from the arguments, never from fields, so a re-created dialog
        // works too.
        final ArrayList<VideoObject> videos = getArguments().getParcelableArrayList(ARG_VIDEOS);
        final PlaylistLoader playlistLoader = new PlaylistLoader(activity);
        final ArrayList<Playlist> playlists = playlistLoader.getPlaylists();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.lib_add_to_playlist);

        // The empty case shows a message instead of an item list, so no item click can index an
        // empty list.
        if (playlists.size() > 0) {
            String[] names = new String[playlists.size()];
            for (int i = 0; i < playlists.size(); i++) {
                names[i] = playlists.get(i).getName();
            }
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes the same list the names were built from, so item positions
                    // always match playlists.
                    Playlist playlist = playlists.get(which);
                    playlistLoader.addVideos(playlist.getId(), videos);
                    // Sent only after the videos have been added, so receivers reload the new
                    // contents.
                    activity.sendBroadcast(new Intent("action.movie.playerss.refesh.my.playlist"));
                    Toast.makeText(activity, activity.getString(R.string.lib_added_to_playlist, playlist.getName()),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            builder.setMessage(R.string.lib_add_no_playlist);
        }
        // A null listener makes Cancel simply dismiss the dialog.
        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }
}
