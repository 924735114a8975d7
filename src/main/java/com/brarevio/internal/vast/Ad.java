/*
 * Builds one ad's data from an Ad element of a VAST document: id, sequence, title, linear
 * creatives, impression and error URLs, an optional price and a total duration. Every lookup is a
 * relative XPath evaluated through Xml, whose failures give null and so yield empty results
 * instead of exceptions. Ads order by sequence and then by id, which is what a sorted collection
 * of them relies on.
 */
package com.brarevio.internal.vast;

import android.support.annotation.Nullable;

import com.brarevio.internal.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Ad implements Comparable<Ad> {
    public final String         id;
    public final int            sequence;
    public final double         duration;
    public final String         title;
    public final double         price;
    public final List<Creative> creatives;
    public final Set<String>    impressions;
    public final Set<String>    errors;

    /**
     * Missing attributes default to an empty id and sequence 0; a non-numeric sequence also
     * becomes 0.
     */
    Ad(Element adLine) throws SAXException {
        id = Xml.getAttribute(adLine, "id", "");
        sequence = Xml.getAttribute(adLine, "sequence", 0);

        // extract the ad title
        Node titleNode = (Node) Xml.xpath(".//AdTitle", adLine, XPathConstants.NODE);
        // The expression starts with ".//", so it searches only within this Ad element, not the
        // whole document.
        title = titleNode != null ? titleNode.getTextContent() : "";

        // setup to receive child objects
        impressions = Collections.spaceOptimizedSet();
        // URLs are trimmed before insertion, and because these are sets, repeats of the same URL
        // are kept once.
        errors = Collections.spaceOptimizedSet();
        creatives = new ArrayList<>();

        // parse all creatives
        Iterator<Node> creativesIter = Xml.iterator((NodeList) Xml.xpath(".//Creatives/Creative/Linear",
                adLine, XPathConstants.NODESET));
        while (creativesIter.hasNext()) {
            creatives.add(new Creative((Element) creativesIter.next()));
        }

        // parse any relevant impression urls
        Iterator<Node> impressionsIter = Xml.iterator((NodeList) Xml.xpath(".//Impression", adLine,
                XPathConstants.NODESET));
        while (impressionsIter.hasNext()) {
            impressions.add(impressionsIter.next().getTextContent().trim());
        }

        // parse any relevant error urls
        Iterator<Node> errorsIter = Xml.iterator((NodeList) Xml.xpath(".//Error", adLine,
                XPathConstants.NODESET));
        while (errorsIter.hasNext()) {
            errors.add(errorsIter.next().getTextContent().trim());
        }

        // parse for a price
        Node priceNode = (Node) Xml.xpath(".//Extensions/Extension/Price", adLine,
                XPathConstants.NODE);
        // A missing Price element, or text that is not a number, gives 0; for example ' 1.25 ' is
        // trimmed and parses to 1.25.
        price = priceNode == null ? 0 : parseDouble(priceNode.getTextContent().trim());

        // calculate the duration
        int dur = 0;
        // Duration is the sum over all linear creatives, so creatives of 15 and 30 give 45, and an
        // ad with none has 0.
        for (Creative creative : creatives) {
            dur += creative.duration;
        }
        duration = dur;
    }

    private double parseDouble(String value) {
        if (value != null) {
            try {
                return Double.parseDouble(value);
            }
            catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Ad that) {
        // Equal sequences fall back to id, so a sorted set treats two ads with the same sequence
        // and id as one. Otherwise sequence 1 sorts before 2 whatever the ids are.
        if (this.sequence == that.sequence) {
            return this.id.compareTo(that.id);
        }
        return this.sequence - that.sequence;
    }

    @Nullable
    public Creative getCreative() {
        // Returns the first linear creative in document order, or null when the ad has none.
        if (creatives.isEmpty()) {
            return null;
        }
        return creatives.get(0);
    }
}
