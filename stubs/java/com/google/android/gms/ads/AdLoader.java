// Stand-in for AdMob's native ad loader (an ad service): the app names only the class, as a log
// tag.
package com.google.android.gms.ads;

public class AdLoader {
}
