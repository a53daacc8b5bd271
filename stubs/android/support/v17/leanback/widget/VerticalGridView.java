// Stands in for the leanback library's VerticalGridView (android.support.v17.leanback.widget):
// the BaseGridView stand-in with the column settings the code makes; they change nothing here.
package android.support.v17.leanback.widget;

import android.content.Context;

public class VerticalGridView extends BaseGridView implements o {

    public VerticalGridView(Context context) {
        super(context);
    }

    public void setNumColumns(int numColumns) {
    }

    public void setColumnWidth(int width) {
    }

    public void b(boolean value) {
    }

    @Override
    public void a(boolean value) {
    }
}
