/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: an ad request that
 * asks for nothing.
 */
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public void addTestDevice(String testDevice) {
	}
}
