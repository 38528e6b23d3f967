/*
 * Fixed identifier strings read by the ad code. The comma framing lets a search for ",name," match
 * whole names only.
 */
package com.selvoro.settings;

/**
 * Ad network ids of this app.
 */
public class AdCode {

	public static final String ADMOB_INTERSTITIAL = "ca-mb-app-pub-0000000000000000/0000000004";
	public static final String ADX_INTERSTITIAL = "ca-mb-app-pub-0000000000000000/0000000003";

	/**
	 * Video-ad providers never to start: full class names, each framed by commas
	 * (",a.B,c.D,"). Empty here.
	 */
	public static final String VIDEOAD_PROVIDER_BLACKLIST = ",";

	public static final String VUNGLE = "com.selvoro.talking.baum.TalkingJoeOstrich";
}
