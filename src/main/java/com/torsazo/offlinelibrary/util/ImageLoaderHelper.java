/*
 * Makes the app's shared image loader helper available under this package.
 */
package com.torsazo.offlinelibrary.util;

public class ImageLoaderHelper extends
		com.torsazo.talktvgame.utils.ImageLoaderHelper {
}
