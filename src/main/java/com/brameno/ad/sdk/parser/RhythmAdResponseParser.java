/*
 * Turns an XML ad response in the VAST format into a VideoAdSession and hands it to the listener
 * held by the server API, or reports why no ad could be loaded. parse reads the stream, optionally
 * validates it through BrameNoAd, builds a DOM with external entities turned off, and uses only
 * the first Ad element. For an InLine ad it collects impression, error, tracking and click URLs
 * plus the duration, then builds the session. For a Wrapper ad it stores the same URLs and passes
 * this parser back to the server API with the VASTAdTagURI, so fields keep growing across the
 * chain until the wrapper limit is passed. Every raw response is kept in xmlResponseArray,
 * reported through fireTracking and copied into the session as JSON.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML ad responses of RhythmAd Server
 * 
 */
public final class RhythmAdResponseParser implements RhythmAdServerInterface {

	private final String LOG_MESSAGE_CLASS = "RhythmAdResponseParser";

	// Parsed response is stored inside this object
	private VideoAdSession videoSession = new VideoAdSession();

	/**
	 * Created fresh in each setVideoSession call from mediaFileUrl, adTitle and duration, then
	 * appended to the session's media list.
	 */
	private AdMedia adMedia;
	private String mediaFileUrl;
	private String adTitle;
	/**
	 * Reset to 0 for each InLine response and then set from the Linear Duration text by the
	 * helper's convertDuration; it is added to the session total in setVideoSession.
	 */
	private int duration;
	/**
	 * Built in the constructor from the same server API this class holds, and used for every text
	 * lookup and for converting the duration.
	 */
	private RhythmAdResponseParserHelper rhythmAdResponseParserHelper = null;
	private RhythmAdServerAPI rhythmAdServerAPI;

	// Xml document tags
	private final String TAG_AD = "Ad";
	/**
	 * Names passed to getElementsByTagName and getAttribute, which match case-sensitively, so
	 * "inline" would not be found as InLine.
	 */
	private final String TAG_WRAPPER = "Wrapper";
	private final String VAST_AD_TAG_URI_NODE = "VASTAdTagURI";
	private final String TAG_CREATIVES = "Creatives";
	private final String TAG_CREATIVE = "Creative";
	private final String TAG_LINEAR = "Linear";
	private final String TAG_TRACKING_EVENTS = "TrackingEvents";
	private final String TAG_TRACKING = "Tracking";
	private final String TAG_INLINE = "InLine";
	private final String TAG_VIDEO_CLICKS = "VideoClicks";
	private final String TAG_DURATION = "Duration";
	private final String TAG_CLICK_THRU = "ClickThrough";
	private final String TAG_CUSTOM_CLICK = "CustomClick";
	private final String TAG_ATTR_ID = "id";
	private final String TAG_ATTR_EVENT = "event";

	/**
	 * True when validation rejects the response or no Ad element exists; copied into
	 * videoSession.noAd when the session is built.
	 */
	private boolean noAd;
	/**
	 * Set from a Wrapper's VASTAdTagURI with spaces turned into %20; once set, reportAdResponse
	 * sends it as adRequestUrl instead of the mediation URL.
	 */
	private String vastAdTagURI;
	private HashMap<String, HashMap<String, String>> adDetails = new HashMap<String, HashMap<String, String>>();
	/**
	 * Impression id values, compared ignoring case, that set isRhythm.
	 */
	private final String RHYTHM = "Rhythm";
	private final String RHYTHM_NEWMEDIA = "Rhythm NewMedia";

	/**
	 * Number of Wrapper responses handled so far, and the string key under which every tracking
	 * and click URL is stored. The first response's URLs go under "0", and depth then rises to 1,
	 * so an InLine response loaded next stores its URLs under "1".
	 */
	private int depth = 0; // depth of values in the list
	/**
	 * Wrapper limit copied from rhythmAdParameters.wrapperLevels in the constructor.
	 */
	private int wrapperDepth = 0;
	/**
	 * Counts Wrapper responses. With wrapperLevels 2, the first and second wrappers (count 1 and
	 * 2) load the next URI, while a third (count 3) stops the chain and builds the session from
	 * what was gathered.
	 */
	private int xmlWrapper = 0;
	private boolean isWrapperLevel;
	/**
	 * Reset in every parseImpressionNode call, so it reflects only the most recent response.
	 */
	private boolean isRhythm = false; //check whether if Rhythm creative is served
	private String impressionId;

