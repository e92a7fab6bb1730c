/*
 * Makes a byte-array queue of capacity 1024, hands it to IxraliaAgent.setupMessageQueue and prints
 * a line only if that call returned without throwing.
 */
package net.ixralia.metrics.agent.api;

import java.util.concurrent.ArrayBlockingQueue;

/** A caller's part: hands the agent a message queue. Without the agent attached, the call throws. */
public class MessageQueueExample {

	public static void main(String[] args) {
		ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1024);
		IxraliaAgent.setupMessageQueue(queue);
		System.out.println("message queue handed to the agent");
	}
}
