// Stand-in for the Google Mobile Ads SDK's AdRequest: only holds the network extras and the child-directed flag.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

	private final Bundle extras;
	private final boolean childDirected;

	private AdRequest(Builder builder) {
		extras = builder.extras;
		childDirected = builder.childDirected;
	}

	public static final class Builder {

		private Bundle extras;
		private boolean childDirected;

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			this.extras = extras;
			return this;
		}

		public Builder tagForChildDirectedTreatment(boolean childDirected) {
			this.childDirected = childDirected;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
