// Stands in for the support library's MultiDex (android.support.multidex). install loads the
// secondary dex files of an app on old platforms; the host loads every class from one class
// path, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
