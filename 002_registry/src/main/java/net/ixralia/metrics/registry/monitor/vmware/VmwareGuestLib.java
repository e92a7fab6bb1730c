/*
 * Binds the VMGuestLib C functions from the first libguestlib.so.0 found on disk through the
 * Panama foreign function API and exposes them as Java getters. tryOpen resolves every symbol into
 * a Bindings holder, has the native open call write a guest handle into a pointer slot, and checks
 * that handle with one UpdateInfo call; any failure yields an empty Optional. Each getter passes
 * the stored handle plus a temporary out-parameter to a native function, turns a nonzero return
 * code into an IllegalStateException, and returns the value written. close releases the native
 * handle, then the shared arena that keeps the library loaded.
 */
package net.ixralia.metrics.registry.monitor.vmware;

import java.io.File;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin Panama FFM wrapper around VMware's guest SDK
 * ({@code libguestlib.so.0}). Used to read steal time, guest/host memory usage
 * and other VMGuestLib info. The wrapper is unavailable when the library is
 * not found in one of the known locations or cannot be opened.
 */
public final class VmwareGuestLib implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(VmwareGuestLib.class);

	/**
	 * findLibrary searches these in array order, and the first path that exists is used.
	 */
	private static final String[] LIB_LOCATIONS = { "/usr/lib64/libguestlib.so.0",
			"/usr/lib/x86_64-linux-gnu/libguestlib.so.0", "/usr/lib/libguestlib.so.0" };

	/**
	 * Owns the library lookup and the out-pointer allocated in tryOpen; closing it unloads the
	 * library, so it must stay open as long as any downcall may run.
	 */
	private final Arena arena;
	/**
	 * Handle read out of the slot that VMGuestLib_OpenHandle fills; it is the first argument of
	 * every other downcall.
	 */
	private final MemorySegment handle;

	private final MethodHandle closeHandle;
	private final MethodHandle updateInfo;
	private final MethodHandle getElapsedMs;
	private final MethodHandle getCpuStolenMs;
	private final MethodHandle getMemOverheadMB;
	private final MethodHandle getMemSwappedMB;
	private final MethodHandle getHostMemUsedMB;
	private final MethodHandle getHostMemPhysMB;

	private VmwareGuestLib(Arena arena, MemorySegment handle, Bindings b) {
		this.arena = arena;
		this.handle = handle;
		this.closeHandle = b.closeHandle;
		this.updateInfo = b.updateInfo;
		this.getElapsedMs = b.getElapsedMs;
		this.getCpuStolenMs = b.getCpuStolenMs;
		this.getMemOverheadMB = b.getMemOverheadMB;
		this.getMemSwappedMB = b.getMemSwappedMB;
		this.getHostMemUsedMB = b.getHostMemUsedMB;
		this.getHostMemPhysMB = b.getHostMemPhysMB;
	}

	/** Try to open the guest lib. Empty when not on a supported VMware guest. */
	public static Optional<VmwareGuestLib> tryOpen() {
		// Null means no candidate file exists, and is treated as not running on a VMware guest; no
		// arena is created in that case.
		String libPath = findLibrary();
		if (libPath == null) {
			return Optional.empty();
		}

		// Shared rather than confined, so the library and handle can be used and closed from
		// threads other than the one calling tryOpen.
		Arena arena = Arena.ofShared();
		// Stays null until the handle is open, which tells the catch block whether close() or only
		// arena.close() is needed.
		VmwareGuestLib result = null;
		try {
			SymbolLookup lookup = SymbolLookup.libraryLookup(libPath, arena);
			Bindings bindings = new Bindings(lookup);

			MemorySegment outHandle = arena.allocate(ValueLayout.ADDRESS);
			// invokeExact needs the exact (int) cast and a MemorySegment argument matching the
			// descriptor, or it throws WrongMethodTypeException.
			int rc = (int) bindings.openHandle.invokeExact(outHandle);
			checkRc(rc, "open handle");
			MemorySegment libHandle = outHandle.get(ValueLayout.ADDRESS, 0);

			result = new VmwareGuestLib(arena, libHandle, bindings);
			// The first refresh also tests the handle: a nonzero code here closes the just-opened
			// handle and returns empty.
			result.updateInfo();
			return Optional.of(result);
		} catch (Throwable t) {
			logger.warn("VMware guest lib not usable: {}", t.getMessage());
			// Once the handle is open, close() releases it together with the arena.
			if (result != null) {
				result.close();
			} else {
				arena.close();
			}
			return Optional.empty();
		}
	}

	private static String findLibrary() {
		for (String path : LIB_LOCATIONS) {
			// Checks only that the file exists; a file that exists but cannot be loaded fails in
			// tryOpen rather than falling through to the next path.
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	public void updateInfo() {
		int rc = invokeIntHandle(updateInfo);
		checkRc(rc, "update info");
	}

	public long elapsedMs() {
		return readLong(getElapsedMs, "elapsed ms");
	}

	public long cpuStolenMs() {
		return readLong(getCpuStolenMs, "stolen time");
	}

	public int memOverheadMB() {
		return readInt(getMemOverheadMB, "overhead mem");
	}

	public int memSwappedMB() {
		return readInt(getMemSwappedMB, "swapped mem");
	}

	public int hostMemUsedMB() {
		return readInt(getHostMemUsedMB, "host used mem");
	}

	public int hostMemTotalMB() {
		return readInt(getHostMemPhysMB, "host total mem");
	}

	private long readLong(MethodHandle mh, String what) {
		try (Arena tmp = Arena.ofConfined()) {
			// The confined arena frees this 8-byte slot when the try block ends, after its value
			// has been copied into a Java long.
			MemorySegment out = tmp.allocate(ValueLayout.JAVA_LONG);
			int rc = (int) mh.invokeExact(handle, out);
			checkRc(rc, what);
			return out.get(ValueLayout.JAVA_LONG, 0);
		} catch (Throwable t) {
			// A nonzero code from checkRc is already a RuntimeException and passes through wrap
			// unchanged; checked throwables from invokeExact are wrapped.
			throw wrap(t, what);
		}
	}

	private int readInt(MethodHandle mh, String what) {
		try (Arena tmp = Arena.ofConfined()) {
			MemorySegment out = tmp.allocate(ValueLayout.JAVA_INT);
			int rc = (int) mh.invokeExact(handle, out);
			checkRc(rc, what);
			return out.get(ValueLayout.JAVA_INT, 0);
		} catch (Throwable t) {
			throw wrap(t, what);
		}
	}

	private int invokeIntHandle(MethodHandle mh) {
		try {
			return (int) mh.invokeExact(handle);
		} catch (Throwable t) {
			throw wrap(t, "invoke");
		}
	}

	/**
	 * Anything that is not a RuntimeException, Errors included, becomes an IllegalStateException
	 * naming the operation.
	 */
	private static RuntimeException wrap(Throwable t, String what) {
		if (t instanceof RuntimeException re) {
			return re;
		}
		return new IllegalStateException("vmware guestlib " + what + " failed", t);
	}

	/**
	 * Zero is success; for example rc 3 while reading stolen time gives "vmware guestlib error 3
	 * (stolen time)".
	 */
	private static void checkRc(int rc, String what) {
		if (rc != 0) {
			throw new IllegalStateException("vmware guestlib error " + rc + " (" + what + ")");
		}
	}

	/**
	 * The native close runs first because it needs the library still loaded; the finally closes
	 * the arena even when that call fails.
	 */
	@Override
	public void close() {
		try {
			// the downcall returns an int, which invokeExact requires in the call site type
			int rc = (int) closeHandle.invokeExact(handle);
		} catch (Throwable t) {
			logger.warn("close handle failed: {}", t.getMessage());
		} finally {
			arena.close();
		}
	}

	/** All downcall handles, resolved at once. */
	private static final class Bindings {
		final MethodHandle openHandle;
		final MethodHandle closeHandle;
		final MethodHandle updateInfo;
		final MethodHandle getElapsedMs;
		final MethodHandle getCpuStolenMs;
		final MethodHandle getMemOverheadMB;
		final MethodHandle getMemSwappedMB;
		final MethodHandle getHostMemUsedMB;
		final MethodHandle getHostMemPhysMB;

		/**
		 * Resolving every symbol here makes a library lacking any one function fail tryOpen as a
		 * whole, not at the first metric read.
		 */
		Bindings(SymbolLookup lookup) {
			Linker linker = Linker.nativeLinker();
			openHandle = bind(linker, lookup, "VMGuestLib_OpenHandle",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
			closeHandle = bind(linker, lookup, "VMGuestLib_CloseHandle",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
			updateInfo = bind(linker, lookup, "VMGuestLib_UpdateInfo",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
			// Getters take the guest handle and a pointer to the output and return a status int;
			// the pointee size comes from the allocate call in readLong or readInt.
			getElapsedMs = bind(linker, lookup, "VMGuestLib_GetElapsedMs",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
			getCpuStolenMs = bind(linker, lookup, "VMGuestLib_GetCpuStolenMs",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
			getMemOverheadMB = bind(linker, lookup, "VMGuestLib_GetMemOverheadMB",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
			getMemSwappedMB = bind(linker, lookup, "VMGuestLib_GetMemSwappedMB",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
			getHostMemUsedMB = bind(linker, lookup, "VMGuestLib_GetHostMemUsedMB",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
			getHostMemPhysMB = bind(linker, lookup, "VMGuestLib_GetHostMemPhysMB",
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
		}

		private static MethodHandle bind(Linker linker, SymbolLookup lookup, String symbol,
				FunctionDescriptor descriptor) {
			return linker.downcallHandle(
					lookup.find(symbol).orElseThrow(() -> new IllegalStateException("symbol not found: " + symbol)),
					descriptor);
		}
	}
}
