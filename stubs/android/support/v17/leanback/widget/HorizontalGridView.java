// Stands in for the leanback library's HorizontalGridView (android.support.v17.leanback.widget):
// the BaseGridView stand-in with the row settings the code makes; they change nothing here.
package android.support.v17.leanback.widget;

import android.content.Context;

public class HorizontalGridView extends BaseGridView implements e {

    public HorizontalGridView(Context context) {
        super(context);
    }

    public void setNumRows(int numRows) {
    }

    public void setRowHeight(int height) {
    }

    public void a(boolean value) {
    }

    @Override
    public void b(boolean value) {
    }
}
