// Stand-in for Google Play services' web image (part of Google Cast, a device): an image address.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    public WebImage(Uri url) {
    }
}
