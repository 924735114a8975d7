package com.brarevio.internal.vast;

import org.w3c.dom.Element;

/**
 * One &lt;MediaFile&gt; of a linear creative: its address, MIME type and API framework (e.g.
 * "VPAID"); a missing attribute reads as "".
 */
public class MediaFile {
    public final String url;
    public final String type;
    public final String apiFramework;

    MediaFile(Element mediaFile) {
        // Trimmed so whitespace around the address in the XML does not become part of the URL.
        url = mediaFile.getTextContent().trim();
        type = Xml.getAttribute(mediaFile, "type", "");
        apiFramework = Xml.getAttribute(mediaFile, "apiFramework", "");
    }
}
