/*
 * Checks that IxraliaAgent.setupMessageQueue passes the very queue object it is given on to the
 * attached agent, comparing by identity with what StandInAgent.queue() returns.
 */
package net.ixralia.metrics.agent.api;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.Test;

import net.ixralia.metrics.agent.standin.StandInAgent;

/** Runs with the stand-in agent (stubs/agent) attached. */
class IxraliaAgentTest {

	@Test
	void handsTheQueueToTheAgent() {
		ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(8);
		IxraliaAgent.setupMessageQueue(queue);
		assertSame(queue, StandInAgent.queue());
	}
}
