/*
 * Defines play-type codes; CACHED is the code with value 1.
 */
package com.torsazo.offlinecachelibrary.entity;

public class PlayType {
	public static final int CACHED = 1;
}
