package com.brarevio.v3;

import com.brarevio.internal.vast.Ad;

/**
 * One ad of a group, as the app sees it. The SDK's own classes reach its VAST ad through a
 * {@link Friend}.
 */
public class SpotXAd {
    private static final Friend FRIEND = new Friend();

    /** Length of the ad in seconds. */
    public final double duration;

    private final Ad _vastAd;

    /**
     * Private, so ads are built only through Friend.newAd.
     */
    private SpotXAd(Ad vastAd) {
        _vastAd = vastAd;
        // The duration is read once here; the field is final.
        duration = vastAd.duration;
    }

    /**
     * The internal access, for the SDK's own classes only.
     */
    public static Friend friend(Object friend) {
        // The argument is not looked at; every caller gets the same Friend.
        return FRIEND;
    }

    public static final class Friend {
        private Friend() {
        }

        public Ad getVastAd(SpotXAd ad) {
            return ad._vastAd;
        }

        public SpotXAd newAd(Ad vastAd) {
            return new SpotXAd(vastAd);
        }
    }
}
