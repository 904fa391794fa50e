// Stand-in for the legacy AdMob SDK's banner sizes (the SDK is not served).
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
