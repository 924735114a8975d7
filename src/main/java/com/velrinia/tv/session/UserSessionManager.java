/*
 * Persists one User to the private "user" SharedPreferences file and rebuilds it from there.
 * storeUserSession writes every field and commits before returning, and getUserSession treats the
 * presence of the login key as the sign of a session. clearAll removes every key, after which
 * getUserSession returns null.
 */
package com.velrinia.tv.session;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSessionManager {

    private static final String SHARED_PREF_NAME = "user";

    public Context context;
    SharedPreferences sharePre;
    SharedPreferences.Editor editor;
    /**
     * Same value as Context.MODE_PRIVATE: the file is readable only by this app.
     */
    private static final int PRIVATE_MODE = 0;


    public UserSessionManager(Context context) {
        this.context = context;
        sharePre = context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        editor = sharePre.edit();

    }

    /**
     * Leaves context and preferences null, so the session methods cannot be used on an instance
     * made this way.
     */
    public UserSessionManager() {
    }

    // Storing user Data
    public void storeUserSession(User user) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(User.TAG_EMAIL, user.getEmail());
        editor.putInt(User.TAG_USER_ID, user.getUserId());
        editor.putString(User.TAG_NAME, user.getName());
        editor.putString(User.TAG_FB_ID, user.getFbId());
        editor.putString(User.TAG_GPLUS_ID, user.getGplus_id());
        editor.putString(User.TAG_FCM, user.getFcm());
        editor.putString(User.TAG_DEVICE_ID, user.getDeviceId());
        editor.putInt(User.TAG_SUBSCRIBER, user.getSubscriber());
        editor.putInt(User.TAG_PLAN, user.getPlan());
        editor.putInt(User.TAG_LOGIN, user.getLogin());
        // Stored as a boolean though User holds it as an int; getUserSession reads it back with
        // getBoolean to match.
        editor.putBoolean(User.TAG_PREMIUM, user.isPremium());

        // commit writes synchronously, so a getUserSession call right after sees these values.
        editor.commit();
    }

    public void clearAll() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    public User getUserSession() {

        // Every storeUserSession call writes the login key, so it marks whether a session was
        // stored since the last clearAll. Missing keys fall back to null strings and zero ints.
        if (sharePre.contains(User.TAG_LOGIN)) {

            User user = new User();
            user.setEmail(sharePre.getString(User.TAG_EMAIL, null));
            user.setUserId(sharePre.getInt(User.TAG_USER_ID, 0));
            user.setName(sharePre.getString(User.TAG_NAME, null));
            user.setFbId(sharePre.getString(User.TAG_FB_ID, null));
            user.setGplus_id(sharePre.getString(User.TAG_GPLUS_ID, null));
            user.setFcm(sharePre.getString(User.TAG_FCM, null));
            user.setDeviceId(sharePre.getString(User.TAG_DEVICE_ID, null));
            user.setSubscriber(sharePre.getInt(User.TAG_SUBSCRIBER, 0));
            user.setPlan(sharePre.getInt(User.TAG_PLAN, 0));
            user.setLogin(sharePre.getInt(User.TAG_LOGIN, 0));
            user.setPremium(sharePre.getBoolean(User.TAG_PREMIUM, false));

            return user;
        }
        return null;
    }
}
