/*
 * Serves the metrics HTTP endpoint on a Unix domain socket named after the product. start picks
 * the epoll or kqueue native transport, removes any leftover socket file, builds a pipeline of
 * HTTP decoding, encoding, aggregation and MetricsRequestHandler, binds, then sets the file
 * permissions. stop closes the bound channel and shuts both event loops down; start calls it
 * itself when bind fails. The event loop groups and the bind future are the state shared between
 * the two calls.
 */
package net.ixralia.metrics.registry.sock;

import com.netflix.spectator.api.Registry;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnixSocketServer {
	public static final String SOCKET_DIR_PROP = "bm.metrics.sockets.directory";
	private static final Logger logger = LoggerFactory.getLogger(UnixSocketServer.class);

	/**
	 * Read once when the class loads, so the system property must be set before UnixSocketServer
	 * is first used.
	 */
	private static final File SOCK_DIR = new File(System
			.getProperty(SOCKET_DIR_PROP, "/var/run/bm-metrics"));

	private final Registry registry;
	private final String product;
	private final Runnable beforeSnapshot;
	private ChannelFuture bindFuture;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	public UnixSocketServer(Registry registry, String product, Runnable beforeSnapshot) {
		this.registry = registry;
		this.product = product;
		this.beforeSnapshot = beforeSnapshot;
	}

	public void start() throws InterruptedException, IOException {
		ServerBootstrap bootstrap = new ServerBootstrap();
		Class<? extends ServerChannel> channelClass;
		// Epoll is tried before kqueue; each group has one thread, so every connection is handled
		// on a single worker thread.
		if (Epoll.isAvailable()) {
			bossGroup = new EpollEventLoopGroup(1);
			workerGroup = new EpollEventLoopGroup(1);
			channelClass = EpollServerDomainSocketChannel.class;
		} else if (KQueue.isAvailable()) {
			bossGroup = new KQueueEventLoopGroup(1);
			workerGroup = new KQueueEventLoopGroup(1);
			channelClass = KQueueServerDomainSocketChannel.class;
		} else {
			throw new IOException("No native transport (epoll/kqueue) available for domain sockets");
		}
		bootstrap.group(bossGroup, workerGroup);
		// If the directory cannot be created, the problem surfaces as a bind error below.
		SOCK_DIR.mkdirs();
		File sockFile = new File(SOCK_DIR, "metrics-" + product + ".sock");
		// Binding a domain socket fails when the path already exists, so a file from an earlier
		// run is removed first; deleteOnExit removes this one on normal JVM exit.
		sockFile.delete();
		sockFile.deleteOnExit();
		logger.info("Will bind metrics socket to {}", sockFile);
		MetricsRequestHandler mrh = new MetricsRequestHandler(registry, beforeSnapshot);
		bootstrap.localAddress(new DomainSocketAddress(sockFile));
		bootstrap.channel(channelClass);
		bootstrap.childHandler(new ChannelInitializer<Channel>() {
			@Override
			protected void initChannel(Channel ch) {
				// The encoder sits before the aggregator so the 413 response the aggregator writes
				// for bodies over 64 KiB gets encoded; the handler comes last so it receives one
				// complete request.
				ChannelPipeline pipeline = ch.pipeline();
				// Decode the received bytes into an HttpRequest.
				pipeline.addLast(new HttpRequestDecoder());
				// Encode the HttpResponse to the ByteBuf.
				pipeline.addLast(new HttpResponseEncoder());
				// Aggregate bytes into a FullHttpRequest.
				pipeline.addLast(new HttpObjectAggregator(64 * 1024));
				// Process the HttpRequest.
				pipeline.addLast(mrh);
			}
		});
		// Blocks until bound; a bind failure shuts the event loops down and propagates to the caller.
		try {
			bindFuture = bootstrap.bind().sync();
		} catch (Exception e) {
			stop();
			throw e;
		}
		logger.info("Bound {}", bindFuture.channel().localAddress());

		try {
			// Runs after bind because the socket file only exists once bound; a permission failure
			// is logged and the server keeps running.
			applySocketPerms(sockFile);
		} catch (Exception e) {
			logger.warn("error setting rights on {}: {}", sockFile, e.getMessage());
		}
	}

	private static void applySocketPerms(File sockFile) throws IOException {
		// rwx rwx r-x
		EnumSet<PosixFilePermission> perms = EnumSet.of(PosixFilePermission.OWNER_READ,
				PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
				PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
				PosixFilePermission.OTHERS_EXECUTE);
		Files.setPosixFilePermissions(sockFile.toPath(), perms);
	}

	public void stop() throws InterruptedException {
		// Also reached from start when bind fails, in which case the bind future of that start was
		// never set.
		if (bindFuture != null) {
			bindFuture.channel().close().sync();
		}
		// Ends the event loop threads; a later start() creates new ones.
		if (bossGroup != null) {
			// start assigns both groups together, so checking bossGroup covers workerGroup; the
			// worker's shutdown is awaited first, then the boss's termination.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully().sync();
			bossGroup.terminationFuture().sync();
		}
	}
}
