/*
 * Built from a <Wrapper> element. The id and sequence are read from the enclosing <Ad> element,
 * while impressions, error addresses and linear creatives are collected by XPath relative to the
 * wrapper. Because impressions and errors are sets, duplicate addresses collapse.
 */
package com.brarevio.internal.vast;

import com.brarevio.internal.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A wrapper ad (the &lt;Wrapper&gt; element): the address of the VAST document it points to, and
 * the tracking it adds to the ad found there. Ordered like {@link Ad}, by sequence then id.
 */
public class Wrapper implements Comparable<Wrapper> {
    public final String VASTAdTagURI;
    public final Set<String> impressions;
    public final Set<String> errors;
    public final List<Creative> creatives;

    private final String _id;
    private final int _sequence;

    Wrapper(Element wrapper) throws SAXException {
        // The parent is the <Ad> element that carries the id and sequence attributes; if missing,
        // they read as "" and 0.
        Node adLine = wrapper.getParentNode();
        _id = Xml.getAttribute(adLine, "id", "");
        _sequence = Xml.getAttribute(adLine, "sequence", 0);
        VASTAdTagURI = Xml.getChildValue(wrapper, "VASTAdTagURI", "");

        impressions = Collections.spaceOptimizedSet();
        for (Node node : Creative.nodes("Impression", wrapper)) {
            impressions.add(node.getTextContent().trim());
        }
        errors = Collections.spaceOptimizedSet();
        for (Node node : Creative.nodes("Error", wrapper)) {
            errors.add(node.getTextContent().trim());
        }
        creatives = new ArrayList<>();
        // Only <Linear> children of <Creative> elements are turned into Creatives; other creative
        // kinds are ignored.
        for (Node node : Creative.nodes("Creatives/Creative/Linear", wrapper)) {
            creatives.add(new Creative((Element) node));
        }
    }

    @Override
    public int compareTo(Wrapper that) {
        // Sorts by sequence ascending, then by id, then by tag address. Two wrappers compare equal
        // only when all three match, and sequence 1 sorts before 2 whatever the ids.
        if (this._sequence != that._sequence) {
            return Integer.compare(this._sequence, that._sequence);
        }
        int byId = this._id.compareTo(that._id);
        return byId != 0 ? byId : this.VASTAdTagURI.compareTo(that.VASTAdTagURI);
    }
}
