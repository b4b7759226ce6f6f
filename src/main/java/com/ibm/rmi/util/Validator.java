/*
 * Checks lengths against fixed caps: 256 characters for property keys, 8192 for values and 2048
 * for URLs.
 */
package com.ibm.rmi.util;

/**
 * Length limits on property keys, property values and URLs.
 */
public class Validator {
    private static final int MAX_KEY_LENGTH = 256;
    private static final int MAX_VALUE_LENGTH = 8192;
    private static final int MAX_URL_LENGTH = 2048;

    /**
     * Null is invalid; a length equal to the cap passes, so 256 characters is valid and 257 is
     * not.
     */
    public static boolean isValidPropertyKeyLength(String key) {
        return key != null && key.length() <= MAX_KEY_LENGTH;
    }

    public static boolean isValidPropertyValueLength(String value) {
        return value != null && value.length() <= MAX_VALUE_LENGTH;
    }

    public static boolean isValidURLLength(String url) {
        return url != null && url.length() <= MAX_URL_LENGTH;
    }
}
