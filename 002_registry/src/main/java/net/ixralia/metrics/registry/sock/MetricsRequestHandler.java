/*
 * Answers one HTTP request per connection: a GET for exactly /metrics runs the optional
 * beforeSnapshot hook, renders the registry with PrometheusExporter and returns Prometheus text;
 * other paths get 404, other methods 400, and an exception 500. Every response closes the
 * connection once flushed.
 */
package net.ixralia.metrics.registry.sock;

import com.netflix.spectator.api.Registry;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable because UnixSocketServer adds this one instance to every child pipeline; it keeps no
 * per-connection state.
 */
@ChannelHandler.Sharable
public class MetricsRequestHandler extends ChannelInboundHandlerAdapter {
	private static final Logger logger = LoggerFactory.getLogger(MetricsRequestHandler.class);

	private final Registry registry;
	/**
	 * May be null; runs on the channel's event loop before each export, so a slow hook delays the
	 * response.
	 */
	private final Runnable beforeSnapshot;

	public MetricsRequestHandler(Registry registry, Runnable beforeSnapshot) {
		this.registry = registry;
		this.beforeSnapshot = beforeSnapshot;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			// A message that is not an HttpRequest gets no response, only a closed connection; the
			// finally still releases it.
			if (!(msg instanceof HttpRequest req)) {
				logger.warn("Not an http request {}", msg);
				ctx.close();
				return;
			}
			
			if (req.method() != HttpMethod.GET) {
				writeText(ctx, "Bad Request", HttpResponseStatus.BAD_REQUEST);
				return;
			}

			// Exact match on the full URI, so /metrics?x=1 or /metrics/ gets a 404.
			if ("/metrics".equals(req.uri())) {
				if (beforeSnapshot != null) {
					beforeSnapshot.run();
				}
				byte[] content = new PrometheusExporter(registry).snapshot();
				writeMetrics(ctx, content, "text/plain; version=0.0.4; charset=utf-8");
			} else {
				writeText(ctx, "Page not found", HttpResponseStatus.NOT_FOUND);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Sent with no body, then the connection is closed.
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
					HttpResponseStatus.INTERNAL_SERVER_ERROR);
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		} finally {
			// The adapter does not release inbound messages itself, so the request is released
			// here on every path, including the early returns.
			ReferenceCountUtil.release(msg);
		}
	}

	private void writeMetrics(ChannelHandlerContext ctx, byte[] content, String contentType) {
		ByteBuf body = Unpooled.wrappedBuffer(content);
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, body,
				false);
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
		// Because the whole array is wrapped, the readable bytes equal content.length.
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}

	private static void writeText(ChannelHandlerContext ctx, String text, HttpResponseStatus status) {
		ByteBuf buf = Unpooled.wrappedBuffer(text.getBytes());
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, buf, false);
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain");
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.error(cause.getMessage(), cause);
		ctx.close();
	}
}
