/*
 * Holds the shared string key buddy, static but not final.
 */
package com.ZalnoRio.Socially.utils;

public class Const {

    public static String buddy = "extraData";

}
