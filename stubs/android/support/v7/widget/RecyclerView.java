// Stands in for the support library's RecyclerView (android.support.v7.widget): a small working
// list. It shows the items of its Adapter one under the other in a vertical scroll: for each
// position it asks the Adapter for a view holder (onCreateViewHolder), binds it (onBindViewHolder)
// and shows the holder's itemView. Setting an adapter and every notify call rebuild the whole list,
// handing the old holders back to the adapter that made them (onViewRecycled) first. The library's
// view recycling, layout managers, grids and animations are not reproduced.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {

    private Adapter adapter;
    /** The adapter that made the holders shown now. */
    private Adapter shownAdapter;
    private final List<ViewHolder> holders = new ArrayList<>();
    /** The item views, child i being the view of position i. */
    private final LinearLayout items;

    public RecyclerView(Context context) {
        super(context);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(items);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.list = null;
        this.adapter = adapter;
        if (adapter != null)
            adapter.list = this;
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setItemViewCacheSize(int size) {
    }

    /** Adapter position of the item whose view is child, -1 when child is no item view. */
    public int d(View child) {
        return items.indexOfChild(child);
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        for (ViewHolder holder : holders)
            shownAdapter.onViewRecycled(holder);
        holders.clear();
        items.removeAllViews();
        shownAdapter = adapter;
        if (adapter == null)
            return;
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            items.addView(holder.itemView);
            holders.add(holder);
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        /** The list showing this adapter's items, null while none does. */
        RecyclerView list;

        public abstract VH onCreateViewHolder(android.view.ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public void onViewRecycled(VH holder) {
        }

        // The notifications of changed, inserted and removed items: each rebuilds the list.

        public final void notifyAllChanged() {
            if (list != null)
                list.rebuild();
        }

        public final void notifyRange(int positionStart, int itemCount) {
            if (list != null)
                list.rebuild();
        }

        public final void notifyRemoved(int position) {
            if (list != null)
                list.rebuild();
        }
    }
}
