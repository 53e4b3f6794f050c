/*
 * Wraps the view of one item row in a live-section list, with no view lookups or binding of its
 * own.
 */
package com.evnotro.cadena.adapter.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class EnvivoSectionItemViewHolder extends RecyclerView.ViewHolder {

    public EnvivoSectionItemViewHolder(@NonNull View itemView) {
        super(itemView);

    }

}
