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
import java.util.HashSet;

/**
 * The rows of the user's own playlists: name and number of videos. In edit mode each row shows a
 * check box and a tap (handled by the fragment) toggles its selection.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<Playlist> playlists = new ArrayList<>();
    private HashSet<Long> selectedIds = new HashSet<>();
    private boolean editMode = false;
    private PlaylistItemClickListener listener;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(PlaylistItemClickListener listener) {
        this.listener = listener;
    }

    /** A new list (a reload): the selection starts empty. */
    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        Long id = playlists.get(position).getId();
        if (!selectedIds.remove(id)) {
            selectedIds.add(id);
        }
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public void selectAll() {
        for (Playlist playlist : playlists) {
            selectedIds.add(playlist.getId());
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Deletes the selected playlists from storage and from the list, then sends refesh.my.playlist
     * so the playlist screen reloads (and leaves edit mode when none is left).
     */
    public void deleteSelected() {
        PlaylistLoader playlistLoader = new PlaylistLoader(context);
        ArrayList<Playlist> kept = new ArrayList<>();
        for (Playlist playlist : playlists) {
            if (selectedIds.contains(playlist.getId())) {
                playlistLoader.deletePlaylist(playlist.getId());
            } else {
                kept.add(playlist);
            }
        }
        playlists.clear();
        playlists.addAll(kept);
        selectedIds.clear();
        notifyDataSetChanged();
        context.sendBroadcast(new Intent("action.movie.playerss.refesh.my.playlist"));
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_playlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Playlist playlist = playlists.get(position);

        holder.nameText.setText(playlist.getName());
        holder.countText.setText(context.getString(R.string.lib_video_count, playlist.getVideoCount()));

        holder.selectBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.selectBox.setChecked(selectedIds.contains(playlist.getId()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, pos);
                }
            }
        });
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
