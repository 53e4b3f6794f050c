/*
 * Holds one live section in a list: a title text and a nested list of radio items. The constructor
 * looks up both views once, setTitle fills the title, and setupRecyclerView gives the nested list
 * a vertical layout and the RadioPanelAdapter that supplies its rows. Both setters act only on
 * views found in the item view passed to the constructor.
 */
package com.evnotro.cadena.adapter.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.RadioPanelAdapter;

public class EnvivoSectionViewHolder extends RecyclerView.ViewHolder {

    private final RecyclerView envivoSectionItemsRecyclerView;
    private final TextView envivoSectionTitle;

    /**
     * Both views are looked up here once and kept, so binding later does not search the view tree
     * again.
     */
    public EnvivoSectionViewHolder(@NonNull View itemView) {
        super(itemView);

        envivoSectionTitle = itemView.findViewById(R.id.envivo_section_title);
        envivoSectionItemsRecyclerView = itemView.findViewById(R.id.envivo_section_items_recycler_view);

    }

    public void setTitle(String title) {
        envivoSectionTitle.setText(title);
    }

    /**
     * Each call installs a new LinearLayoutManager and swaps the adapter, so calling it again on a
     * recycled holder replaces the previous list setup.
     */
    public void setupRecyclerView(Context context, RadioPanelAdapter radioPanelAdapter) {
        envivoSectionItemsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        envivoSectionItemsRecyclerView.setAdapter(radioPanelAdapter);
    }

}
