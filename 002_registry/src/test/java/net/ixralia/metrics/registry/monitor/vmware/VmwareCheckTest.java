/*
 * Drives VmwareCheck through the file named by VMGUESTLIB_STATE: each test writes key-value lines
 * there, calls create or update, and reads gauges and the stolen-time timer from its own
 * DefaultRegistry.
 */
package net.ixralia.metrics.registry.monitor.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netflix.spectator.api.DefaultRegistry;
import com.netflix.spectator.api.Registry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs against the guest SDK stand-in (stubs/guestlib), fed through the file VMGUESTLIB_STATE names. */
class VmwareCheckTest {
	/**
	 * Path.of throws when the variable is unset, so the class fails to initialise without it.
	 */
	private static final Path STATE = Path.of(System.getenv("VMGUESTLIB_STATE"));

	private final Registry reg = new DefaultRegistry();

	private static void write(String state) throws Exception {
		Files.writeString(STATE, state);
	}

	private double gauge(String name) {
		return reg.gauge(reg.createId("agent.vmware." + name)).value();
	}

	/** The host gauges hold 4100 and 8192 MB throughout. */
	private void assertSample(double stolenPercent, long stolenMsTotal, double overheadMB, double swappedMB) {
		assertEquals(stolenPercent, gauge("stolenPercent"));
		// Timer totals are in nanoseconds, hence the conversion from milliseconds.
		assertEquals(TimeUnit.MILLISECONDS.toNanos(stolenMsTotal), reg.timer("agent.vmware.stolenTime").totalTime());
		assertEquals(overheadMB, gauge("overheadMB"));
		assertEquals(swappedMB, gauge("swappedMB"));
		assertEquals(4100, gauge("hostUsedMB"));
		assertEquals(8192, gauge("hostTotalMB"));
	}

	@Test
	void followsTheGuestSamples() throws Exception {
		write("ElapsedMs 1000\nCpuStolenMs 100\nMemOverheadMB 30\nMemSwappedMB 20\nHostMemUsedMB 4000\nHostMemPhysMB 8000\n");
		// create reads this first sample, which only sets the baseline for the differences update
		// computes.
		VmwareCheck check = VmwareCheck.create(reg).orElseThrow();

		write("ElapsedMs 3000\nCpuStolenMs 150\nMemOverheadMB 31\nMemSwappedMB 21\nHostMemUsedMB 4100\nHostMemPhysMB 8192\n");
		check.update(reg);
		// Stolen 150 - 100 = 50 ms over elapsed 3000 - 1000 = 2000 ms gives 2.5 percent, and the
		// 50 ms is recorded on the timer.
		assertSample(2.5, 50, 31, 21);

		// elapsed not advanced: the percentage stays; host figures missing: the host gauges stay
		write("ElapsedMs 3000\nCpuStolenMs 170\nMemOverheadMB 32\nMemSwappedMB 22\n");
		check.update(reg);
		// Stolen time rose by 20 ms, bringing the timer total to 70 ms, while the zero elapsed
		// delta leaves the percentage at 2.5.
		assertSample(2.5, 70, 32, 22);
	}

	@Test
	void failsWithoutState() throws Exception {
		Files.deleteIfExists(STATE);
		assertTrue(VmwareCheck.create(reg).isEmpty());

		write("ElapsedMs 1000\nCpuStolenMs 0\nMemOverheadMB 0\nMemSwappedMB 0\n");
		VmwareCheck check = VmwareCheck.create(reg).orElseThrow();
		Files.delete(STATE);
		// Once created, a missing state file makes update throw IllegalStateException instead of
		// returning quietly.
		assertThrows(IllegalStateException.class, () -> check.update(reg));
	}
}
