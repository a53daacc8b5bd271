// Stands in for an obfuscated leanback type (android.support.v17.leanback.widget.o) that the code
// casts a vertical grid to while a touch is down; VerticalGridView has it here.
package android.support.v17.leanback.widget;

public interface o {
    void a(boolean value);
}
