/*
 * Reads text values from a parsed XML ad response and converts "H:M:S" duration strings to
 * milliseconds. Errors are logged or reported to the BrameNoAd reachable through the
 * RhythmAdServerAPI given to the constructor, when each link in that chain is present. Each method
 * falls back to an empty list, null or 0 instead of throwing.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.util.RLog;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RhythmAdResponseParserHelper {
    private RhythmAdServerAPI mRhythmAdServerAPI;

    /**
     * Joins only the CDATA children, each one trimmed, and ignores plain text nodes; for example,
     * CDATA " x " followed by CDATA "y" gives "xy".
     */
    protected static String getCharacterDataFromElement(Element e) {
        String result = "";
        NodeList list = e.getChildNodes();

        for (int i = 0; i < list.getLength(); ++i) {
            if (list.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                result = result + list.item(i).getNodeValue().trim();
            }
        }
        return result;
    }

    /**
     * Collects every descendant with the tag, not only direct children, and skips elements that
     * have no child nodes or a null value.
     */
    protected final ArrayList<String> getTextValues(Element ele, String tagName) {
        ArrayList<String> aTextVal = new ArrayList<String>();
        NodeList nl = ele.getElementsByTagName(tagName);

        if (nl != null && nl.getLength() > 0) {

            for (int i = 0; i < nl.getLength(); i++) {
                Element el = (Element) nl.item(i);
                String textVal = null;
                try {
                    int numChildNodes = el.getChildNodes().getLength();
                    if (numChildNodes > 1) {
                        textVal = getCharacterDataFromElement(el);
                    } else if (numChildNodes == 1) {
                        // A lone child that is an element has a null node value under DOM, so that
                        // entry is skipped.
                        textVal = el.getFirstChild().getNodeValue();
                    }
                    if (textVal != null) {
                        textVal = textVal.trim();
                        aTextVal.add(textVal);
                    }
                } catch (Exception ex) {
                    RLog.e("2Exception while parsing", ex.toString());
                    if(mRhythmAdServerAPI != null
                            && mRhythmAdServerAPI.rhythmAdParameters != null
                            && mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null)
                    {
                        mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(ex);
                    }
                }


            }
        }

        return aTextVal;

    }



    /**
     * Reads only the first matching element and returns null when the tag is absent or empty, or
     * when reading it fails.
     */
    protected final String getTextValue(Element ele, String tagName) {
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        int numChildNodes;

        if (nl != null && nl.getLength() > 0) {
            Element el = (Element) nl.item(0);

            try {
                numChildNodes = el.getChildNodes().getLength();
                if (numChildNodes > 1) {
                    textVal = getCharacterDataFromElement(el);
                } else if (numChildNodes == 1) {
                    textVal = el.getFirstChild().getNodeValue();
                }

                if (textVal != null) {
                    textVal = textVal.trim();
                }
            } catch (Exception ex) {
                RLog.e("Exception while parsing" + tagName, ex.toString());
                if(mRhythmAdServerAPI != null
                        && mRhythmAdServerAPI.rhythmAdParameters != null
                        && mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null)
                {
                    mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(ex);
                }
            }

        }

        return textVal;

    }

    public RhythmAdResponseParserHelper(RhythmAdServerAPI rhythmAdServerAPI)
    {
        mRhythmAdServerAPI = rhythmAdServerAPI;
    }
    /**
     * "01:02:03" gives 3600 + 120 + 3 = 3723 seconds, which is 3723000 ms. A single field is read
     * as hours, and fields after the third stay joined to it.
     */
    protected final int convertDuration(String duration) {
        int dr = 0;
        String[] hms = null;
        try {

            hms = duration.split(":", 3);
            int totalSeconds = 0;
            final int MINUTES = 60;
            final int MILLISECONDS = 1000;
            final int HOURS = 60 * 60;
            int len = hms.length;

            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    // A part that is not an integer, such as "30.5", throws here, so dr stays 0.
                    int temp = Integer.parseInt(hms[i]);
                    switch (i) {
                        case 0:
                            temp *= HOURS;
                            break;
                        case 1:
                            temp *= MINUTES;
                            break;
                        case 2:
                            break;
                    }
                    totalSeconds += temp;
                }

                totalSeconds *= MILLISECONDS;
                dr = totalSeconds;
            }
        } catch (Exception ex) {
            if(mRhythmAdServerAPI != null
                    && mRhythmAdServerAPI.rhythmAdParameters != null
                    && mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null)
            {
                mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(ex);
            }
        }

        return dr;

    }

}
