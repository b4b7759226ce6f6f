/*
 * Looks up ORB message text by key, returning the key itself when the bundle has no entry for it.
 */
package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the ORB, from the resource bundle com.ibm.rmi.ras.ORBMessages.
 */
public class Utility {
    private static final ResourceBundle messages = ResourceBundle.getBundle("com.ibm.rmi.ras.ORBMessages");

    public static String getMessage(String key) {
        try {
            return messages.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
