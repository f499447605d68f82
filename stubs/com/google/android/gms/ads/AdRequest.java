// Stand-in for Google Mobile Ads' AdRequest (play-services-ads is not served here). No network,
// no real ads.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * An ad request; it only carries the test device ids.
 */
public final class AdRequest {
	/** The id that marks the emulator as a test device. */
	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	final Set<String> testDevices;

	AdRequest(Set<String> testDevices) {
		this.testDevices = testDevices;
	}

	/** Builds an AdRequest. */
	public static final class Builder {
		private final Set<String> testDevices = new HashSet<String>();

		public Builder() {
		}

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new HashSet<String>(testDevices));
		}
	}
}
