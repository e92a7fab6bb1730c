/*
 * Records one meter of each Spectator type, including awkward label characters, and compares the
 * exporter's whole snapshot text.
 */
package net.ixralia.metrics.registry.sock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.netflix.spectator.api.DefaultRegistry;
import com.netflix.spectator.api.Registry;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PrometheusExporterTest {

	@Test
	void rendersEveryMeterTypeSortedByFamily() {
		Registry reg = new DefaultRegistry();
		reg.counter("agent.requests", "http.method", "GET", "path", "a\"b\\c\nd").increment(3);
		reg.timer("agent.latency").record(2500, TimeUnit.MILLISECONDS);
		// Never set, so the expected text leaves it out entirely.
		reg.gauge(reg.createId("agent.unset"));
		reg.gauge(reg.createId("agent.queue.size")).set(4.5);
		reg.distributionSummary("agent.payload").record(7);
		reg.distributionSummary("agent.payload").record(5);

		// Families are sorted by exported name; the 2500 ms timer becomes 2.5 under _seconds, the
		// summary sum 7 + 5 gives 12 with no suffix, and the counter gains _total and underscored
		// label keys.
		assertEquals("""
				# TYPE agent_latency_seconds summary
				agent_latency_seconds_count 1
				agent_latency_seconds_sum 2.5
				# TYPE agent_payload summary
				agent_payload_count 2
				agent_payload_sum 12
				# TYPE agent_queue_size gauge
				agent_queue_size 4.5
				# TYPE agent_requests_total counter
				agent_requests_total{http_method="GET",path="a\\"b\\\\c\\nd"} 3
				""", new String(new PrometheusExporter(reg).snapshot(), StandardCharsets.UTF_8));
	}
}
