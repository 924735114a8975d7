// Stand-in for the EvriRia SDK's banner view (an ad SDK, not in the tree): an empty banner that
// plays and pauses nothing.
package com.evriria.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class EvriRiaBanner extends FrameLayout {
    public EvriRiaBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play() {
    }

    public void pause() {
    }
}
