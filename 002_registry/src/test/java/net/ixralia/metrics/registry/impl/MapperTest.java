/*
 * Writes a bean with the shared mapper from Mapper.get() and reads it back, checking both a public
 * field and a getter/setter property.
 */
package net.ixralia.metrics.registry.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MapperTest {

	/**
	 * Static, with the implicit no-argument constructor, so the mapper can create it when reading.
	 */
	public static class Sample {
		public String name;
		private int count;

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	@Test
	void writesAndReadsBackThroughTheSharedMapper() throws Exception {
		Sample in = new Sample();
		in.name = "disk";
		in.setCount(3);
		String json = Mapper.get().writeValueAsString(in);
		assertEquals("{\"name\":\"disk\",\"count\":3}", json);
		Sample out = Mapper.get().readValue(json, Sample.class);
		assertEquals("disk", out.name);
		assertEquals(3, out.getCount());
	}
}
