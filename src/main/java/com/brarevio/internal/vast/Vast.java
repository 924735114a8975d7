package com.brarevio.internal.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brarevio.internal.util.Assert;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Vast
{
    private final String TAG = Vast.class.getSimpleName();

    public final String                 version;
    public final SortedSet<Ad>             ads;
    public final SortedSet<Wrapper>     wrappers;

    Vast(Document vast) throws SAXException
    {
        // Find <VAST> node, should only be one
        Element vastNode = (Element) Xml.getChildByName(vast, "VAST");
        if (vastNode == null) {
            throw new SAXException("VAST element not found");
        }

        // test the VAST version
        version = vastNode.getAttribute("version");
        // Only VAST 2.0, 2.0.1 and 3.0 are accepted; any other version, including a missing one,
        // fails the parse.
        switch (version) {
            case "2.0":
            case "2.0.1":
            case "3.0":
                break;
            default:
                // the version is unsupported
                throw new SAXException("Unsupported VAST version (" + version + ")");
        }

        // TreeSets order ads by Ad.compareTo, and ads with equal sequence and id count as
        // duplicates, so the second one is dropped.
        ads = new TreeSet<>();
        wrappers = new TreeSet<>();

        parseAds(vastNode);
    }


    private void parseAds(Element vast) throws SAXException {
        // parse each <Ad><InLine/></Ad> object
        Iterator<Node> adsIter = Xml.iterator((NodeList) Xml.xpath("//Ad/InLine", vast,
                XPathConstants.NODESET));
        while (adsIter.hasNext()) {
            // The Ad is built from the parent <Ad> element so its id and sequence attributes are
            // read.
            Ad ad = new Ad((Element) adsIter.next().getParentNode());
            ads.add(ad);
        }

        // parse each <Ad><Wrapper/></Ad>
        Iterator<Node> wrappersIter = Xml.iterator((NodeList) Xml.xpath("//Ad/Wrapper", vast,
                XPathConstants.NODESET));
        while (wrappersIter.hasNext()) {
            Wrapper wrapper = new Wrapper((Element) wrappersIter.next());
            wrappers.add(wrapper);
        }
    }

    public void resolve(@NonNull Resolver resolver, int depth)
    {
        Assert.test(resolver != null, "A Resolver is required");
        // Each nested wrapper lowers depth by one, so a chain of redirecting wrappers stops once
        // depth reaches zero.
        if (depth <= 0) {
            // fail safe for infinite recursion
            return;
        }

        // attempt to resolve any wrappers into ads
        for (Wrapper wrapper : wrappers) {
            Ad ad = unwrap(wrapper, resolver, depth);
            if (ad != null) {
                // Wrapper tracking is added here as well as in unwrap; the sets ignore duplicates,
                // so URLs are not doubled.
                ad.impressions.addAll(wrapper.impressions);
                ad.errors.addAll(wrapper.errors);
                ads.add(ad);
            }
        }
        // clear the wrappers
        wrappers.clear();
    }

    @Nullable
    private Ad unwrap(Wrapper wrapper, Resolver resolver, int depth)
    {
        // attempt to resolve the ad wrapper
        Ad ad = null;
        try {
            Vast vast = parse(resolver.resolve(wrapper.VASTAdTagURI));
            // The nested document is resolved with one less depth before its first ad is chosen.
            vast.resolve(resolver, --depth);
            if (!vast.ads.isEmpty()) {
                // just take the first ad
                ad = vast.ads.first();
            }
        }
        catch (Exception e) {
            // Any failure while fetching or parsing a wrapper target is logged and the wrapper is
            // skipped instead of failing the whole response.
            Log.w(TAG, "Unable to resolve VAST Wrapper", e);
        }

        if (ad != null) {
            // copy over impressions, errors and tracking
            ad.impressions.addAll(wrapper.impressions);
            ad.errors.addAll(wrapper.errors);
            // Creatives are paired by index; extra creatives on either side are left unmerged.
            int i = Math.min(wrapper.creatives.size(), ad.creatives.size());
            while (i > 0) {
                Creative wCreative = wrapper.creatives.get(--i);
                Creative iCreative = ad.creatives.get(i);
                iCreative.mergeWith(wCreative);
            }
        }
        return ad;
    }

    public boolean validate()
    {
        // walk through every ad
        for (Ad ad : ads) {
            // does the ad have at least 1 creative?
            if (ad.creatives.isEmpty()) {
                // One ad without creatives or one creative without media files invalidates the
                // whole response.
                return false;
            }
            // walk through the creatives
            for (Creative creative : ad.creatives) {
                // does the creative have at least 1 media file?
                if (creative.mediaFiles.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return ads.isEmpty() && wrappers.isEmpty();
    }

    public static Vast parse(@NonNull String vast) throws IOException, SAXException,
            ParserConfigurationException
    {
        Assert.test(vast != null, "data must not be null");
        // Encoded as UTF-8 bytes before parsing.
        return parse(new ByteArrayInputStream(vast.getBytes("UTF-8")));
    }

    public static Vast parse(@NonNull InputStream vast) throws IOException, SAXException,
            ParserConfigurationException
    {
        Assert.test(vast != null, "stream must not be null");

        // read the input into an XML document
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Each feature is set separately so a parser lacking one still gets the other.
        disableExternalEntities(factory);
        Document data = factory.newDocumentBuilder().parse(
                new BufferedInputStream(vast));

        // construct a VAST response
        return new Vast(data);
    }

    // Keeps remote VAST documents from pulling in external entities, where the parser allows it.
    private static void disableExternalEntities(DocumentBuilderFactory factory)
    {
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
    }

    public interface Resolver {
        @Nullable
        String resolve(@NonNull String url);
    }
}
