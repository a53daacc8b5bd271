// Stands in for the support library's RecyclerView (android.support.v7.widget): a ViewGroup that
// holds the Adapter it is given. The list machinery (creating, binding, laying out and recycling
// item views) is the library's own work, which the platform does not have, so this view shows no
// items.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private Adapter adapter;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setItemViewCacheSize(int size) {
    }

    /** Adapter position of the item whose view is child: -1, as this list makes no item views. */
    public int d(View child) {
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public void onViewRecycled(VH holder) {
        }

        // The notifications of changed, inserted and removed items: this list makes no item
        // views, so there is nothing to update.

        public final void notifyAllChanged() {
        }

        public final void notifyRange(int positionStart, int itemCount) {
        }

        public final void notifyRemoved(int position) {
        }
    }
}
