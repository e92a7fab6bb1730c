/*
 * VmwareCheck.create is called once and the check is reused on every scrape; when it returns
 * empty, the refresh does nothing and the server still serves the registry.
 */
package net.ixralia.metrics.registry;

import com.netflix.spectator.api.DefaultRegistry;
import com.netflix.spectator.api.Registry;

import java.util.Optional;

import net.ixralia.metrics.registry.monitor.vmware.VmwareCheck;
import net.ixralia.metrics.registry.sock.UnixSocketServer;

/**
 * A caller's part: serves a registry, with the VMware guest gauges refreshed before each scrape, on
 * the socket of the product named by the first argument, until killed.
 */
public class MetricsSocketExample {

	public static void main(String[] args) throws Exception {
		Registry registry = new DefaultRegistry();
		Optional<VmwareCheck> check = VmwareCheck.create(registry);
		String product = args.length > 0 ? args[0] : "example";
		new UnixSocketServer(registry, product, () -> check.ifPresent(c -> c.update(registry))).start();
		// Joining the current thread never returns, so main stays alive while the server runs.
		Thread.currentThread().join();
	}
}
