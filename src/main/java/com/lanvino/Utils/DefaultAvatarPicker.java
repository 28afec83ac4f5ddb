/*
 * Picks one of three bundled avatar file names using a time-seeded random number.
 */
package com.lanvino.Utils;

import java.util.Random;

public class DefaultAvatarPicker {

	public final static String[] avatarFileNames = {
		"default_bear.png",
		"default_ferret.png",
		"default_rabbit.png",
	};
	
	public static String randomAvatarName() {
		Random random = new Random(System.currentTimeMillis());
		// nextInt(100) % 3 gives 0 to 2; index 0 has 34 chances in 100, indexes 1 and 2 have 33
		// each.
		int index = (random.nextInt(100) % avatarFileNames.length);
		return avatarFileNames[index];
	}
	
}
