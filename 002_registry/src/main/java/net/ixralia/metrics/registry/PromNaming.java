/*
 * Every name goes through one regex replacement and a leading-digit check; the two family helpers
 * sanitize first and then add their unit suffix only when the name lacks it.
 */
package net.ixralia.metrics.registry;

import java.util.regex.Pattern;

/**
 * Maps Spectator names, tag keys and tag values to what the Prometheus text format allows.
 */
public final class PromNaming {
	private static final Pattern INVALID_NAME = Pattern.compile("[^a-zA-Z0-9_:]");
	private static final Pattern INVALID_LABEL_KEY = Pattern.compile("[^a-zA-Z0-9_]");

	private PromNaming() {
	}

	/** A metric name: characters outside [a-zA-Z0-9_:] become '_', a leading digit gets a '_' before it. */
	public static String sanitize(String name) {
		return replaceInvalid(name, INVALID_NAME);
	}

	/**
	 * Counters get _total unless it is already there, so "req" and "req.total" both map to
	 * "req_total".
	 */
	public static String counterFamily(String name) {
		return withSuffix(sanitize(name), "_total");
	}

	/** Timer sums are written in seconds. */
	public static String timerFamily(String name) {
		return withSuffix(sanitize(name), "_seconds");
	}

	/** A label name: characters outside [a-zA-Z0-9_] become '_', a leading digit gets a '_' before it. */
	public static String sanitizeLabelKey(String key) {
		return replaceInvalid(key, INVALID_LABEL_KEY);
	}

	/** Backslash, double quote and line feed escaped as the text format requires. */
	public static String escapeLabelValue(String value) {
		// Backslashes are doubled first; doing it later would also double the backslashes just
		// added before quotes and the n.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static String replaceInvalid(String s, Pattern invalid) {
		String ret = invalid.matcher(s).replaceAll("_");
		// An empty result stays empty; "5xx.errors" becomes "5xx_errors" and then "_5xx_errors".
		return !ret.isEmpty() && Character.isDigit(ret.charAt(0)) ? "_" + ret : ret;
	}

	private static String withSuffix(String name, String suffix) {
		return name.endsWith(suffix) ? name : name + suffix;
	}
}
