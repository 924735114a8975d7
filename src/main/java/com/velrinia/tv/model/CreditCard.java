/*
 * Holds card details as public strings, checks that the required ones are present and serializes
 * them to JSON text. validate returns a message for the first problem it finds, or an empty string
 * when all required fields are filled. toJSON does no checking of its own.
 */
package com.velrinia.tv.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard {

    public String name;
    public String address;
    public String city;
    public String postal;
    public String cardnumber;
    public String expmonth;
    public String expyear;
    public String ccs;

    /**
     * Checks in a fixed order: name, number, security code, postal code, then both expiry parts.
     * It tests only for null or empty, not for content. Address and city are never required.
     */
    public String validate(){
        if(name == null  || name.length() == 0){
            return "Invalid Name for Card";
        }else if(cardnumber == null || cardnumber.length() == 0){
            return "Invalid Card Number";
        }else if(ccs == null || ccs.length() == 0){
            return "Invalid Security Code";
        }else if(postal == null || postal.length() == 0){
            return "Invalid Billing Postal Code";
        }else if(expmonth == null || expmonth.length() == 0 || expyear == null || expyear.length() == 0){
            return "Invalid Date";
        }else
            return "";
    }

    /**
     * Writes the name, postal code, number, expiry and security code; address and city are left
     * out. On a JSONException it logs the error and returns an empty string.
     */
    public String toJSON(){
        JSONObject json = new JSONObject();

        try {
            json.put("name", name);
            json.put("postal", postal);
            json.put("cardnumber", cardnumber);
            json.put("expmonth", expmonth);
            json.put("cardnumber", cardnumber);
            json.put("expyear", expyear);
            json.put("ccs", ccs);

            return json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
