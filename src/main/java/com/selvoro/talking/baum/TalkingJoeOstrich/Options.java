/*
 * Holds fixed tables for the main screen's animations and intern ads. The idle entries are indices
 * into the interval table, so the idle pick 5 (belly) runs at 150 ms per frame.
 */
package com.selvoro.talking.baum.TalkingJoeOstrich;

/**
 * Settings of the main screen Main: its animations and its intern ads.
 */
public class Options {

	// frame interval in ms of the animations 0..7 (0 talk, 1 neck, 2 knee, 3 feet, 4 record, 5 belly, 6 head, 7 listen)
	public static final int ANIMATION_INTERVAL[] = {150, 200, 150, 150, 250, 150, 150, 300};

	// animations played when idle
	public static final int ANIMATION_IDLE[] = {2, 3, 5, 6};

	// intern ads: image, title and link, parallel arrays
	public static final int AD_INTERN_POOL[] = {R.drawable.ad_intern_0, R.drawable.ad_intern_1, R.drawable.ad_intern_2};
	public static final String AD_INTERN_TITLE[] = {"Ostrich Puzzle", "Ostrich Memory", "Ostrich Paint"};
	public static final String AD_INTERN_LINK[] = {"market://details?id=com.example.ostrichpuzzle",
		"market://details?id=com.example.ostrichmemory", "market://details?id=com.example.ostrichpaint"};
}
