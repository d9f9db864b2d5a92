/*
 * Maps null to an empty string and passes any other object through unchanged.
 */
package com.elrivel.oliveroute.utils;

public class ServiceUtility {

    public static Object chkNull(Object pData) {
        return (pData == null) ? "" : pData;
    }
}
