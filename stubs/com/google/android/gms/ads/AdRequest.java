/*
 * Stand-in for the mobile ads SDK's ad request (an ad service is not rebuilt here): a request
 * that the placeholder AdView takes and ignores.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
