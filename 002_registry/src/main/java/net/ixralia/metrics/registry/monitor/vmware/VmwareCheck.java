package net.ixralia.metrics.registry.monitor.vmware;

import com.netflix.spectator.api.Gauge;
import com.netflix.spectator.api.Registry;
import com.netflix.spectator.api.Timer;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers VMware guest-lib gauges (steal time percentage, host memory usage,
 * ...). Instantiation fails-over silently (see
 * {@link VmwareGuestLib#tryOpen()}); callers should only refresh gauges via
 * {@link #update(Registry)}.
 */
public class VmwareCheck {
	private static final Logger logger = LoggerFactory.getLogger(VmwareCheck.class);

	private final VmwareGuestLib lib;
	private final Timer stolenTime;
	private final Gauge stolenPercent;
	private final Gauge swappedMB;
	private final Gauge overheadMB;
	private final Gauge hostTotalMB;
	private final Gauge hostUsedMB;

	private long lastCheck;
	private long prevStolen;

	private VmwareCheck(VmwareGuestLib lib, Registry reg) {
		this.lib = lib;
		this.stolenTime = reg.timer(reg.createId("agent.vmware.stolenTime"));
		this.stolenPercent = reg.gauge(reg.createId("agent.vmware.stolenPercent"));
		this.swappedMB = reg.gauge(reg.createId("agent.vmware.swappedMB"));
		this.overheadMB = reg.gauge(reg.createId("agent.vmware.overheadMB"));
		this.hostTotalMB = reg.gauge(reg.createId("agent.vmware.hostTotalMB"));
		this.hostUsedMB = reg.gauge(reg.createId("agent.vmware.hostUsedMB"));

		// Baselines taken at construction, so the first update() reports the delta since the check
		// was created.
		this.lastCheck = lib.elapsedMs();
		this.prevStolen = lib.cpuStolenMs();
	}

	/** Returns a check instance, or empty if the guest lib is unavailable. */
	public static Optional<VmwareCheck> create(Registry reg) {
		return VmwareGuestLib.tryOpen().map(lib -> {
			logger.info("VMware guest SDK available, enabling vmware metrics");
			return new VmwareCheck(lib, reg);
		});
	}

	/** Pulls new sample and updates all gauges. */
	public void update(Registry reg) {
		// Refresh the sample first; the reads below return values from the latest UpdateInfo.
		lib.updateInfo();
		long now = lib.elapsedMs();
		long deltaElapsed = now - lastCheck;
		lastCheck = now;
		long stolen = lib.cpuStolenMs();
		long deltaStolen = stolen - prevStolen;
		prevStolen = stolen;

		// When elapsed time has not advanced, the gauge keeps its previous value instead of
		// dividing by zero. Example: 50 ms stolen over 1000 ms elapsed sets 5.0.
		if (deltaElapsed > 0) {
			stolenPercent.set(deltaStolen * 100.0 / deltaElapsed);
		}
		stolenTime.record(deltaStolen, TimeUnit.MILLISECONDS);

		swappedMB.set(lib.memSwappedMB());
		overheadMB.set(lib.memOverheadMB());
		
		// Host memory reads can throw separately from the guest reads above; both are read before
		// either gauge is set, so on failure both host gauges keep their previous values.
		try {
			int total = lib.hostMemTotalMB();
			int used = lib.hostMemUsedMB();
			hostTotalMB.set(total);
			hostUsedMB.set(used);
		} catch (Exception e) {
			logger.debug("host memory not read: {}", e.getMessage());
		}
	}
}
