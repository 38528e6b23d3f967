/*
 * Groups animation ids into arrays and answers membership with a linear scan over these small
 * arrays.
 */
package com.selvoro.talking;

/**
 * The animation ids of the main screen and their groups: 1 music, 2 3 4 random idle, 5 head,
 * 6 belly, 10 feet, 7 wait, 8 listen, 9 talk, 20 to 26 piano keys, 27 piano wait.
 */
public class Animations {

	public static final int[] ANIMATION_RANDOM = new int[] { 2, 3, 4 };
	/**
	 * 27, the piano wait, counts as a wait animation as well.
	 */
	public static final int[] ANIMATION_WAIT = new int[] { 7, 27 };
	public static final int[] ANIMATION_LISTEN = new int[] { 8 };
	public static final int[] ANIMATION_TALK = new int[] { 9 };
	/**
	 * Must stay consecutive and in order, because Piano derives a key's id as the first entry plus
	 * the key index.
	 */
	public static final int[] ANIMATION_PIANO = new int[] { 20, 21, 22, 23, 24, 25, 26 };

	public static boolean isWaitAnimation(int id) {
		return contains(ANIMATION_WAIT, id);
	}

	public static boolean isListenAnimation(int id) {
		return contains(ANIMATION_LISTEN, id);
	}

	public static boolean isTalkAnimation(int id) {
		return contains(ANIMATION_TALK, id);
	}

	public static boolean isPianoAnimation(int id) {
		return contains(ANIMATION_PIANO, id);
	}

	/**
	 * Package-private, so Vibration can test ANIMATION_RANDOM, which has no isX method of its own.
	 */
	static boolean contains(int[] group, int id) {
		for (int member : group) {
			if (member == id) {
				return true;
			}
		}
		return false;
	}
}
