package net.ixralia.metrics.registry.sock;

import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ixralia.metrics.registry.PromNaming;

/**
 * Renders a Spectator {@link Registry} snapshot in the Prometheus text
 * exposition format (version 0.0.4). Metric names are mapped through
 * {@link PromNaming}.
 * <p>
 * Mapping rules:
 * <ul>
 * <li>Counter -> TYPE counter.</li>
 * <li>Timer -> TYPE summary: _count and _sum (sum expressed in seconds, per
 * Prometheus conventions).</li>
 * <li>Gauge -> TYPE gauge (NaN/Inf skipped).</li>
 * <li>DistributionSummary -> TYPE summary: _count and _sum.</li>
 * </ul>
 */
public final class PrometheusExporter {

	private static final double NANOS_PER_SECOND = 1_000_000_000.0d;

	private final Registry reg;

	public PrometheusExporter(Registry reg) {
		this.reg = reg;
	}

	/**
	 * Produces an exposition snapshot. Families are sorted by metric name for
	 * stable output. Everything is emitted, even values of zero.
	 */
	public byte[] snapshot() {
		// family name -> its type + sample lines, kept sorted and grouped.
		Map<String, Family> families = new TreeMap<>();

		reg.counters().forEach(c -> {
			String fam = PromNaming.counterFamily(c.id().name());
			family(families, fam, "counter").samples.add(sample(fam, labels(c.id()), c.actualCount()));
		});

		reg.timers().forEach(t -> {
			String fam = PromNaming.timerFamily(t.id().name());
			String lbl = labels(t.id());
			Family f = family(families, fam, "summary");
			f.samples.add(sample(fam + "_count", lbl, t.count()));
			// totalTime is in nanoseconds. Example: 2,500,000,000 ns is emitted as 2.5.
			f.samples.add(sample(fam + "_sum", lbl, t.totalTime() / NANOS_PER_SECOND));
		});

		reg.gauges().forEach(g -> {
			double v = g.value();
			// NaN or infinite gauges emit nothing; if every gauge of a family is skipped, no TYPE
			// line appears for it.
			if (!Double.isFinite(v)) {
				return;
			}
			String fam = PromNaming.sanitize(g.id().name());
			family(families, fam, "gauge").samples.add(sample(fam, labels(g.id()), v));
		});

		reg.distributionSummaries().forEach(d -> {
			String fam = PromNaming.sanitize(d.id().name());
			String lbl = labels(d.id());
			Family f = family(families, fam, "summary");
			f.samples.add(sample(fam + "_count", lbl, d.count()));
			// totalAmount is emitted in the recorder's own unit, with no conversion.
			f.samples.add(sample(fam + "_sum", lbl, d.totalAmount()));
		});

		StringBuilder sb = new StringBuilder(8192);
		families.forEach((name, family) -> {
			// One TYPE line per family, followed by all its samples in insertion order.
			sb.append("# TYPE ").append(name).append(' ').append(family.type).append('\n');
			family.samples.forEach(line -> sb.append(line).append('\n'));
		});
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Metric family: its type and the rendered sample lines. */
	private static final class Family {
		private final String type;
		private final List<String> samples = new ArrayList<>();

		private Family(String type) {
			this.type = type;
		}
	}

	private static Family family(Map<String, Family> families, String fam, String type) {
		return families.computeIfAbsent(fam, k -> new Family(type));
	}

	private static String sample(String name, String labels, double value) {
		return name + labels + ' ' + formatValue(value);
	}

	/** Renders {@code {tag="val",...}} in the id's tag order. */
	private static String labels(Id id) {
		StringBuilder sb = new StringBuilder();
		id.tags().forEach(t -> {
			// The first tag opens the brace and later tags are comma-separated. With no tags the
			// line is just "name value".
			sb.append(sb.isEmpty() ? '{' : ',');
			sb.append(PromNaming.sanitizeLabelKey(t.key())).append("=\"").append(PromNaming.escapeLabelValue(t.value()))
					.append('"');
		});
		if (sb.isEmpty()) {
			return "";
		}
		return sb.append('}').toString();
	}

	/**
	 * Integral values rendered without a decimal part, the rest with a dot.
	 */
	private static String formatValue(double v) {
		// Integral values below 1e15 are printed as longs; the cast is exact in that range.
		// Examples: 3.0 gives "3", 2.5 gives "2.5", 1e16 gives "1.0E16".
		if (v == Math.rint(v) && Math.abs(v) < 1e15d) {
			return Long.toString((long) v);
		}
		return Double.toString(v);
	}
}
