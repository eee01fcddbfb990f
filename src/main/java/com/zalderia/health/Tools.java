/*
 * Declares two static int-to-int functions whose bodies live in native code.
 */
package com.zalderia.health;

public class Tools {
    public static native int makeValue(int sample);

    public static native int initHeart(int rate);
}
