/*
 * Flattens ordered sections into ListView rows. setSections or setItems store each section's key
 * and list, and notifyDataSetChanged then rebuilds the rows table by asking the hooks
 * shouldShowHeader, isCustomView and getRowCount. getCount, getItem, isEnabled and getView all
 * index that table by position, so a subclass whose hook answers change must call
 * notifyDataSetChanged again. Row views come from createView and createHolder, are tagged with
 * their section, and are filled by bindCell on each getView.
 */
package com.quavonix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list adapter over named sections, shown in the map's order. A section's rows are its list's
 * items; a section whose view type isCustomView names shows a single row from getCustomView; a
 * header row comes before a section where shouldShowHeader says so. The view type handed to the
 * hooks is the section's index.
 *
 * @param <H> The holder type of the rows' views.
 */
public abstract class SectionedAdapter<H extends CellItem> extends BaseAdapter {

    /**
     * Where a row lies: its section's index (section and type) and its index in the section
     * (cellType, -1 for a header or custom row).
     */
    public static class RowInfo {
        public int section;
        /**
         * Index in the section's list, or -1 for header and custom rows.
         */
        public int cellType;
        public int type;
        boolean header;
        boolean custom;
    }

    /**
     * Set as a row view's tag so getView can tell which section built the view and keep its
     * holder.
     */
    private static class CellTag {
        final int section;
        final CellItem holder;

        CellTag(int section, CellItem holder) {
            this.section = section;
            this.holder = holder;
        }
    }

    private final List<String> sectionKeys = new ArrayList<>();
    /**
     * Entry i is section i's list, parallel to sectionKeys; a null list counts as zero rows.
     */
    private final List<List<?>> sectionItems = new ArrayList<>();
    private final List<RowInfo> rows = new ArrayList<>();

    public abstract View createView(int position, int section, View convertView);

    public abstract H createHolder(int position, int section, View convertView);

    public abstract void bindCell(int position, int section, int row, H holder, View convertView);

    public View createHeaderView(int position, int section, View convertView) {
        return null;
    }

    public boolean hasHeaders() {
        return false;
    }

    public boolean shouldShowHeader(int position, int section) {
        return hasHeaders();
    }

    public boolean usesViewTypes() {
        return false;
    }

    public int getRowCount(int section) {
        List<?> items = sectionItems.get(section);
        return items == null ? 0 : items.size();
    }

    public boolean isCustomView(int section, int viewType) {
        return false;
    }

    public View getCustomView(int section, int viewType, View convertView) {
        return null;
    }

    /**
     * Sections follow the map's iteration order; a null map leaves no rows.
     */
    public void setSections(Map<String, List<?>> sections) {
        sectionKeys.clear();
        sectionItems.clear();
        if (sections != null) {
            for (Map.Entry<String, List<?>> entry : sections.entrySet()) {
                sectionKeys.add(entry.getKey());
                sectionItems.add(entry.getValue());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Makes one section with an empty key: 3 items give rows 0-2 when no header is shown, and null
     * leaves no rows.
     */
    public void setItems(List<?> items) {
        sectionKeys.clear();
        sectionItems.clear();
        if (items != null) {
            sectionKeys.add("");
            sectionItems.add(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        rows.clear();
        for (int section = 0; section < sectionKeys.size(); section++) {
            // The position passed is the row count so far, which is where the header would go. If
            // section 0 has a header and 2 rows, it fills positions 0-2, so section 1's header is
            // asked about position 3.
            if (shouldShowHeader(rows.size(), section)) {
                addRow(section, -1, true, false);
            }
            // A custom section takes exactly one row, whatever its list holds.
            if (isCustomView(section, section)) {
                addRow(section, -1, false, true);
            } else {
                int count = getRowCount(section);
                for (int row = 0; row < count; row++) {
                    addRow(section, row, false, false);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    private void addRow(int section, int row, boolean header, boolean custom) {
        RowInfo info = new RowInfo();
        info.section = section;
        info.type = section;
        info.cellType = row;
        info.header = header;
        info.custom = custom;
        rows.add(info);
    }

    public RowInfo getRowInfo(int position) {
        return rows.get(position);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        RowInfo info = rows.get(position);
        if (info.header) {
            return sectionKeys.get(info.section);
        }
        List<?> items = sectionItems.get(info.section);
        // Headers yield the section key. Custom rows, null lists and indexes past the list's end
        // yield null, for example when the list shrank after the last rebuild.
        if (info.custom || items == null || info.cellType >= items.size()) {
            return null;
        }
        return items.get(info.cellType);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        RowInfo info = rows.get(position);
        return !info.header && !info.custom;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        RowInfo info = rows.get(position);
        if (info.header) {
            return createHeaderView(position, info.section, convertView);
        }
        if (info.custom) {
            return getCustomView(info.section, info.section, convertView);
        }

        // A row view is reused only for a row of the same section.
        View view = convertView;
        CellTag tag = view != null && view.getTag() instanceof CellTag ? (CellTag) view.getTag() : null;
        // ListView may pass a view from a header or from another section. Only a view tagged with
        // this section is reused; otherwise a new view and holder are made.
        if (tag == null || tag.section != info.section) {
            view = createView(position, info.section, convertView);
            tag = new CellTag(info.section, createHolder(position, info.section, view));
            view.setTag(tag);
        }
        // The cast holds because every CellTag here carries a holder from createHolder, which is
        // typed H.
        bindCell(position, info.section, info.cellType, (H) tag.holder, view);
        return view;
    }
}
