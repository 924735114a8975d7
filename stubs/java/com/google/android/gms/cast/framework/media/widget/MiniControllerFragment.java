// Stand-in for Google Cast (a device): the small player bar of a cast session; empty without a device.
package com.google.android.gms.cast.framework.media.widget;

import android.support.v4.app.Fragment;

public class MiniControllerFragment extends Fragment {
}
