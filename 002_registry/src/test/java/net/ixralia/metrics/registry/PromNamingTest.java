/*
 * Checks each PromNaming mapping, including the cases where a suffix is already present and where
 * a leading digit needs a prefix.
 */
package net.ixralia.metrics.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PromNamingTest {

	@Test
	void mapsNamesAndLabelsToTheTextFormat() {
		assertEquals("jvm_gc:pause_ms", PromNaming.sanitize("jvm.gc:pause-ms"));
		assertEquals("_5xx_errors", PromNaming.sanitize("5xx.errors"));
		assertEquals("req_total", PromNaming.counterFamily("req"));
		// The dot becomes an underscore first, so the name already ends in _total and gets no
		// second suffix.
		assertEquals("req_total", PromNaming.counterFamily("req.total"));
		assertEquals("call_seconds", PromNaming.timerFamily("call"));
		assertEquals("call_seconds", PromNaming.timerFamily("call_seconds"));
		assertEquals("a_b_c", PromNaming.sanitizeLabelKey("a.b:c"));
		assertEquals("_1st", PromNaming.sanitizeLabelKey("1st"));
		// The input holds a backslash, two quotes and a line feed; the expected text escapes each
		// once, the line feed as backslash-n.
		assertEquals("C:\\\\tmp \\\"x\\\"\\n", PromNaming.escapeLabelValue("C:\\tmp \"x\"\n"));
	}
}
