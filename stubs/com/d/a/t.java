// Stands in for an obfuscated image-loader library's loader (com.d.a.t). t.a(context).a(uri)
// makes a request, and x.a(imageView) hands the loading on to the platform's
// ImageView.setImageURI. This loader keeps no cache.
package com.d.a;

import android.content.Context;

public class t {

    private static t instance;

    private t() {
    }

    public static synchronized t a(Context context) {
        if (instance == null) {
            instance = new t();
        }
        return instance;
    }

    public x a(String uri) {
        return new x(uri);
    }
}
