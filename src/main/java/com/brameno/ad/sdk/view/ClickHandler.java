/*
 * Turns click-through URI strings from ad content into commands and parameters, and builds query
 * strings back from parameter maps. Each reader parses the URI with android.net.Uri and returns an
 * empty value when the input fails Util.isNull. The command name is taken from the URI host and
 * matched exactly against the enum constant names, so only a host spelled like a constant yields
 * an event type.
 */
package com.brameno.ad.sdk.view;

import android.net.Uri;

import com.brameno.ad.sdk.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class ClickHandler {

	/**
	 * Constant names are matched case-sensitively against URI hosts by valueOf, so renaming a
	 * constant changes which hosts are recognised.
	 */
	public enum ClickEventType {
		onAdLoaded, onAdLog, onAdPaused, onAdPlaying, onAdError, onAdMediaFile, onAdUserAcceptInvitation, onAdUserClose, onAdSkippableStateChange, onAdExpandedChange, onAdSizeChange, onAdDurationChange, onAdRemainingTimeChange, 
		onAdClickThru, onAdVideoStart, onAdVideoFirstQuartile, onAdVideoMidpoint, onAdVideoThirdQuartile, onAdVideoComplete, onAdStarted, onAdStopped, onAdSkipped, onAdImpression, 
		onAdExtVibrate, clickSkip, createTimer, onAdExtCountDownTimerVisible, onAdExtMapURLRequest, onAdExtUnMapURLRequest, onDeviceBackButtonPressed, onAdExtTapToSMS, onAdExtFireTrackingUrl,
		open, close, useCustomClose, expand, AdExpanded, AdUnExpanded, AdClosed, resize, playVideo, setOrientationProperties, available
	}

	/**
	 * Keys and values are appended as they are, without encoding, in HashMap iteration order;
	 * {a=1, b=2} gives "?a=1&b=2" or "?b=2&a=1", and an empty map gives "".
	 */
	public static String getConvertedVpaidEventQueryString(HashMap<String, String> eventParametersMap) {
		StringBuilder queryString = new StringBuilder();

		Iterator<String> it = eventParametersMap.keySet().iterator();
		String key;
		String value;
		int counter = 0;

		while (it.hasNext()) {
			
			if (counter == 0)
				queryString.append("?");
			
			counter++;
			
			key = it.next();
			value = eventParametersMap.get(key);

			queryString.append(key);
			queryString.append("=");
			queryString.append(value);
			
			// The counter is compared with the map size so that no "&" follows the last pair.
			if (counter != eventParametersMap.size())
				queryString.append("&");
		}
		return queryString.toString();
	}


	/**
	 * Collects every query parameter into a map, so a repeated name keeps only the first value, as
	 * Uri.getQueryParameter returns; null or empty input gives an empty map.
	 */
	public static HashMap<String, String> getVpaidEventParams(String clickthrough) {

		HashMap<String, String> eventParams = new HashMap<String, String>();
		
		if(!Util.isNull(clickthrough)) {

			Uri uri = Uri.parse(clickthrough);

			Set<String> queryParameterNames = uri.getQueryParameterNames();
			Iterator<String> itr = queryParameterNames.iterator();

			String queryParamName;
			String queryParamValue;
			while (itr.hasNext()) {
				queryParamName = itr.next();
				queryParamValue = uri.getQueryParameter(queryParamName);
				eventParams.put(queryParamName, queryParamValue);
			}

		}
		return eventParams;
	}

	/**
	 * Returns null for an unknown or null name, which lets callers treat unmatched URIs as no
	 * event.
	 */
	private static ClickEventType getCmdEvent(String eventStr) {

		try {
			return ClickEventType.valueOf(eventStr);
		} catch (IllegalArgumentException | NullPointerException e) {
			return null;
		}
	}


	public static ClickEventType getEventType(String clickthrough) {
		
		if(!Util.isNull(clickthrough)) {
			
			Uri uri = Uri.parse(clickthrough);
	
			String scheme = uri.getScheme();
			String eventStr = uri.getHost();
	
			if (scheme != null && eventStr != null) {
	
				return getCmdEvent(eventStr);
			}
		}
		

		return null;
	}

	public static String getUriScheme(String clickthrough) {

		String uriScheme = "";
		
		if(!Util.isNull(clickthrough)) {

			Uri uri = Uri.parse(clickthrough);

			if (uri.getScheme() != null) {
				uriScheme = uri.getScheme();
			}
		}
		
		return uriScheme;
	}

	
	public static String getHost(String clickthrough) {

		String hostStr = "";
		
		if(!Util.isNull(clickthrough)) {
			Uri uri = Uri.parse(clickthrough);

			if (uri.getHost() != null) {
				hostStr = uri.getHost();
			}
		}

		return hostStr;
	}
	

	/**
	 * Unlike the other readers, this returns null rather than "" when the URI has no parameter of
	 * that name.
	 */
	public static String getQueryParameters(String clickthrough, String queryParamName) {

		String queryParamStr = "";
		
		if(!Util.isNull(clickthrough)) {
			Uri uri = Uri.parse(clickthrough);
			queryParamStr = uri.getQueryParameter(queryParamName);
		}

		return queryParamStr;
	}
}
