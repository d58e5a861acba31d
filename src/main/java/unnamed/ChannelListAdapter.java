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
import com.meldanex.playerss.object.ChannelObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * ListView adapter of the search screen's channel results (ChannelAdapter is the RecyclerView
 * adapter of ChannelActivity; SearchFragment's ListView needs a ListAdapter of its own).
 */
public class ChannelListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ChannelObject> data = new ArrayList<>();

    public ChannelListAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<ChannelObject> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public ArrayList<ChannelObject> getData() {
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
            view = LayoutInflater.from(context).inflate(R.layout.item_channel_search, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.img_avatar);
            holder.title = (TextView) view.findViewById(R.id.txt_title);
            holder.subscribers = (TextView) view.findViewById(R.id.txt_subscribers);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ChannelObject channel = data.get(position);
        holder.title.setText(channel.getTitle());
        holder.subscribers.setText(context.getString(R.string.browse_subscriber_count,
                TimeFormatter.formatCount(channel.getSubscriberCount())));
        String avatar = channel.getAvatarUrl();
        Picasso.with(context).load(TextUtils.isEmpty(avatar) ? null : avatar)
                .placeholder(R.drawable.default_user_avatar).into(holder.avatar);
        return view;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView title;
        TextView subscribers;
    }
}
