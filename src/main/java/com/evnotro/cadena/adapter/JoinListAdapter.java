/*
 * Fills a list view with JoinItem rows, each showing a Glide-loaded icon and a title. Rows whose
 * type equals TYPE_SORTEOS also show an info icon, and tapping it calls the OnInfoClickListener
 * given to the constructor. All other rows hide that icon.
 */
package com.evnotro.cadena.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evnotro.cadena.R;
import com.evnotro.cadena.model.JoinItem;

import java.util.List;

public class JoinListAdapter extends ArrayAdapter<JoinItem> {

    private static final String TYPE_SORTEOS = "sorteos";

    public interface OnInfoClickListener {
        void onInfoClick();
    }

    private OnInfoClickListener infoClick;

    public JoinListAdapter(@NonNull Context context, List<JoinItem> items, OnInfoClickListener infoClick) {
        // Resource id 0 is passed because getView inflates its own layout rather than using
        // ArrayAdapter's default text view.
        super(context, 0, items);
        this.infoClick = infoClick;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
        View listItemView = view;
        // A recycled view is reused as it is. Only a null one is inflated, with no parent, so the
        // list supplies no layout params.
        if (listItemView == null) {
            final Context context = parent.getContext();
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItemView = inflater.inflate(R.layout.join_item, null);
        }

        // The views are looked up again on every call, because reused rows keep no holder.
        ImageView icon = listItemView.findViewById(R.id.join_icon);
        TextView label = listItemView.findViewById(R.id.join_label);
        ImageView infoView = listItemView.findViewById(R.id.join_info);

        JoinItem item = getItem(position);
        item.setIcon(icon);
        // Both visibility branches are set each time, because a reused row may still show the info
        // icon of an earlier sorteos item.
        if (item.getType().equals(TYPE_SORTEOS)) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setOnClickListener(v -> infoClick.onInfoClick());
        } else {
            infoView.setVisibility(View.GONE);
        }
        String imageUrl = item.getImageUrl();
        // Shows the launcher icon while the item's image loads.
        Glide.with(getContext())
                .load(imageUrl)
                .apply(new RequestOptions()
                    .placeholder(R.drawable.ic_launcher))
                .into(icon);

        label.setText(item.getTitle());

        return listItemView;
    }
}
