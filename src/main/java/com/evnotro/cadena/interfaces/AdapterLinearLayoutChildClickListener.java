package com.evnotro.cadena.interfaces;

/**
 * Notified when a cell is clicked, with the position of that cell.
 */
public interface AdapterLinearLayoutChildClickListener {
    /**
     * itemPosition is the position of the clicked cell.
     */
    void onItemClick(int itemPosition);
}