	/**
	 * Impression URLs, stored as lists keyed by depth string like every map below.
	 */
	private HashMap<String, List<String>> rhythmAckUrl = new HashMap<String, List<String>>();
	/**
	 * Error URLs, with the [ERRORCODE] macro already replaced by parseErrorTag.
	 */
	private HashMap<String, List<String>> errorAckUrls  = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> rhyhtmCompletionUrl  = new HashMap<String, List<String>>();

	/**
	 * Maps event name to its depth-keyed URL lists; filled in setVideoSession and handed to
	 * AdMedia.alltrackingUrlTable.
	 */
	private HashMap<String, HashMap<String, List<String>>> alltrackingUrls = new HashMap<String, HashMap<String, List<String>>>();
	/**
	 * Per-event maps filled by assignToList from each Tracking element's event attribute.
	 */
	private HashMap<String, List<String>> creativeViewTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> startTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> pauseTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> resumeTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> firstQuartileTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> midpointTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> thirdQuartileTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> completeTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> closeTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> skipTrackingUrls = new HashMap<String, List<String>>();
	/**
	 * Click maps filled by getVideoClicks from the first VideoClicks element.
	 */
	private HashMap<String, List<String>> clickThroughUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> clickTrackingUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> customClickUrls = new HashMap<String, List<String>>();	
	private HashMap<String, HashMap<String, List<String>>> allvideoClicks = new HashMap<String, HashMap<String, List<String>>>();
	
	//vast xml string
	private JSONArray xmlResponseArray = new JSONArray() ;
	/**
	 * Holds xmlResponseArray, which has every raw response in arrival order, under the key
	 * "xmlResponseArray"; its string form becomes videoSession.vastMediaFileJsonString.
	 */
	private JSONObject xmlResponse = new JSONObject();

	/**
	 * The API and its rhythmAdParameters must be non-null here, because wrapperLevels is read
	 * without a check.
	 */
	public RhythmAdResponseParser(RhythmAdServerAPI rhythmAdServerAPI) {
		rhythmAdResponseParserHelper = new RhythmAdResponseParserHelper(rhythmAdServerAPI);
		this.wrapperDepth = rhythmAdServerAPI.rhythmAdParameters.wrapperLevels;
		this.rhythmAdServerAPI = rhythmAdServerAPI;
	}

	/**
	 * Parses the response from ad server. It creates the XML Dom of the
	 * response and navigate through the trees to load the fields
	 * 
	 * @param result
	 *            InputStream Object.
	 */
	public final void parse(InputStream result) {
		// The whole stream is read into one string first, so the raw text can be validated,
		// reported and kept even when parsing fails.
		String adXml = Util.convertStreamToString(result);

		// check if response is valid
		BrameNoAd mBrameNoAd = null;
		// BrameNoAd is optional; without it, validation and every fireTracking report are skipped.
		if (rhythmAdServerAPI != null && rhythmAdServerAPI.rhythmAdParameters != null && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
			mBrameNoAd = rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
		}
		if (mBrameNoAd != null) {
			// validateServerIO may return rewritten XML, which replaces the raw text; a null or
			// empty result rejects the response.
			String validatedXml = mBrameNoAd.validateServerIO("adresponse", adXml);
			if (validatedXml == null || validatedXml.length() == 0) {
				// The rejected text is still appended, because reportAdResponse reports the last
				// array entry.
				xmlResponseArray.put(adXml);
				reportAdResponse("InvalidAdResponse", xmlResponseArray);
				if (rhythmAdServerAPI != null) {
					rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE);
				}
				noAd = true;
				return;
			}
			adXml = validatedXml;
		}

		// Appended after validation, so the last entry is the text actually being parsed.
		xmlResponseArray.put(adXml);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities of the server response
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// Feature not supported by this parser
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(new InputSource(new StringReader(adXml)));

