/*
 * SelectableAdapter keeps the selection, keyed on each playlist's id, and the fragment toggles it
 * on taps. deleteSelected removes every selected playlist from PlaylistLoader storage and from the
 * shown list in one pass.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldanex.playerss.R;

import java.util.ArrayList;

/**
 * The rows of the user's own playlists: name and number of videos. In edit mode each row shows a
 * check box and a tap (handled by the fragment) toggles its selection.
 */
public class PlaylistAdapter extends SelectableAdapter<Playlist, Long, PlaylistAdapter.ViewHolder> {

    /** The tap listener, under the name MyPlaylistFragment uses. */
    public interface PlaylistItemClickListener extends OnItemClickListener {
    }

    public PlaylistAdapter(Context context) {
        super(context);
    }

    @Override
    protected Long getSelectionKey(Playlist playlist) {
        // Keyed by id, so a selection follows the playlist, not its row position, and survives a
        // change to its name or count.
        return playlist.getId();
    }

    /** A new list (a reload): the selection starts empty. */
    public void setPlaylists(ArrayList<Playlist> playlists) {
        replaceItems(playlists);
    }

    public ArrayList<Playlist> getPlaylists() {
        // The live list, not a copy; any change made to it must be followed by a notify call.
        return items;
    }

    /**
     * Deletes the selected playlists from storage and from the list, then sends refesh.my.playlist
     * so the playlist screen reloads (and leaves edit mode when none is left).
     */
    public void deleteSelected() {
        PlaylistLoader playlistLoader = new PlaylistLoader(context);
        // Survivors are collected first and then copied back into the same list object, so anyone
        // holding that list sees the result.
        ArrayList<Playlist> kept = new ArrayList<>();
        for (Playlist playlist : items) {
            if (isSelected(playlist)) {
                playlistLoader.deletePlaylist(playlist.getId());
            } else {
                kept.add(playlist);
            }
        }
        items.clear();
        items.addAll(kept);
        // The deleted ids no longer match any row, so the selection is emptied.
        selectedIds.clear();
        notifyDataSetChanged();
        // The adapter already shows the change before this reload arrives.
        context.sendBroadcast(new Intent("action.movie.playerss.refesh.my.playlist"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_playlist, parent, false);
        ViewHolder holder = new ViewHolder(view);
        reportTaps(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Playlist playlist = items.get(position);

        holder.nameText.setText(playlist.getName());
        holder.countText.setText(context.getString(R.string.lib_video_count, playlist.getVideoCount()));

        bindSelectBox(holder.selectBox, playlist);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox selectBox;
        TextView nameText, countText;

        ViewHolder(View itemView) {
            super(itemView);
            selectBox = (CheckBox) itemView.findViewById(R.id.check_select);
            nameText = (TextView) itemView.findViewById(R.id.txt_playlist_name);
            countText = (TextView) itemView.findViewById(R.id.txt_video_count);
        }
    }
}
