package com.brameno.ad.sdk.view;

final class RhythmVideoAdInternal$35 implements Runnable {

    RhythmVideoAdInternal$35(RhythmVideoAdInternal rhythmvideoadinternal) {
        super();
        this$0 = rhythmvideoadinternal;
    }

    public final void run()
    {
        try
        {
            // The state is set before the string is built, so the injected state is always
            // "default" in lower case.
            this$0.displayState = com.brameno.ad.sdk.view.RhythmVideoAdInternal.DisplayState.DEFAULT;
            // Width and height go in as quoted strings, and the last argument is spliced in raw as
            // further properties.
            String s = String.format("mraid.internal.setProperties({ready:%s,viewable:%s,placementType:'%s',state:'%s',expandWidth: '%s',expandHeight: '%s',%s});", new Object[] {
                Boolean.valueOf(true), Boolean.valueOf(true), this$0.getPlacementType(), this$0.displayState.name().toLowerCase(), String.valueOf(this$0.screenWidth), String.valueOf(this$0.screenHeight), this$0.getWebviewScreenSettings(this$0.getProperties())
            });
            this$0.injectJavaScriptWrapper(s);
            return;
        }
        catch(Exception exception)
        {
            if(this$0.rhythmVideoAd != null)
                this$0.rhythmVideoAd.reportException(Thread.currentThread(), exception);
        }
    }

    final RhythmVideoAdInternal this$0;
}
