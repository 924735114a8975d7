/*
 * Holds app-wide constants and reads the API base URLs from string resources through a Context.
 */
package com.velrinia.tv.utils;

import android.content.Context;

import com.velrinia.tv.R;

public class AppConstants {

    public static String AD_TEST_DEVICE = "091B49807BAE740AAA4410E4C4892AB7";
    public static String AD_TEST_DEVICE_DFP = "091B49807BAE740AAA4410E4C4892AB7";

    public static String KEY = "YOUR_API_KEY";

    public static String FB_SECRET = "YOUR_FB_SECRET";
    /**
     * When true, CommonApiHelper logs raw and parsed JSON responses.
     */
    public static Boolean DEBUG = true;

    /**
     * Base URL for every Retrofit client built in CommonApiHelper.
     */
    public static String getApiDomain(Context context) {
        return context.getString(R.string.api);
    }

    public static String getApiDomainSSL(Context context) {
        return context.getString(R.string.api_ssl);
    }

    public static String getApiDomainNews(Context context) {
        return context.getString(R.string.api_news);
    }

}
