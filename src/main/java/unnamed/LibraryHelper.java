/*
 * Two static entry points. One writes a video to VideoCache and broadcasts a reload and a message;
 * the other shows an input dialog and passes a non-blank name to PlaylistLoader.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.meldanex.playerss.object.VideoObject;

/**
 * Adds videos to the library and asks for new playlists.
 */
public class LibraryHelper {

    /**
     * Stores the video in the library. The library screen reloads on remove.favorites, and the
     * players toast show.message.
     */
    public static void addToLibrary(Context context, VideoObject video) {
        new VideoCache(context).addToLibrary(video);
        // Sent after the write, so a screen reloading on it reads the new entry.
        context.sendBroadcast(new Intent("action.movie.playerss.remove.favorites"));

        Intent message = new Intent("action.movie.playerss.show.message");
        message.putExtra("show", "Added to library:");
        message.putExtra("name", video.getTitle());
        context.sendBroadcast(message);
    }

    /**
     * Asks for a name; Ok with a non-empty name creates the playlist, and the playlist screen
     * reloads on refesh.my.playlist.
     */
    public static void showNewPlaylistDialog(final Activity activity, final PlaylistLoader playlistLoader) {
        final EditText nameInput = new EditText(activity);
        nameInput.setSingleLine(true);
        nameInput.setHint("Playlist name");

        new AlertDialog.Builder(activity)
                .setTitle("New Playlist")
                .setView(nameInput)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Trimmed, so a name of only spaces counts as empty and the dialog just
                        // closes.
                        String name = nameInput.getText().toString().trim();
                        if (name.length() > 0) {
                            playlistLoader.addPlaylist(name);
                            // Broadcast only after the playlist is added, so the reload sees it.
                            activity.sendBroadcast(new Intent("action.movie.playerss.refesh.my.playlist"));
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the dialog without creating anything.
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }
}
