package net.ixralia.metrics.agent.api;

import java.util.concurrent.ArrayBlockingQueue;

public class IxraliaAgent {

	/**
	 * Private so no instance can exist; only the static method is used.
	 */
	private IxraliaAgent() {
	}

	// The agent replaces this body at runtime; calling it unreplaced fails.
	public static void setupMessageQueue(ArrayBlockingQueue<byte[]> queueRef) {
		throw new RuntimeException("Method should be replaced by agent");
	}

}
