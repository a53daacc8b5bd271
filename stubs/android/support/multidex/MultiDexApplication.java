// Stands in for the support library's MultiDexApplication (android.support.multidex): an
// Application that installs the secondary dex files. The host loads every class from one class
// path, so it is the platform's Application and nothing more.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
