/*
 * Shows a list of MensajeroItem rows, each with an icon loaded by Glide, a name and an optional
 * description, and reports row taps by position through OnItemClickListener. It keeps the list
 * reference it was given, and a null list becomes an empty one.
 */
package com.ralvonor.mensajero.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.models.MensajeroItem;

import java.util.ArrayList;
import java.util.List;

public class MensajerosAdapter extends RecyclerView.Adapter<MensajerosAdapter.MensajerosViewHolder> {

    private final Context mContext;
    private OnItemClickListener mOnItemClickListener;

    private List<MensajeroItem> mData;

    public MensajerosAdapter(Context context, List<MensajeroItem> data) {
        mContext = context;
        if (data != null) {
            mData = data;
        } else {
            mData = new ArrayList<>();
        }
    }

    @Override
    public MensajerosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.mensajero_item, parent, false);
        return new MensajerosViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
    @Override
    public void onBindViewHolder(MensajerosViewHolder holder, int position) {
        MensajeroItem currentMensajero = mData.get(position);
        glideRequestInto(holder, currentMensajero);
        holder.title.setText(currentMensajero.getName());
        holder.description.setVisibility(View.GONE);
        // The description is hidden first and shown only when it is non-null and non-empty, so a
        // recycled row never keeps the previous item's text.
        if(currentMensajero.getDescription() != null  && !currentMensajero.getDescription().isEmpty()) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(currentMensajero.getDescription());

        }
        // The position is captured at bind time, and mOnItemClickListener is read without a null
        // check when the row is clicked, so setOnItemClickListener must be called before any row
        // can be tapped.
        holder.itemView.setOnClickListener(view -> mOnItemClickListener.onItemClick(position));
    }

    /**
     * Loads the item's icon URL into the row image, showing ic_mensajero as a placeholder until
     * the image is ready.
     */
    public void glideRequestInto(MensajerosViewHolder holder, MensajeroItem currentMensajero) {
        RequestBuilder<Drawable> requestBuilder = Glide.with(mContext).load(currentMensajero.getIconUrl());
        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.ic_mensajero);
        requestBuilder.apply(requestOptions);
        requestBuilder.into(holder.image);
    }

    @Override
    public void onViewRecycled(MensajerosViewHolder holder) {
        // Drops the click listener so a recycled view does not report the position of the row it
        // showed before.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class MensajerosViewHolder extends RecyclerView.ViewHolder {

        public final ImageView image;
        public final TextView title;
        public final TextView description;

        public MensajerosViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.mensajero_image);
            title = itemView.findViewById(R.id.mensajero_name);
            description = itemView.findViewById(R.id.mensajero_description);
        }

    }
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
