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
import com.meldanex.playerss.object.VideoObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * ListView adapter of the search screen's video results. The row of the video that is playing now
 * is marked (SearchFragment redraws the list when the playing track changes).
 */
public class TrackAdapter extends BaseAdapter {

    private Context context;
    private AppPreferences preferences;
    private ArrayList<VideoObject> data = new ArrayList<>();

    public TrackAdapter(Context context) {
        this.context = context;
        this.preferences = new AppPreferences(context);
    }

    public void setData(ArrayList<VideoObject> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public ArrayList<VideoObject> getData() {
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
            view = LayoutInflater.from(context).inflate(R.layout.item_video_search, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            holder.title = (TextView) view.findViewById(R.id.txt_title);
            holder.author = (TextView) view.findViewById(R.id.txt_author);
            holder.duration = (TextView) view.findViewById(R.id.txt_duration);
            holder.playing = (TextView) view.findViewById(R.id.txt_playing);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        VideoObject video = data.get(position);
        holder.title.setText(video.getTitle());
        holder.author.setText(video.getAuthor());
        holder.duration.setText(TimeFormatter.formatDuration(video.getDuration()));
        String thumbnail = video.getThumbnail();
        Picasso.with(context).load(TextUtils.isEmpty(thumbnail) ? null : thumbnail)
                .placeholder(R.drawable.item_video_img_thumb).into(holder.thumbnail);
        boolean playing = !TextUtils.isEmpty(video.getVideoId())
                && video.getVideoId().equals(preferences.getPlayingVideoId());
        holder.playing.setVisibility(playing ? View.VISIBLE : View.GONE);
        view.setSelected(playing);
        return view;
    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView author;
        TextView duration;
        TextView playing;
    }
}
