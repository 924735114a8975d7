// Stand-in for AdMob's ad request (an ad service): the screens only build an empty one.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
