/*
 * Feeds the stored-video base with one playlist's videos. The id and name arrive in the arguments;
 * initViews reads them back and shows the name, and readVideos asks PlaylistLoader for that id.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

/**
 * One of the user's own playlists, opened from MyPlaylistFragment: its name and its videos from
 * PlaylistLoader; a tap plays them from that row. It reloads on refesh.my.playlist, which is sent
 * when videos are added to a playlist.
 */
public class PlaylistDetailFragment extends StoredVideosFragment {

    // The playlist is kept in the arguments, so a re-created fragment still knows it.
    private static final String ARG_PLAYLIST_ID = "playlistId";
    private static final String ARG_PLAYLIST_NAME = "playlistName";

    private long playlistId;
    private PlaylistLoader playlistLoader;

    /**
     * The system re-creates fragments through this empty constructor; the playlist then comes from
     * the saved arguments.
     */
    public PlaylistDetailFragment() {
    }

    public PlaylistDetailFragment(Playlist playlist) {
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlist.getId());
        args.putString(ARG_PLAYLIST_NAME, playlist.getName());
        setArguments(args);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.playlist_detail_fragment;
    }

    @Override
    protected String getReloadAction() {
        return "action.movie.playerss.refesh.my.playlist";
    }

    @Override
    protected int getNoVideoTextId() {
        return R.id.txt_novideo;
    }

    @Override
    protected void initViews(View view) {
        // Read on every view setup rather than kept from construction, so it is also right after
        // re-creation.
        playlistId = getArguments().getLong(ARG_PLAYLIST_ID);

        TextView nameText = (TextView) view.findViewById(R.id.txt_playlist_name);
        nameText.setText(getArguments().getString(ARG_PLAYLIST_NAME));
        nameText.setBackgroundColor(AppUtils.getPrimaryColor(activity));

        // Set before super.initViews(view), because readVideos() needs both playlistLoader and
        // playlistId.
        playlistLoader = new PlaylistLoader(activity);
        super.initViews(view);
    }

    @Override
    protected ArrayList<VideoObject> readVideos() {
        return playlistLoader.getVideos(playlistId);
    }
}
