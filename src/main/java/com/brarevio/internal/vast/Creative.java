package com.brarevio.internal.vast;

import com.brarevio.internal.util.Collections;

import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A linear creative (the &lt;Linear&gt; element): its length, media files by MIME type, VPAID ad
 * parameters, click-through and the tracking addresses of its events.
 */
public class Creative {
    /** Length in seconds (VAST HH:MM:SS[.mmm]); 0 when absent. */
    public final double duration;
    /** The first media file of each MIME type. */
    public final Map<String, MediaFile> mediaFiles;
    public final String adParameters;
    public final String clickThrough;
    /** Tracking addresses by event name (start, firstQuartile, midpoint, complete, skip...). */
    public final Map<String, Set<String>> trackingEvents;
    public final Set<String> clickTracking;

    Creative(Element linear) throws SAXException {
        // A missing Duration reads as "" and parses to 0.
        duration = parseTime(Xml.getChildValue(linear, "Duration", ""));
        adParameters = Xml.getChildValue(linear, "AdParameters", "");
        Node clicks = Xml.getChildByName(linear, "VideoClicks");
        // Null, not "", when there is no ClickThrough, so callers must check for it.
        clickThrough = clicks == null ? null : Xml.getChildValue(clicks, "ClickThrough", null);

        mediaFiles = Collections.spaceOptimizedMap();
        for (Node node : nodes("MediaFiles/MediaFile", linear)) {
            MediaFile file = new MediaFile((Element) node);
            // Files without a type attribute share the key "", and only the first of them is kept.
            if (!mediaFiles.containsKey(file.type)) {
                mediaFiles.put(file.type, file);
            }
        }

        trackingEvents = Collections.spaceOptimizedMap();
        for (Node node : nodes("TrackingEvents/Tracking", linear)) {
            // Trackings without an event attribute are grouped under "". The sets drop duplicate
            // addresses.
            events(Xml.getAttribute(node, "event", "")).add(node.getTextContent().trim());
        }
        clickTracking = Collections.spaceOptimizedSet();
        for (Node node : nodes("VideoClicks/ClickTracking", linear)) {
            clickTracking.add(node.getTextContent().trim());
        }
    }

    /**
     * Adds a wrapper creative's tracking to this inline creative's.
     */
    public void mergeWith(Creative wrapper) {
        for (Map.Entry<String, Set<String>> event : wrapper.trackingEvents.entrySet()) {
            // Addresses already present are not added twice, so a URL shared with the wrapper
            // fires once.
            events(event.getKey()).addAll(event.getValue());
        }
        clickTracking.addAll(wrapper.clickTracking);
    }

    /** The tracking addresses of an event, created empty on first use. */
    private Set<String> events(String event) {
        Set<String> urls = trackingEvents.get(event);
        if (urls == null) {
            urls = Collections.spaceOptimizedSet();
            trackingEvents.put(event, urls);
        }
        return urls;
    }

    static Xml.NodeIterator nodes(String path, Node from) {
        return Xml.iterator((NodeList) Xml.xpath(path, from, XPathConstants.NODESET));
    }

    private static double parseTime(String time) {
        double seconds = 0;
        try {
            for (String part : time.split(":")) {
                // Each colon-separated part multiplies the total so far by 60, e.g. "00:01:30.5"
                // gives (0*60+1)*60+30.5 = 90.5 s.
                seconds = seconds * 60 + Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            // Any unreadable part, including the empty text of a missing Duration, makes the whole
            // length 0.
            return 0;
        }
        return seconds;
    }
}
