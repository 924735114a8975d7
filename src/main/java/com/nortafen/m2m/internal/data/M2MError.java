/*
 * Carries an error code and message and renders them as JSON nested under "error", e.g. code 5
 * with message "x" gives {"error":{"error_code":5,"error_message":"x"}}.
 */
package com.nortafen.m2m.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

public class M2MError {

    public static final String errorString = "error";
    public static final String errorCodeString = "error_code";
    public static final String errorMessageString = "error_message";

    private int errorCode;
    private String errorMessage;

    public M2MError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public JSONObject toJson() {
        JSONObject resultJSON = new JSONObject();
        try {
            JSONObject errorJSON = new JSONObject();
            errorJSON.put(errorCodeString, errorCode);
            errorJSON.put(errorMessageString, errorMessage);
            resultJSON.put(errorString, errorJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJSON;
    }
}
