/*
 * Holds one compile-time constant flag, isTencentVersion, fixed to false.
 */
package com.torsazo.talktvgame.entity;

public class AppUtilData {
    public final static boolean isTencentVersion = false;
}
