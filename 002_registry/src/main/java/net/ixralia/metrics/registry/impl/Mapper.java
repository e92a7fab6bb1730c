package net.ixralia.metrics.registry.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;

public class Mapper {

	/**
	 * One mapper built at class load and shared by every caller.
	 */
	private static final ObjectMapper INST = createMapper();

	private static ObjectMapper createMapper() {
		ObjectMapper ret = new ObjectMapper();
		// generated accessors are not loaded through the value class's class loader
		ret.registerModule(new AfterburnerModule().setUseValueClassLoader(false));
		return ret;
	}

	private Mapper() {

	}

	/**
	 * Reconfiguring the returned mapper changes it for all callers.
	 */
	public static ObjectMapper get() {
		return INST;
	}
}
