package net.ixralia.metrics.agent.standin;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeModel;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Stand-in for the metrics agent, a separate -javaagent program that this project does not hold.
 * It rewrites IxraliaAgent as it loads, so that setupMessageQueue hands the queue to
 * {@link #receive}, which keeps it.
 */
public final class StandInAgent {
	private static final String TARGET = "net/ixralia/metrics/agent/api/IxraliaAgent";

	private static volatile ArrayBlockingQueue<byte[]> queue;

	private StandInAgent() {
	}

	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
					ProtectionDomain domain, byte[] bytes) {
				return TARGET.equals(className) ? handOver(bytes) : null;
			}
		});
	}

	/** setupMessageQueue's body becomes StandInAgent.receive(queueRef). */
	private static byte[] handOver(byte[] bytes) {
		ClassFile cf = ClassFile.of();
		MethodTypeDesc receive = MethodTypeDesc.of(ConstantDescs.CD_void, ClassDesc.of(ArrayBlockingQueue.class.getName()));
		return cf.transformClass(cf.parse(bytes), ClassTransform.transformingMethods(
				m -> m.methodName().equalsString("setupMessageQueue"), (mb, me) -> {
					if (me instanceof CodeModel) {
						mb.withCode(cb -> cb.aload(0)
								.invokestatic(ClassDesc.of(StandInAgent.class.getName()), "receive", receive).return_());
					} else {
						mb.with(me);
					}
				}));
	}

	public static void receive(ArrayBlockingQueue<byte[]> queueRef) {
		queue = queueRef;
	}

	/** The queue handed over last, or null. */
	public static ArrayBlockingQueue<byte[]> queue() {
		return queue;
	}
}
