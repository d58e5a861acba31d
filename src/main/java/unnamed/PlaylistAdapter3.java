/*
 * Fills the search ListView's playlist rows through SearchListAdapter, reusing PlaylistAdapter2's
 * holder so search rows match the paged lists.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

/**
 * ListView adapter of the search screen's playlist results, with PlaylistAdapter2's rows.
 */
public class PlaylistAdapter3 extends SearchListAdapter<PlaylistItem, PlaylistAdapter2.PlaylistHolder> {

    public PlaylistAdapter3(Context context) {
        super(context);
    }

    @Override
    protected PlaylistAdapter2.PlaylistHolder createItemHolder(ViewGroup parent) {
        return new PlaylistAdapter2.PlaylistHolder(parent);
    }

    @Override
    protected void bindItem(PlaylistAdapter2.PlaylistHolder holder, PlaylistItem playlist) {
        // Binding needs the adapter's context for the count text and for Picasso.
        holder.bind(context, playlist);
    }
}
