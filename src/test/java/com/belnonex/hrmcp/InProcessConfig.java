package com.belnonex.hrmcp;

import com.belnonex.hrmcp.properties.HrmcpCipherProxyStartupProperties;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

/**
 * Test helper for the in-process tests: the settings singletons read one startup file per JVM, so
 * all of them share this one configuration, whose local accept port is LOCAL's and whose
 * CryptMode is true.
 */
public final class InProcessConfig {
	/** The local accept port. */
	public static final ServerSocketChannel LOCAL = listen();
	private static final Selector SELECTOR;

	static {
		// LOCAL is declared above this block, so it is already bound when its port is read here.
		try {
			SELECTOR = Selector.open();
			File dir = Files.createTempDirectory("hrmcp").toFile();
			// deleteOnExit deletes in reverse order of registration, so the files registered later
			// go before this folder.
			dir.deleteOnExit();
			File conf = new File(dir, "common.ini");
			// Only these two keys are set; everything else takes the program's defaults.
			Files.write(conf.toPath(), ("LocalAcceptPortNo=" + LOCAL.socket().getLocalPort() + "\nCryptMode=true\n").getBytes());
			conf.deleteOnExit();
			File startup = new File(dir, "startup");
			Files.write(startup.toPath(), ("hrmcp_config=" + dir.getPath() + "\n").getBytes());
			startup.deleteOnExit();
			// init runs once per JVM, so every in-process test shares this configuration.
			HrmcpCipherProxyStartupProperties.init(startup.getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private InProcessConfig() {
	}

	/** A loopback listener on a free port. */
	public static ServerSocketChannel listen() {
		try {
			ServerSocketChannel server = ServerSocketChannel.open();
			// Port 0 picks a free port. Connections queue in the backlog until accept is called.
			server.socket().bind(new InetSocketAddress("127.0.0.1", 0));
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads from channel until what came is longer than a bare CRLF and ends with CRLF; commands
	 * that a proxy sends begin with a CRLF of their own.
	 */
	public static String readLine(SocketChannel channel) throws IOException {
		StringBuilder read = new StringBuilder();
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		// "<= 2" keeps reading past a bare leading CRLF: "\r\n" alone continues, while
		// "\r\nxsend\t...\r\n" stops.
		while (read.length() <= 2 || !read.toString().endsWith("\r\n")) {
			buffer.clear();
			int len = channel.read(buffer);
			if (len == -1) {
				throw new EOFException("closed after: " + read);
			}
			read.append(new String(buffer.array(), 0, len));
		}
		return read.toString();
	}

	/**
	 * A session accepted on server, as HrmcpAcceptThread makes it; peer[0], when given, gets the
	 * client end of its connect socket.
	 */
	public static HrmcpSocketData session(ServerSocketChannel server, String status, boolean debugMode,
			SocketChannel... peer) throws IOException {
		// A blocking connect completes against the backlog before accept is called below.
		SocketChannel client = SocketChannel.open(server.socket().getLocalSocketAddress());
		if (peer.length > 0) {
			peer[0] = client;
		}
		SocketChannel accepted = server.accept();
		// The channel must be non-blocking before register, or register throws
		// IllegalBlockingModeException.
		accepted.configureBlocking(false);
		// The selector is never selected on here; registration only gives the session a
		// SelectionKey.
		SelectionKey key = accepted.register(SELECTOR, SelectionKey.OP_READ);
		return new HrmcpSocketData(key, status, debugMode);
	}
}
