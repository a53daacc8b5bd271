// Stands in for an obfuscated image-loader library's request (com.d.a.x): loads the image at its
// uri into an ImageView through the platform's ImageView.setImageURI. The cache policies (p, q)
// ask to skip caches, and this loader keeps none.
package com.d.a;

import android.net.Uri;
import android.widget.ImageView;

public class x {

    private final String uri;

    x(String uri) {
        this.uri = uri;
    }

    public x a(p policy, p... more) {
        return this;
    }

    public x a(q policy, q... more) {
        return this;
    }

    public void a(ImageView target) {
        target.setImageURI(Uri.parse(uri));
    }
}
