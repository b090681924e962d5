// Stand-in for the ad service's banner sizes: only the one size the app asks for.
package com.google.ads;

/**
 * This BANNER has no width or height, while the library's is 320 by 50.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
