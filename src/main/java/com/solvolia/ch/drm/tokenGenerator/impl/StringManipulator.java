package com.solvolia.ch.drm.tokenGenerator.impl;

import java.util.Set;

/**
 * Text helpers for the generator's log lines.
 */
public class StringManipulator {

	/**
	 * Returns the set's elements one per line, or "null" for a null set.
	 */
	public static String getSetAsString(Set<String> set) {
		if (set == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder();
		for (String element : set) {
			builder.append("      ").append(element).append("\n");
		}
		return builder.toString();
	}
}
