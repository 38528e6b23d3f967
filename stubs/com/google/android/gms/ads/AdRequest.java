// Stand-in for the Google Mobile Ads SDK's AdRequest: the builder calls the app makes; no ad server reads them here.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

	public static final class Builder {

		/**
		 * Drops the extras, which the SDK's builder keeps.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public Builder tagForChildDirectedTreatment(boolean childDirected) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
