package com.brameno.ad.sdk;

/** The events a BrameNoAd dispatches to its listeners; the name is what RhythmAdResult receives. */
public enum RhythmEvent {
    /**
     * Apps get these names as strings; a renamed constant is a different event to them.
     */
    AdLoaded,
    AdStarted,
    AdImpression,
    AdPlaying,
    AdPaused,
    AdStopped,
    AdSkipped,
    AdUserClose,
    AdClosed,
    AdError,
    AdClickThru,
    AdOpenedLandingPage,
    AdClosedLandingPage,
    AdOpenedExternalApp,
    AdExpanded,
    AdUnExpanded,
    AdDurationChange,
    AdRemainingTimeChange,
    AdSkippableStateChange,
    AdSkippableStateReturn,
    AdVideoStart,
    AdVideoFirstQuartile,
    AdVideoMidpoint,
    AdVideoThirdQuartile,
    AdVideoComplete,
    DeviceBackButtonPressed
}
