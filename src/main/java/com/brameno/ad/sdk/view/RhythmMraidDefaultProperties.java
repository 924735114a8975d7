/*
 * Puts the owner into its default display state. It then sends the MRAID ready, viewable,
 * placement type, state, expand size and screen settings to the web view in a single JavaScript
 * call, and reports any exception instead of throwing.
 */
package com.brameno.ad.sdk.view;

final class RhythmMraidDefaultProperties implements Runnable {

    RhythmMraidDefaultProperties(RhythmVideoAdInternal rhythmvideoadinternal) {
        super();
        owner = rhythmvideoadinternal;
    }

    public final void run()
    {
        try
        {
            // The state must be set before the format call, because its lowercased name is sent as
            // the state property; for example, DEFAULT becomes 'default'.
            owner.displayState = com.brameno.ad.sdk.view.RhythmVideoAdInternal.DisplayState.DEFAULT;
            String s = String.format("mraid.internal.setProperties({ready:%s,viewable:%s,placementType:'%s',state:'%s',expandWidth: '%s',expandHeight: '%s',%s});", new Object[] {
                Boolean.valueOf(true), Boolean.valueOf(true), owner.getPlacementType(), owner.displayState.name().toLowerCase(), String.valueOf(owner.screenWidth), String.valueOf(owner.screenHeight), owner.getWebviewScreenSettings(owner.getProperties())
            });
            owner.injectJavaScriptWrapper(s);
            return;
        }
        catch(Exception exception)
        {
            if(owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(Thread.currentThread(), exception);
        }
    }

    final RhythmVideoAdInternal owner;
}
