package com.brameno.ad.sdk.util;

/** Why there is no ad, or why it stopped; its name is the "errorCode" of an AdError. */
public enum NoAdReason {
    /**
     * The names are the reported error codes, so renaming a constant changes what listeners
     * receive.
     */
    NO_AD,
    AD_ERROR,
    AD_ALREADY_EXISTS,
    AD_SERVER_ERROR,
    NETWORK_ERROR,
    ERROR_TIMEOUT,
    INVALID_AD_RESPONSE,
    AD_PARSING_EXCEPTION_ERROR,
    AD_PARSING_SAX_EXCEPTION_ERROR,
    AD_LOADED_TIMEOUT_ERROR,
    VPAID_TEMPLATE_LOAD_ERROR,
    VPAID_TEMPLATE_TIMEOUT_ERROR
}
