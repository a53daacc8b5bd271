// Stands in for an obfuscated leanback type (android.support.v17.leanback.widget.e) that the code
// casts a horizontal grid to while a touch is down; HorizontalGridView has it here.
package android.support.v17.leanback.widget;

public interface e {
    void b(boolean value);
}
