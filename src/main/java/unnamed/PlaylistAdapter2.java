/*
 * Only creates and binds rows. The row holder is static and package-visible, so PlaylistAdapter3
 * reuses the same layout and binding.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.squareup.picasso.Picasso;

/**
 * RecyclerView adapter of a paged list of server playlists (playlist search, a channel's
 * playlists); PagingAdapter keeps the list and draws its null element as the loading row.
 */
public class PlaylistAdapter2 extends PagingAdapter<PlaylistItem, PlaylistAdapter2.PlaylistHolder> {

    public PlaylistAdapter2(Context context) {
        super(context);
    }

    @Override
    protected PlaylistHolder createItemHolder(ViewGroup parent) {
        return new PlaylistHolder(parent);
    }

    @Override
    protected void bindItem(PlaylistHolder holder, PlaylistItem playlist) {
        holder.bind(context, playlist);
    }

    /** A playlist row (item_playlist_search), of these lists and of PlaylistAdapter3's search list. */
    static class PlaylistHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView author;
        TextView count;

        /** A holder over a new row. */
        PlaylistHolder(ViewGroup parent) {
            // Inflated against the parent but not attached to it, since RecyclerView and ListView
            // attach rows themselves.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_search, parent, false));
            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumb);
            name = (TextView) itemView.findViewById(R.id.txt_title);
            author = (TextView) itemView.findViewById(R.id.txt_author);
            count = (TextView) itemView.findViewById(R.id.txt_count);
        }

        /**
         * Called on every bind, and it sets all four views, so nothing from a recycled row's
         * earlier item is left.
         */
        void bind(Context context, PlaylistItem playlist) {
            name.setText(playlist.getName());
            author.setText(playlist.getAuthor());
            count.setText(context.getString(R.string.browse_video_count, playlist.getVideoCount()));
            String thumbnailUrl = playlist.getThumbnail();
            // Picasso rejects an empty path, so an empty URL becomes null, which shows only the
            // placeholder. For a real URL the placeholder stays until the image loads, replacing a
            // recycled row's old image.
            Picasso.with(context).load(TextUtils.isEmpty(thumbnailUrl) ? null : thumbnailUrl)
                    .placeholder(R.drawable.item_video_img_thumb).into(thumbnail);
        }
    }
}
