/*
 * Merges several adapters into one list adapter by walking the sections in order, with a header
 * row before each. Every position lookup subtracts each section's count plus one until the
 * position falls inside a section. Header titles live in an ArrayAdapter kept in step with the
 * sections list. One shared observer turns a change in any section into a change of the whole
 * list. View types are renumbered so that headers and each section's types never collide.
 */
package cherry.android.com.cherry;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters in one list, each section under a header row with its title. Positions
 * count every row of every section, headers included.
 */
public class SeparatedListAdapter extends BaseAdapter {
    /**
     * Header rows use type 0; section types are numbered after it.
     */
    private static final int TYPE_SECTION_HEADER = 0;

    /**
     * Titles in the same order as sections, so header i belongs to section i; addSection adds to
     * both together.
     */
    private final ArrayAdapter<String> headers;
    private final List<Adapter> sections = new ArrayList<>();

    // A change in one section, such as a filter, changes the rows of the whole list
    private final DataSetObserver sectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };

    public SeparatedListAdapter(Context context) {
        headers = new ArrayAdapter<>(context, R.layout.list_header);
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.add(adapter);
        // Registering the shared observer makes later changes in this section refresh the merged
        // list.
        adapter.registerDataSetObserver(sectionObserver);
        notifyDataSetChanged();
    }

    /**
     * The row's item in its section; a header row gives the section title.
     */
    @Override
    public Object getItem(int position) {
        // Example: sections of 2 and 3 items give rows H0 a0 a1 H1 b0 b1 b2. Position 4 is not 0
        // and is over 2, so it becomes 4-3=1 in section 1, which returns b0 through getItem(0).
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                return headers.getItem(i);
            }
            if (position <= adapter.getCount()) {
                return adapter.getItem(position - 1);
            }
            position -= adapter.getCount() + 1;
        }
        // Reached only past the last row, or when there are no sections.
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : sections) {
            // Each section adds its rows plus its header, so an empty section still shows its
            // header.
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        // One type for headers, plus every section's own type count.
        int count = 1;
        for (Adapter adapter : sections) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    /**
     * Headers are type 0; each section's types follow those of the sections before it.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = 1;
        for (Adapter adapter : sections) {
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position <= adapter.getCount()) {
                int type = adapter.getItemViewType(position - 1);
                // Example: if the first section has 2 types, a second-section row of type 0 gets
                // 1+2+0=3. Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unchanged.
                return type < 0 ? type : typeOffset + type;
            }
            position -= adapter.getCount() + 1;
            typeOffset += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows can't be clicked, so not every item is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Adapter adapter : sections) {
            if (position == 0) {
                return false;
            }
            if (position <= adapter.getCount()) {
                // A plain Adapter has no isEnabled, so a section that is not a ListAdapter counts
                // as enabled.
                return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(position - 1);
            }
            position -= adapter.getCount() + 1;
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position in the merged list, not the section adapter's own id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                // The list hands back a convertView of the same view type, so headers only ever
                // reuse header views.
                return headers.getView(i, convertView, parent);
            }
            if (position <= adapter.getCount()) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= adapter.getCount() + 1;
        }
        // Only positions past the last row get no view.
        return null;
    }
}
