/*
 * Builds a side menu from SideMenuItem entries in three row styles: plain entries, expandable
 * entries holding a nested list of their submenus, and submenu entries. getItemViewType picks the
 * style and onCreateViewHolder inflates the matching layout. Each holder's bind then fills the row
 * from getItem and wires the click. An expandable row creates another MoreAdapter for its submenus
 * and gives it the same listener. Taps on parent and child rows therefore reach one
 * OnItemClickListener, each with the position inside its own list and the tapped item.
 */
package com.evnotro.cadena.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evnotro.cadena.R;
import com.evnotro.cadena.config.Constants;
import com.evnotro.cadena.model.SideMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.BaseMoreViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, SideMenuItem menuItem);
    }

    private final Context mContext;
    /**
     * Shares the caller's list rather than copying it; null becomes an empty list.
     */
    private List<SideMenuItem> mData;
    private OnItemClickListener mOnItemClickListener;

    public MoreAdapter(Context context, List<SideMenuItem> itemList) {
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

    @NonNull
    @Override
    public BaseMoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 13: expandable parent menu, 14: sub menu entry
        if (viewType == Constants.MENU_EXPANDABLE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.more_menu_item_expandable, parent, false);
            return new MenuExpandableViewHolder(view);
        } else if (viewType == Constants.MENU_SUBMENU) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.more_menu_sub_item, parent, false);
            return new SubMenuViewHolder(view);
        }

        // Any view type other than the two above, including an unrecognised menu type, gets a
        // plain menu row.
        View view = LayoutInflater.from(mContext).inflate(R.layout.more_menu_item, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // The submenu flag wins over getMenuType: an item marked as a submenu gets the submenu
        // layout whatever its menu type.
        if (mData.get(position).isSubMenu()) return Constants.MENU_SUBMENU;
        return mData.get(position).getMenuType();
    }

    @Override
    public void onBindViewHolder(BaseMoreViewHolder holder, final int position) {
        // Binding is left to the holder, which fills its own views. The base holder's bind does
        // nothing.
        holder.bind(position, mOnItemClickListener);
    }

    /**
     * Loads the item's icon URL into the holder's itemImage, showing the small logo until the load
     * finishes.
     */
    public void glideRequestInto(BaseMoreViewHolder holder, SideMenuItem item) {
        Glide.with(mContext)
                .load(item.getIconUrl())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cadena3_logo_small))
                        .into(holder.itemImage);
    }

    @Override
    public void onViewRecycled(BaseMoreViewHolder holder) {
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public synchronized int getItemCount() {
        try {
            return mData.size();
        } catch (Exception e) {
            Log.e("ERROR", "getItemCount: ", e);
            return 0;
        }
    }

    public SideMenuItem getItem(int position) {
         return mData.get(position);
    }

    /**
     * Holds the views that every row style shares. Only SubMenuViewHolder changes itemSpacer.
     */
    public static class BaseMoreViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final ImageView itemImage;
        public final ImageView itemSpacer;

        public BaseMoreViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            itemImage = itemView.findViewById(R.id.item_image);
            itemSpacer = itemView.findViewById(R.id.item_spacer);
        }

        public void bind(int position, OnItemClickListener onItemClickListener) {
        }
    }

    /**
     * Inner rather than static, so this holder and the two below can call getItem and
     * glideRequestInto on the enclosing adapter.
     */
    public class MenuViewHolder extends BaseMoreViewHolder {

        public final TextView menuName;

        public MenuViewHolder(View itemView) {
            super(itemView);
            menuName = itemView.findViewById(R.id.menu_name);
        }

        @Override
        public void bind(int position, OnItemClickListener onItemClickListener) {
            super.bind(position, onItemClickListener);
            SideMenuItem item = getItem(position);
            menuName.setText(item.getName());

            // The lambda captures the position and item as of this bind. The adapter's listener
            // must be non-null when the row is tapped.
            view.setOnClickListener(view -> onItemClickListener.onItemClick(position, item));

            // An icon is only loaded for a non-empty URL; otherwise a recycled row's icon is
            // cleared. getIconUrl must not return null.
            if (!item.getIconUrl().equals("")) {
                glideRequestInto(this, item);
                itemImage.setVisibility(View.VISIBLE);
            } else {
                Glide.with(mContext).clear(itemImage);
            }
        }
    }

    public class MenuExpandableViewHolder extends BaseMoreViewHolder {

        public final TextView menuName;
        public final ImageView menuExpanded;
        public final RecyclerView submenuRecycler;

        public MenuExpandableViewHolder(View itemView) {
            super(itemView);
            menuName = itemView.findViewById(R.id.menu_name);
            menuExpanded = itemView.findViewById(R.id.menu_expanded);
            submenuRecycler = itemView.findViewById(R.id.sub_menu_recycler);
        }

        @Override
        public void bind(int position, OnItemClickListener onItemClickListener) {
            super.bind(position, onItemClickListener);

            SideMenuItem item = getItem(position);
            menuName.setText(item.getName());

            // A new nested adapter is built on every bind from getSubmenus. Because the
            // constructor turns null into an empty list, an item without submenus gets an empty
            // nested list.
            MoreAdapter subMenuAdapter = new MoreAdapter(menuName.getContext(), item.getSubmenus());
            subMenuAdapter.setOnItemClickListener(onItemClickListener);

            // The layout manager and adapter are set again on each bind, replacing whatever was
            // left from the item this holder showed before.
            submenuRecycler.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(menuName.getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            submenuRecycler.setLayoutManager(linearLayoutManager);
            submenuRecycler.setAdapter(subMenuAdapter);
            submenuRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            subMenuAdapter.notifyDataSetChanged();

            // isExpanded decides both the nested list's visibility and the arrow. Expanded shows
            // the list with an up arrow, collapsed hides it with a down arrow. Nothing in this
            // bind changes isExpanded.
            submenuRecycler.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
            view.setOnClickListener(view -> onItemClickListener.onItemClick(position, item));

            menuExpanded.setImageDrawable(
                ContextCompat.getDrawable(menuExpanded.getContext(),
                    item.isExpanded() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down)
            );

            // Unlike MenuViewHolder, an empty URL hides the icon view with GONE rather than only
            // clearing its image.
            if (!item.getIconUrl().equals("")) {
                glideRequestInto(this, item);
                itemImage.setVisibility(View.VISIBLE);
            } else {
                itemImage.setVisibility(View.GONE);
            }
        }
    }

    public class SubMenuViewHolder extends BaseMoreViewHolder {

        public final TextView menuName;
        public final TextView menuDescription;

        public SubMenuViewHolder(View itemView) {
            super(itemView);
            menuName = itemView.findViewById(R.id.submenu_name);
            menuDescription = itemView.findViewById(R.id.submenu_description);
        }

        @Override
        public void bind(int position, OnItemClickListener onItemClickListener) {
            super.bind(position, onItemClickListener);

            SideMenuItem item = getItem(position);
            menuName.setText(item.getName());

            view.setOnClickListener(view -> onItemClickListener.onItemClick(position, item));

            // An empty URL shows the spacer in place of the icon; a non-empty URL shows the icon
            // and hides the spacer. Both views are set each time because the holder may be reused.
            if (item.getIconUrl().equals("")) {
                itemImage.setVisibility(View.GONE);
                itemSpacer.setVisibility(View.VISIBLE);
            } else {
                itemImage.setVisibility(View.VISIBLE);
                itemSpacer.setVisibility(View.GONE);
                glideRequestInto(this, item);
            }

            // A null or empty description hides its view with GONE, so the row keeps only the
            // name.
            if (item.getDescription() == null || item.getDescription().isEmpty()) {
                menuDescription.setVisibility(View.GONE);
            } else {
                menuDescription.setVisibility(View.VISIBLE);
                menuDescription.setText(item.getDescription());
            }
        }
    }
}
