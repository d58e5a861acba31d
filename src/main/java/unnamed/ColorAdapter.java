/*
 * Shows a fixed table of theme colours as swatches in a RecyclerView. The adapter position is the
 * index into COLORS, so the position reported to OnColorClickListener and the argument to getColor
 * refer to the same entry; a caller turns a tap into a colour by passing the position to getColor.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldanex.playerss.R;

/**
 * The grid of theme colours on the settings screen: one swatch per colour; a tap reports the
 * swatch's position, and getColor gives its colour.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorHolder> {

    /**
     * The order is significant: positions are indexes into this array, so reordering changes which
     * colour a tap selects. The array has 18 entries.
     */
    private static final int[] COLORS = {
            0xFF000000, 0xFF212121, 0xFF455A64, 0xFF5D4037, 0xFFD32F2F, 0xFFC2185B,
            0xFF7B1FA2, 0xFF512DA8, 0xFF303F9F, 0xFF1976D2, 0xFF0288D1, 0xFF0097A7,
            0xFF00796B, 0xFF388E3C, 0xFF689F38, 0xFFAFB42B, 0xFFF57C00, 0xFFE64A19
    };

    public interface OnColorClickListener {
        void onColorClick(View view, int pos);
    }

    private Context context;
    /**
     * Stays null until setOnColorClickListener is called; taps before then are ignored.
     */
    private OnColorClickListener listener;

    public ColorAdapter(Context context) {
        this.context = context;
    }

    public void setOnColorClickListener(OnColorClickListener listener) {
        this.listener = listener;
    }

    /**
     * There is no range check; pos outside 0..17 throws ArrayIndexOutOfBoundsException.
     */
    public int getColor(int pos) {
        return COLORS[pos];
    }

    @Override
    public int getItemCount() {
        return COLORS.length;
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_color, parent, false);
        final ColorHolder holder = new ColorHolder(view);
        // The click listener is attached once per holder rather than on every bind. It reads the
        // position at tap time, so a recycled holder reports its current row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION is returned when a tap lands during a layout change or after the
                // row's removal; such taps are dropped.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onColorClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position) {
        holder.swatch.setBackgroundColor(COLORS[position]);
    }

    static class ColorHolder extends RecyclerView.ViewHolder {
        View swatch;

        ColorHolder(View view) {
            super(view);
            swatch = view.findViewById(R.id.view_color_swatch);
        }
    }
}