			NodeList listOfAd = null;
			Element elem = null;
			// normalize merges adjacent text nodes, so the single-child text read in
			// getTrackingEvents sees one node where possible.
			if (dom != null && dom.getDocumentElement() != null) {
				dom.getDocumentElement().normalize();
			} else {
				reportAdResponse("InvalidAdResponse", xmlResponseArray);
				if (rhythmAdServerAPI != null) {
					rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE);
				}
				return;
			}

			// retrieve all Ad Tags
			BrameNoAd brameNoAdLocal = null;
			if (rhythmAdServerAPI != null && rhythmAdServerAPI.rhythmAdParameters != null && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
				brameNoAdLocal = rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
			}
			try {
				// Collects Ad elements anywhere in the tree; only the first one is used below.
				listOfAd = dom.getElementsByTagName(TAG_AD);
			} catch (Exception e) {
				if (brameNoAdLocal != null) {
					brameNoAdLocal.reportException(Thread.currentThread(), e);
				}
				reportAdResponse("InvalidAdResponse", xmlResponseArray);
				if (rhythmAdServerAPI != null) {
					rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE);
				}
				return;
			}

			// With no Ad element, the else branch further down decides between NO_AD and an
			// invalid response.
			if (listOfAd == null || listOfAd.getLength() <= 0) {
				noAd = true;
			} else {
				noAd = false;
				elem = (Element) listOfAd.item(0);
			}
			
			new StringBuilder( "============ noAd ===================").append(noAd);
			if (!noAd) {

				if (elem == null) return;

				try {
					// Pick the first ad tag from nodelist
					NodeList listofWrapper = elem.getElementsByTagName(TAG_WRAPPER);
					NodeList listCreatives = null;
					// findout whether it's wrapper level
					NodeList inLineNode = elem
							.getElementsByTagName(TAG_INLINE);
					
					// InLine is checked first, so an Ad holding both InLine and Wrapper is treated
					// as InLine.
					if (inLineNode != null && inLineNode.getLength() > 0) {
						isWrapperLevel = false;
					} else if (listofWrapper != null
							&& listofWrapper.getLength() > 0) {
						isWrapperLevel = true;
						xmlWrapper++;
					} else {
						// Neither InLine nor Wrapper
						reportAdResponse("InvalidAdResponse", xmlResponseArray);
						if (rhythmAdServerAPI != null) {
							rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE);
						}
						return;
					}
					
					// Find InLine tags
					if (!isWrapperLevel) {
					Element inLineElement = (Element) elem
							.getElementsByTagName(TAG_INLINE).item(0);

					// Impressions and errors are stored before the creatives are read, so they are
					// kept even when Creatives or Linear is missing.
					parseImpressionNode(inLineElement);
					parseErrorTag(inLineElement);
					// Find Creatives tag
					listCreatives = inLineElement
							.getElementsByTagName(TAG_CREATIVES);

					Element elemCreatives = null;
					// Only the first Creatives, first Creative and first Linear are looked at.
					if (listCreatives != null
							&& listCreatives.getLength() > 0) {

						elemCreatives = (Element) listCreatives.item(0);

						// find creatives tag
						NodeList listOfCreatives = elemCreatives
								.getElementsByTagName(TAG_CREATIVE);

						if (listOfCreatives != null
								&& listOfCreatives.getLength() > 0) {

							Element elemCreative = (Element) listOfCreatives
									.item(0);

							// Extract Linear tag
							NodeList listOfLinear = elemCreative
									.getElementsByTagName(TAG_LINEAR);

							if (listOfLinear != null
									&& listOfLinear.getLength() > 0) {

								Element elemLinear = (Element) listOfLinear
										.item(0);


								// find duration
								String strDuration = rhythmAdResponseParserHelper
										.getTextValue(elemLinear, TAG_DURATION);

								duration = 0;
								// A missing or blank Duration leaves the duration at 0.
								if (!Util.isNull(strDuration)) {
									duration = rhythmAdResponseParserHelper.convertDuration(strDuration);
								}

								// extract tracking nodes
								getTrackingEvents(inLineElement, TAG_TRACKING,TAG_ATTR_EVENT);

								// Extract VideoClicks tag
								getVideoClicks(inLineElement, TAG_VIDEO_CLICKS);
								
							}
						}
					}
					
					// Reported as AdResponse even when no Linear creative was found.
					reportAdResponse("AdResponse", xmlResponseArray);
					new StringBuilder("=================isWrapperLevel ===").append(isWrapperLevel);
					if (!isWrapperLevel) {
						// The session carries this InLine's data together with URLs stored under
						// lower depth keys by earlier wrappers.
						setVideoSession();
					}
					
					}//if(!Wrapper)
					
					else {
						// if Wrapper is present
						Element elementWrapper = (Element) elem
								.getElementsByTagName(TAG_WRAPPER).item(0);
						
						// Wrapper URLs are stored under the current depth before depth is raised,
						// so the next response's URLs get a separate key.
						parseImpressionNode(elementWrapper);
						parseErrorTag(elementWrapper);
						
						getVideoClicks(elementWrapper, TAG_VIDEO_CLICKS);
						
						getTrackingEvents(elementWrapper, TAG_TRACKING,TAG_ATTR_EVENT);

						reportAdResponse("VastWrapper", xmlResponseArray);
						
						// The URI read here is also sent as adRequestUrl by later reports from
						// this instance.
						vastAdTagURI = rhythmAdResponseParserHelper.getTextValue(elementWrapper,VAST_AD_TAG_URI_NODE);
						vastAdTagURI = vastAdTagURI.replace(" ", "%20");
						depth++;
						new StringBuilder( "=============================depth="+depth);
						new StringBuilder( "=============================WrapperDepth="+wrapperDepth);
						
						// Follows the chain while the wrapper count is within the limit; past it,
						// the session is built without an InLine, from the URLs gathered so far.
						if(isWrapperLevel && xmlWrapper <= wrapperDepth){
							if (rhythmAdServerAPI != null) {
								// Passing this parser means the next response's results can be
								// added to the same fields and counters.
								rhythmAdServerAPI.directLoadUrl( vastAdTagURI, this);
							}
						}else{
							new StringBuilder(" ==================XMl response length="+xmlResponseArray.length()+"=================");
							setVideoSession();
						}
						
						return;
					}
				} catch (Exception ex) {
					if (brameNoAdLocal != null) {
						brameNoAdLocal.reportException(Thread.currentThread(), ex);
					}
						try {
							// The InvalidAdResponse report is sent only when the document has
							// nodes, but dataNotLoaded is called in every case.
							if (dom.hasChildNodes()) {
								reportAdResponse("InvalidAdResponse",
										xmlResponseArray);
							} 
						} catch (Exception e1) {
							if (brameNoAdLocal != null) {
								brameNoAdLocal.reportException(Thread.currentThread(), e1);
							}
							reportAdResponse("InvalidAdResponse",
									xmlResponseArray);
						}
						if (rhythmAdServerAPI != null) {
							rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE);
						}
					}
					return;
				} else {
					
					boolean isXMLEmpty = false;
					
					try {
						// An empty root element means no ad
						if (dom.hasChildNodes() && !dom.getFirstChild().hasChildNodes()) {
							isXMLEmpty= true;
						} else {
							reportAdResponse("InvalidAdResponse",
									xmlResponseArray);
							if (rhythmAdServerAPI != null) {
								rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE);
							}
						}
					} catch (Exception e) {
						if (brameNoAdLocal != null) {
							brameNoAdLocal.reportException(Thread.currentThread(), e);
						}
						reportAdResponse("InvalidAdResponse",
								xmlResponseArray);
						if (rhythmAdServerAPI != null) {
							rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE);
						}
					}

					// NO_AD is passed to dataNotLoaded without a fireTracking report.
					if(isXMLEmpty && rhythmAdServerAPI != null) {
						// No Ads.
						rhythmAdServerAPI.dataNotLoaded(NoAdReason.NO_AD);
						
					}
				
				
			}
		} catch (ParserConfigurationException e) {
			// A ParserConfigurationException comes from newDocumentBuilder and is mapped to
			// AD_PARSING_EXCEPTION_ERROR.
			if (mBrameNoAd != null) {
				mBrameNoAd.reportException(Thread.currentThread(), e);
			}
			reportAdResponse("InvalidAdResponse", xmlResponseArray);
			RLog.e("RhythmAdResponseParser ParserConfigurationException  "
					+ e);
			if (rhythmAdServerAPI != null) {
				rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_PARSING_EXCEPTION_ERROR);
			}
		} catch (SAXException e) {
			// Malformed XML ends here as AD_PARSING_SAX_EXCEPTION_ERROR.
			if (mBrameNoAd != null) {
				mBrameNoAd.reportException(Thread.currentThread(), e);
			}
			reportAdResponse("InvalidAdResponse", xmlResponseArray);
			if (rhythmAdServerAPI != null) {
				rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_PARSING_SAX_EXCEPTION_ERROR);
			}
			RLog.e("RhythmAdResponseParser SAXException  " + e);
		} catch (IOException e) {
			// Reading the string source and any other exception are both mapped to
			// AD_SERVER_ERROR.
			if (rhythmAdServerAPI != null) {
				rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
			}
			RLog.e("RhythmAdResponseParserIOException "
					+ e);
			reportAdResponse("InvalidAdResponse", xmlResponseArray);
			if (mBrameNoAd != null) {
				mBrameNoAd.reportException(Thread.currentThread(), e);
			}
		} catch (Exception e) {
			if (rhythmAdServerAPI != null) {
				rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
			}
			RLog.e("RhythmAdResponseParserException "
					+ e);
			reportAdResponse("InvalidAdResponse", xmlResponseArray);
			if (mBrameNoAd != null) {
				mBrameNoAd.reportException(Thread.currentThread(), e);
			}
		}

	}
	
	/**
	 * Copies every response gathered so far into the session as JSON; if that fails, dataNotLoaded
	 * is called with INVALID_AD_RESPONSE.
	 */
	private void setVastXmlString(){
		try {
			xmlResponse.put("xmlResponseArray", xmlResponseArray);
			videoSession.vastMediaFileJsonString  = xmlResponse.toString();
			new StringBuilder(" ============= xmlResponseArray length============ "+xmlResponseArray.length());
			new StringBuilder( " ============= xmlResponse to string============ "+videoSession.vastMediaFileJsonString);
		} catch (JSONException e) {
			reportAdResponse("InvalidAdResponse",
					xmlResponseArray);
			if (rhythmAdServerAPI != null) {
				rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE);
			}
			if (rhythmAdServerAPI != null && rhythmAdServerAPI.rhythmAdParameters != null && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
				rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), e);
			}
		}
	}

	/**
	 * One of the overrides of the interface. From interface
	 * RhythmAdServerInterface
	 * 
	 * @see RhythmAdServerInterface#dataNotLoaded
	 */
	@Override
	public final void dataNotLoaded(NoAdReason noAdReason) {
		// Nothing to do
	}

	/**
	 * One of the overrides of the interface. From interface
	 * RhythmAdServerInterface
	 * 
	 * @see RhythmAdServerInterface#videoSessionLoaded
	 */
	@Override
	public final void videoSessionLoaded(VideoAdSession videoSession) {
		// Nothing to do
	}

	/**
	 * Function sets the video advertisement session object
	 */
	private void setVideoSession() {
		// Without a server API there is no listener, so no session is built or delivered.
		if (rhythmAdServerAPI != null) {
			
			this.adMedia = new AdMedia(this.mediaFileUrl, this.adTitle,
					this.duration);				
			
			new StringBuilder( "==============================VideoSession Admedia => " + adMedia);
			if (adMedia != null) {

				// Capture all tracking urls of the ad inside the AdMedia object
	 
				alltrackingUrls.put("start", this.startTrackingUrls);
				// The keys here are the event names assignToList stores, plus Impression, Error,
				// ClickTracking and the completion entry, all under one table.
				alltrackingUrls.put("pause", this.pauseTrackingUrls);
				alltrackingUrls.put("resume",this.resumeTrackingUrls);
				alltrackingUrls.put("firstQuartile",this.firstQuartileTrackingUrls);
				alltrackingUrls.put("midpoint",this.midpointTrackingUrls);
				alltrackingUrls.put("thirdQuartile",this.thirdQuartileTrackingUrls);
				alltrackingUrls.put("complete",this.completeTrackingUrls);
				alltrackingUrls.put("creativeView",this.creativeViewTrackingUrls);
				alltrackingUrls.put("close",this.closeTrackingUrls);
				alltrackingUrls.put("skip",this.skipTrackingUrls);
				alltrackingUrls.put("Impression", this.rhythmAckUrl);
				alltrackingUrls.put(AdMedia.RHYTHM_COMPLETION, this.rhyhtmCompletionUrl);
				alltrackingUrls.put("ClickTracking", this.clickTrackingUrls);
				alltrackingUrls.put("Error", this.errorAckUrls);
				
				this.adMedia.alltrackingUrlTable = alltrackingUrls;
	
				
				// The click-tracking map appears both here and in the tracking table.
				allvideoClicks.put(AdMedia.VIDEO_CLICK_THROUGH, this.clickThroughUrls);
				allvideoClicks.put("ClickTracking", this.clickTrackingUrls);
				allvideoClicks.put(AdMedia.VIDEO_CUSTOM_CLICK, this.customClickUrls);
				
				this.adMedia.allVideoClicksTable = allvideoClicks;
				
				this.adMedia.adDetails = this.adDetails;
				
				String value = ">>>>>>>>>>>> all trackingUrl=";
				value += this.alltrackingUrls.toString();
				// The media list and the total duration build up on the same session across every
				// call on this instance.
				this.videoSession.mediaList.add(this.adMedia);
				this.videoSession.duration += this.adMedia.duration;
			}
			this.videoSession.noAd = noAd;
			new StringBuilder( "markedNoAd:"+noAd);
			new StringBuilder( "NoAd=:"+this.videoSession.noAd);
			new StringBuilder( "isDirect:"+this.videoSession.directRequest);
			// The JSON string is set before delivery, so the listener receives it on the session.
			setVastXmlString();
			// Delivery goes to the API's rhythmAdServerInterface, not to this class's own empty
			// videoSessionLoaded.
			rhythmAdServerAPI.rhythmAdServerInterface.videoSessionLoaded(this.videoSession);
		}
	}

	/**
	 * Sends the newest raw response to BrameNoAd as one parameter string. For the event AdResponse
	 * and the text "<VAST/>", this gives "event=AdResponse&AdResponse=%3CVAST%2F%3E&adRequestUrl="
	 * followed by the encoded request URL.
	 */
	private void reportAdResponse(String eventName, JSONArray xmlResponseArray2) {

		BrameNoAd mBrameNoAd = null;
		if (rhythmAdServerAPI != null && rhythmAdServerAPI.rhythmAdParameters != null && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
			mBrameNoAd = rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
		}
		if (mBrameNoAd == null) {
			return;
		}
		String adResponse;
		try {
			// An empty array makes index -1 throw, so a fixed message is reported in place of the
			// response.
			adResponse = xmlResponseArray2.getString(xmlResponseArray2.length() - 1);
		} catch (Exception e) {
			mBrameNoAd.reportException(Thread.currentThread(), e);
			adResponse = "Unable to parse XML response to string";
		}
		try {
			adResponse = URLEncoder.encode(adResponse, "UTF-8");
		} catch (Exception e) {
			mBrameNoAd.reportException(Thread.currentThread(), e);
		}
		try {
			HashMap<String, String> parameters = new HashMap<String, String>();
			String vpaidEventParameters = "event=" + eventName + "&" + eventName + "=" + adResponse;
			try {
				// A wrapper's VASTAdTagURI takes priority; otherwise the mediation URL is used, or
				// an empty string when it is absent.
				if (vastAdTagURI != null) {
					vpaidEventParameters += "&adRequestUrl=" + URLEncoder.encode(vastAdTagURI, "UTF-8");
				} else {
					if (rhythmAdServerAPI != null) {
						String adRequestURL = "";
						if (rhythmAdServerAPI.adMediation != null && rhythmAdServerAPI.adMediation.url != null) {
							adRequestURL = rhythmAdServerAPI.adMediation.url;
						}
						vpaidEventParameters += "&adRequestUrl=" + URLEncoder.encode(adRequestURL, "UTF-8");
					}
				}
			} catch (Exception e) {}
			parameters.put("vpaidEventParameters", vpaidEventParameters);
			mBrameNoAd.fireTracking(eventName, parameters);
		} catch (Exception e) {
			mBrameNoAd.reportException(Thread.currentThread(), e);
		}
			
	}

	/**
	 * Adds the trimmed URL to the list stored under the current depth key, creating the list on
	 * first use; duplicate URLs are kept.
	 */
	private void setTrackingUrl(HashMap<String, List<String>> hashmapTrackingUrls, String url) {

		// ((Integer) depth).toString() and String.valueOf(depth) give the same key, for example
		// "1".
		if (!hashmapTrackingUrls.containsKey(((Integer) depth).toString())) {
			hashmapTrackingUrls.put(String.valueOf(depth),
					new ArrayList<String>());
		}
		hashmapTrackingUrls.get(String.valueOf(depth)).add(url.trim());
	}

	/**
	 * Impression is matched ignoring case, and every other event exactly; null or empty URLs and
	 * unlisted events such as "mute" are dropped.
	 */
	private void assignToList(String event, String url) {

		if (url != null && url.length() > 0) {

			if (event.equalsIgnoreCase("Impression")) {
				setTrackingUrl( rhythmAckUrl , url);
			} else if (event.equals("Error")) {
				setTrackingUrl( errorAckUrls , url);
			} else if (event.equals("start")) {
				setTrackingUrl(startTrackingUrls, url);
			} else if (event.equals("pause")) {
				setTrackingUrl(pauseTrackingUrls, url);
			} else if (event.equals("resume")) {
				setTrackingUrl(resumeTrackingUrls, url);
			} else if (event.equals("firstQuartile")) {
				setTrackingUrl(firstQuartileTrackingUrls, url);
			} else if (event.equals("midpoint")) {
				setTrackingUrl(midpointTrackingUrls, url);
			} else if (event.equals("thirdQuartile")) {
				setTrackingUrl(thirdQuartileTrackingUrls, url);
			} else if (event.equals("complete")) {
				setTrackingUrl(completeTrackingUrls, url);
			} else if (event.equals("creativeView")) {
				setTrackingUrl(creativeViewTrackingUrls, url);
			} else if (event.equals("close")) {
				setTrackingUrl(closeTrackingUrls, url);
			} else if (event.equals("skip")) {
				setTrackingUrl(skipTrackingUrls, url);
			}
		}
	}

	/**
	 * This function extracts the given child tags of TrackingEvents and stores
	 * their URLs by the event name found in the given attribute.
	 */
	private void getTrackingEvents(Element inLineElement, String parentTag,
			String eventAttr) {

		// Only the first TrackingEvents element under the given element is read.
		NodeList listTrackingEventsNode = inLineElement
				.getElementsByTagName(TAG_TRACKING_EVENTS);

		if (listTrackingEventsNode == null
				|| listTrackingEventsNode.getLength() <= 0) {
			return;
		}

		Element elemTrackingEvents = null;
		String eventName;
		String eventValue = null;
		Element elemTracking;
		elemTrackingEvents = (Element) listTrackingEventsNode.item(0);

		NodeList listTrackingtNode = elemTrackingEvents
				.getElementsByTagName(parentTag);

		if (listTrackingtNode == null || listTrackingtNode.getLength() <= 0) {
			return;
		}
		
		// Each Tracking element is handled in document order, so URLs for the same event are
		// appended in that order.
		for (int looper = 0; looper < listTrackingtNode.getLength(); looper++) {

			
			elemTracking = (Element) listTrackingtNode.item(looper);

			int numberofChildren = elemTracking.getChildNodes().getLength();

			// A Tracking element with no children carries no URL and is skipped.
			if (numberofChildren > 0) {

				// Several child nodes (e.g. CDATA sections) are read as character data
				if (numberofChildren > 1) {
					// More than one child, such as whitespace around a CDATA section, is read
					// through the helper rather than from the first node alone.
					eventValue = RhythmAdResponseParserHelper.getCharacterDataFromElement(elemTracking);
				} else {
					// A single text or CDATA child gives its value directly.
					eventValue = elemTracking.getFirstChild().getNodeValue();
				}

				// Retrieve the name of the event
				eventName = elemTracking.getAttribute(eventAttr);

				assignToList(eventName, eventValue);
			}

		}

	}

	/**
	 * This method scans the video click event of the document. Any video clicks
	 * will be stored based on the clicks through, clicks tracking and custom
	 * clicks.
	 */
	private void getVideoClicks(Element elemLinear, String parentTag) {

		// Only the first VideoClicks element is read, with one value per tag as getTextValue
		// returns it.
		NodeList listVideoClicks = elemLinear.getElementsByTagName(parentTag);

		if (listVideoClicks == null || listVideoClicks.getLength() <= 0) {
			return;
		}

		Element elemVideoClicks = (Element) listVideoClicks.item(0);
		String clickThru = rhythmAdResponseParserHelper.getTextValue(
				elemVideoClicks, TAG_CLICK_THRU);

		// Null or blank values are not stored; stored values are trimmed by setTrackingUrl.
		if (clickThru != null && !clickThru.trim().isEmpty())
			setTrackingUrl(this.clickThroughUrls, clickThru);

		// Video click tracking
		clickThru = rhythmAdResponseParserHelper.getTextValue(elemVideoClicks,
				"ClickTracking");
		if (clickThru != null && !clickThru.trim().isEmpty())
			setTrackingUrl(this.clickTrackingUrls, clickThru);

		// Video custom Clicks
		clickThru = rhythmAdResponseParserHelper.getTextValue(elemVideoClicks,
				TAG_CUSTOM_CLICK);
		if (clickThru != null && !clickThru.trim().isEmpty())
			setTrackingUrl(this.customClickUrls, clickThru);

	}

	/**
	 * Stores the text of every Error element under the current depth after replacing the
	 * [ERRORCODE] macro with 900, so "e?c=[ERRORCODE]" is stored as "e?c=900".
	 */
	private void parseErrorTag(Element elementWrapper) {
		ArrayList<String> errorUrls = rhythmAdResponseParserHelper
				.getTextValues(elementWrapper, "Error");
		
		
		if(errorUrls.size() > 0){
			for (String url : errorUrls) {
				String value = "=============================errorUrls";
				value += errorUrls;
				
				String eventName = "Error";
				url = url.replace( "[ERRORCODE]", "900");
				assignToList(eventName, url);
			}
		}		
	}

	/**
	 * Stores every non-empty Impression URL and checks the first Impression's id attribute against
	 * the two names above.
	 */
	private void parseImpressionNode(Element elementWrapper) {
		ArrayList<String> wrapperImps = rhythmAdResponseParserHelper
				.getTextValues(elementWrapper, "Impression");

		isRhythm = false;
		NodeList NodeImpression = elementWrapper.getElementsByTagName("Impression");

		if (NodeImpression != null && NodeImpression.getLength() > 0) {
			Element elemImpressionEl = (Element) NodeImpression.item(0);
			if (elemImpressionEl != null) {
				impressionId = elemImpressionEl.getAttribute(TAG_ATTR_ID);
				// The id must match one of the two names exactly, ignoring case; a missing
				// attribute returns an empty string and leaves isRhythm false.
				if (impressionId != null && impressionId.length() > 0 && (impressionId.equalsIgnoreCase(RHYTHM) || impressionId.equalsIgnoreCase(RHYTHM_NEWMEDIA))) {
					isRhythm = true;
				}
			}
		}

		if(wrapperImps.size() > 0){
			for (String url : wrapperImps) 
			{ 
				if( url.length() > 0){
					assignToList("Impression", url);
				}	
			}
		}
	}
}
