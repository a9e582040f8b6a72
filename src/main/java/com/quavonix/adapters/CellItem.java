package com.quavonix.adapters;

/**
 * Marker for the view holder of one row of a SectionedAdapter.
 */
public interface CellItem {
}
