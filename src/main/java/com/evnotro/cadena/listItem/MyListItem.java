package com.evnotro.cadena.listItem;

/**
 * This class is used when in the ArrayList is stored an heterogeneous list of cell types
 */
public class MyListItem {
    /**
     * Selects the cell layout for this item within a mixed list.
     */
    public int layoutID;
}
