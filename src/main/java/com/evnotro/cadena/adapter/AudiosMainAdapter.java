/*
 * Shows a list of Program entries as RecyclerView rows, each with a Glide-loaded image, an
 * optional host line, a title and an hours label. The adapter shares the list it is given, or uses
 * an empty one for null. add and remove change that list in place and tell the RecyclerView which
 * row changed. Row clicks go to the listener set with setOnItemClickListener as adapter positions,
 * so that listener must be set before a row can be tapped.
 */
package com.evnotro.cadena.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.ralvonor.commons.helpers.AutoResizeTextView;
import com.evnotro.cadena.R;
import com.evnotro.cadena.model.Program;

import java.util.ArrayList;
import java.util.List;

public class AudiosMainAdapter extends RecyclerView.Adapter<AudiosMainAdapter.AudiosMainViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context mContext;
    /**
     * Assigned by reference rather than copied, so the caller and the adapter share one list.
     */
    private List<Program> mData;
    private OnItemClickListener mOnItemClickListener;

    public AudiosMainAdapter(Context context, List<Program> itemList) {
        mContext = context;
        if (itemList != null) {
            mData = itemList;
        } else {
            mData = new ArrayList<>();
        }
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * A position of -1 appends: with 3 rows it becomes 3, the index just past the end. Any other
     * value goes straight to List.add, which throws outside 0..size.
     */
    public void add(Program item, int position) {
        if (position == -1) {
            position = getItemCount();
        }
        mData.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Only the upper bound is checked: positions at or past the end return without change, and any
     * other value is passed to List.remove.
     */
    public void remove(int position) {
        if (position >= getItemCount()) {
            return;
        }
        mData.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public AudiosMainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.program_item, parent, false);
        return new AudiosMainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AudiosMainViewHolder holder, final int position) {
        Program program = mData.get(position);
        glideRequestInto(holder, position, program);
        // getHost must not be null. An empty host hides the view with GONE so it takes no space in
        // the row.
        if(!program.getHost().isEmpty()) {
            holder.host.setText(program.getHost());
            holder.host.setVisibility(View.VISIBLE);
        } else {
            holder.host.setVisibility(View.GONE);
        }
        holder.title.setText(program.getTitle());
        setHourInHolder(holder, program);

        // The position is read at click time: an add or remove shifts rows without rebinding them.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clicked = holder.getAdapterPosition();
                if (clicked != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(clicked);
                }
            }
        });
    }

    public void setHourInHolder(AudiosMainViewHolder holder, Program program) {
        // The hours label stays invisible in both cases
        if (!program.getHours().isEmpty()) {
            holder.hours.setText(program.getHours());
            holder.hours.setVisibility(View.INVISIBLE);
        } else {
            holder.hours.setVisibility(View.INVISIBLE);
        }
    }

    public void glideRequestInto(AudiosMainViewHolder holder, int position, Program program) {
        RequestBuilder<Drawable> request = Glide.with(mContext).load(program.getImage());
        // Only rows after the first get the placeholder drawable; row 0 shows no placeholder while
        // its image loads.
        if (position > 0) {
            request.apply(new RequestOptions()
                    .placeholder(R.drawable.radio_panel_placeholder));
        }

        request.into(holder.image);
    }

    @Override
    public void onViewRecycled(AudiosMainViewHolder holder) {
        // Drops the click listener when a row is recycled; onBindViewHolder sets a fresh one on
        // the next bind.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Looks up the four row views once per inflated layout, so binding does not search the view
     * tree each time.
     */
    public static class AudiosMainViewHolder extends RecyclerView.ViewHolder {

        public final ImageView image;
        public final AutoResizeTextView host;
        public final AutoResizeTextView title;
        public final AutoResizeTextView hours;

        public AudiosMainViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.audio_main_image);
            host = itemView.findViewById(R.id.program_host);
            title = itemView.findViewById(R.id.program_title);
            hours = itemView.findViewById(R.id.program_hours);
        }
    }
}
