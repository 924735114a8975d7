/*
 * Holds one signed-in user's profile and subscription flags, and carries them between Android
 * components as a Parcelable. The TAG_ constants name the SharedPreferences keys that
 * UserSessionManager writes and reads for each field, so the two classes share one key set. The
 * parcel writer and the Parcel constructor must walk the fields in the same order, because a
 * Parcel keeps no names and a shifted read would put values into the wrong fields.
 */
package com.velrinia.tv.session;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    /**
     * Keys read and written by UserSessionManager; changing a value makes getUserSession miss data
     * stored under the old key, and TAG_LOGIN also decides whether a stored session exists at all.
     */
    public static final String TAG_EMAIL = "email";
    public static final String TAG_USER_ID = "user_id";
    public static final String TAG_NAME = "name";
    public static final String TAG_FB_ID = "fb_id";
    public static final String TAG_GPLUS_ID = "gplus_id";
    public static final String TAG_FCM = "fcm";
    public static final String TAG_DEVICE_ID = "device_id";
    public static final String TAG_SUBSCRIBER = "subscriber";
    public static final String TAG_PLAN = "plan";
    public static final String TAG_PREMIUM = "premium";
    public static final String TAG_LOGIN = "login";

    private String email;
    private int user_id;
    private String name;
    private String fb_id;
    private String gplus_id;
    private String fcm;
    private String device_id;
    private int subscriber;
    private int plan;
    /**
     * Kept as an int, 1 for premium and 0 otherwise, while the session store saves it as a boolean
     * under TAG_PREMIUM.
     */
    private int isPremium;
    private int login;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFbId() {
        return fb_id;
    }

    public void setFbId(String fb_id) {
        this.fb_id = fb_id;
    }

    public String getGplus_id() {
        return gplus_id;
    }

    public void setGplus_id(String gplus_id) {
        this.gplus_id = gplus_id;
    }

    public String getFcm() {
        return fcm;
    }

    public void setFcm(String fcm) {
        this.fcm = fcm;
    }

    public int getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(int subscriber) {
        this.subscriber = subscriber;
    }

    public int getPlan() {
        return plan;
    }

    public void setPlan(int plan) {
        this.plan = plan;
    }

    /**
     * Only the exact value 1 counts as premium; a value such as 2 read from a parcel returns
     * false.
     */
    public boolean isPremium() {
        return isPremium == 1;
    }

    /**
     * Normalises the flag to 1 or 0 so isPremium() sees it.
     */
    public void setPremium(boolean premium) {
        if (premium) {
            this.isPremium = 1;
        } else {
            this.isPremium = 0;
        }
    }

    public int getLogin() {
        return login;
    }

    public void setLogin(int login) {
        this.login = login;
    }

    public void setDeviceId(String deviceId) {
        this.device_id = deviceId;
    }

    public String getDeviceId() {
        return device_id;
    }

    /**
     * Android uses this creator to rebuild User objects and arrays from a Parcel, through the
     * Parcel constructor below.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };


    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is email, user_id, name, fb_id, gplus_id, fcm, device_id, subscriber, plan,
        // login, isPremium; the constructor below reads in exactly this order, so a field added or
        // moved must change both.
        dest.writeString(this.email);
        dest.writeInt(this.user_id);
        dest.writeString(this.name);
        dest.writeString(this.fb_id);
        dest.writeString(this.gplus_id);
        dest.writeString(this.fcm);
        dest.writeString(this.device_id);
        dest.writeInt(this.subscriber);
        dest.writeInt(this.plan);
        dest.writeInt(this.login);
        dest.writeInt(this.isPremium);
    }

    /**
     * Reads in the order writeToParcel wrote; login comes before isPremium in both.
     */
    public User(Parcel source) {

        this.email = source.readString();
        this.user_id = source.readInt();
        this.name = source.readString();
        this.fb_id = source.readString();
        this.gplus_id = source.readString();
        this.fcm = source.readString();
        this.device_id = source.readString();
        this.subscriber = source.readInt();
        this.plan = source.readInt();
        this.login = source.readInt();
        this.isPremium = source.readInt();
    }

    /**
     * Empty user with null strings and zero ints, filled through setters by UserSessionManager and
     * CommonApiHelper.
     */
    public User() {

    }
}
