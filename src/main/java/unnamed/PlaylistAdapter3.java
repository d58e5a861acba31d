package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * ListView adapter of the search screen's playlist results.
 */
public class PlaylistAdapter3 extends BaseAdapter {

    private Context context;
    private ArrayList<PlaylistItem> data = new ArrayList<>();

    public PlaylistAdapter3(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<PlaylistItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public ArrayList<PlaylistItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_playlist_search, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            holder.name = (TextView) view.findViewById(R.id.txt_title);
            holder.author = (TextView) view.findViewById(R.id.txt_author);
            holder.count = (TextView) view.findViewById(R.id.txt_count);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        PlaylistItem playlist = data.get(position);
        holder.name.setText(playlist.getName());
        holder.author.setText(playlist.getAuthor());
        holder.count.setText(context.getString(R.string.browse_video_count, playlist.getVideoCount()));
        String thumbnail = playlist.getThumbnail();
        Picasso.with(context).load(TextUtils.isEmpty(thumbnail) ? null : thumbnail)
                .placeholder(R.drawable.item_video_img_thumb).into(holder.thumbnail);
        return view;
    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView author;
        TextView count;
    }
}
