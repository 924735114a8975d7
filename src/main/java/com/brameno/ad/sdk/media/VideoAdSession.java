/*
 * Holds one video ad response: its media list and duration, the no-ad and direct-request flags,
 * the raw VAST media-file JSON and a request id.
 */
package com.brameno.ad.sdk.media;

import java.util.ArrayList;
import java.util.List;

public final class VideoAdSession {
    private int currentMediaIndex;
    public int duration;
    public boolean noAd = false;
    public boolean directRequest = false;
    public List<Media> mediaList = new ArrayList<Media>();
    public String vastMediaFileJsonString;
    private String requestId = "-1";


    /**
     * Returns null for an index outside the list, which includes the case of an empty list.
     */
    public Media getCurrentMedia() {
        if(currentMediaIndex >= 0 && currentMediaIndex < mediaList.size())
            return mediaList.get(currentMediaIndex);
        return null;
    }

}
