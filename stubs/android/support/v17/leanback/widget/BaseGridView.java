// Stands in for the leanback library's BaseGridView (android.support.v17.leanback.widget): the
// RecyclerView stand-in with the grid settings the code makes. Focus, selection and touch
// handling of the grid are the library's own work, which the platform does not have; the settings
// change nothing here.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public abstract class BaseGridView extends RecyclerView {

    public interface OnTouchInterceptListener {
        boolean onInterceptTouchEvent(MotionEvent event);
    }

    BaseGridView(Context context) {
        super(context);
    }

    public void setSaveChildrenPolicy(int savePolicy) {
    }

    public void setFocusSearchDisabled(boolean disabled) {
    }

    public void setFocusScrollStrategy(int scrollStrategy) {
    }

    public void setOnTouchInterceptListener(OnTouchInterceptListener listener) {
    }

    public void setSelectedPosition(int position) {
    }

    public void a(int first, int second) {
    }
}
