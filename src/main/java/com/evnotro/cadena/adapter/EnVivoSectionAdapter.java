/*
 * Shows a vertical list of live sections, each with a title and its own nested list of radios.
 * Each time a section is bound, a new RadioPanelAdapter is built from that section's radios with
 * the shared OpenRadioInfo. It is refreshed with updateAudioState and handed to the row's holder
 * to drive the inner list.
 */
package com.evnotro.cadena.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.ui.EnvivoSectionViewHolder;
import com.evnotro.cadena.adapter.ui.OpenRadioInfo;
import com.evnotro.cadena.listItem.EnvivoSection;

import java.util.List;

public class EnVivoSectionAdapter extends RecyclerView.Adapter<EnvivoSectionViewHolder> {
    private final List<EnvivoSection> envivoSectionList;
    private final Context context;

    /**
     * Holds only the adapter built by the most recent onBindViewHolder call; each bind replaces
     * it.
     */
    private RadioPanelAdapter radioPanelAdapter;
    private OpenRadioInfo openRadioInfo;

    public EnVivoSectionAdapter(Context context, List<EnvivoSection> sectionList, OpenRadioInfo openRadioInfo) {
        this.context = context;
        this.envivoSectionList = sectionList;
        this.openRadioInfo = openRadioInfo;
    }

    @NonNull
    @Override
    public EnvivoSectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.row_envivo_section, parent, false);

        return new EnvivoSectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EnvivoSectionViewHolder holder, int position) {
        holder.setTitle(envivoSectionList.get(position).getTitle());

        // A new inner adapter per bind means a recycled row never keeps the radios of the section
        // it showed before.
        radioPanelAdapter = new RadioPanelAdapter(context, openRadioInfo);
        radioPanelAdapter.setEnvivoItems(envivoSectionList.get(position).getRadios());
        radioPanelAdapter.updateAudioState();

        holder.setupRecyclerView(context, radioPanelAdapter);
    }

    @Override
    public int getItemCount() {
        // A null section list counts as empty, so onBindViewHolder is never called against it.
        return envivoSectionList == null ? 0 : envivoSectionList.size();
    }
}
