package com.belnonex.hrmcp;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the cipher proxy as a user runs it, a child JVM on target/classes with a startup
 * file and settings in a temporary folder, beside an echo application of the test's own.
 */
public class ProxyFixture implements Closeable {
	/**
	 * The child runs on the same Java installation as the tests.
	 */
	public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	/**
	 * Relative to the working folder, so the main classes must be compiled before these tests run.
	 */
	public static final String CLASSES = new File("target/classes").getAbsolutePath();
	/**
	 * Bounds every wait: start status, exit, child runs, socket reads and the application's
	 * receipt.
	 */
	private static final long WAIT_MS = 20000;

	public final File dir;
	/** cipherproxy.conf, from the shipped one. */
	public final Properties conf = load(new File("conf/cipherproxy.conf"));
	/** common.ini, from the shipped one with free loopback ports. */
	public final Properties ini = load(new File("conf/common.ini"));
	public final int localPort = freePort();
	public final int globalPort = freePort();
	public final EchoApp app = new EchoApp();
	private Process process;

	public ProxyFixture(File dir, boolean cryptMode) throws IOException {
		this.dir = dir;
		// Field initialisers have already loaded the shipped files, so these values overwrite
		// theirs.
		ini.setProperty("LocalAcceptPortNo", String.valueOf(localPort));
		ini.setProperty("GlobalAcceptPortNo", String.valueOf(globalPort));
		ini.setProperty("SendAppPortNo", String.valueOf(app.server.getLocalPort()));
		ini.setProperty("CryptMode", String.valueOf(cryptMode));
		// The startup file written by start points at these folders, so they must exist first.
		for (String name : new String[] { "conf", "log", "temp", "key" }) {
			new File(dir, name).mkdirs();
		}
	}

	public File folder(String name) {
		return new File(dir, name);
	}

	/** Writes the settings, starts the proxy and returns its start status once it has one. */
	public String start() throws Exception {
		store(conf, new File(folder("conf"), "cipherproxy.conf"));
		store(ini, new File(folder("conf"), "common.ini"));
		Properties startup = new Properties();
		startup.setProperty("hrmcp_config", folder("conf").getPath());
		startup.setProperty("hrmcp_data", new File("data").getAbsolutePath());
		startup.setProperty("hrmcp_log", folder("log").getPath());
		startup.setProperty("hrmcp_temp", folder("temp").getPath());
		startup.setProperty("hrmcp_key", folder("key").getPath());
		File startupFile = new File(dir, "startup");
		store(startup, startupFile);
		// The startup file is passed as a system property; standard output and standard error both
		// go to out.txt.
		process = new ProcessBuilder(JAVA, "-cp", CLASSES, "-Dcipherproxy.file.startup=" + startupFile.getPath(),
				"com.belnonex.hrmcp.main.HrmcpCipherProxyMain").redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		File status = new File(folder("log"), "cipherproxy_startstatus.log");
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			if (status.exists()) {
				String text = new String(Files.readAllBytes(status.toPath()));
				// "[start" matches both "[start]" and "[start error]", so either outcome ends the
				// wait.
				if (text.contains("[start")) {
					return text;
				}
			}
			Thread.sleep(50);
		}
		// fail throws, so the return below is never reached.
		fail("no start status");
		return null;
	}

	/** Waits for the proxy to end and returns its exit code. */
	public int exitCode() throws InterruptedException {
		// A proxy still running after WAIT_MS fails the test and is left for close to stop.
		if (!process.waitFor(WAIT_MS, TimeUnit.MILLISECONDS)) {
			fail("the proxy did not end");
		}
		return process.exitValue();
	}

	/** Runs a main class of target/classes in a child JVM and returns its exit code. */
	public static int run(String... args) throws Exception {
		// The layout is java, -cp, classes, then args; JVM options such as -D must come before the
		// main class in args.
		String[] command = new String[args.length + 3];
		command[0] = JAVA;
		command[1] = "-cp";
		command[2] = CLASSES;
		System.arraycopy(args, 0, command, 3, args.length);
		Process child = new ProcessBuilder(command).inheritIO().start();
		if (!child.waitFor(WAIT_MS, TimeUnit.MILLISECONDS)) {
			// The child is killed before fail so it does not outlive the test.
			child.destroyForcibly();
			fail("the child JVM did not end");
		}
		return child.exitValue();
	}

	/** Opens a session: the ip line to this proxy's own global port, and its answer. */
	public Client session(StringBuilder answer) throws IOException {
		Client client = new Client(localPort);
		// The ip line names this proxy's own global port, so the same proxy serves both sides of
		// the session.
		client.send("ip\t127.0.0.1\t" + globalPort + "\r\n");
		answer.append(client.readUntil("\r\n"));
		return client;
	}

	@Override
	public void close() throws IOException {
		if (process != null) {
			process.destroyForcibly();
		}
		app.close();
	}

	private static Properties load(File file) {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			prop.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return prop;
	}

	private static void store(Properties prop, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			prop.store(out, null);
		}
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A line client on a loopback port. */
	public static class Client implements Closeable {
		private final Socket socket;

		public Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// The read timeout makes readUntil and closed throw SocketTimeoutException instead of
			// blocking forever.
			socket.setSoTimeout((int) WAIT_MS);
		}

		public int localPort() {
			return socket.getLocalPort();
		}

		public void send(String data) throws IOException {
			socket.getOutputStream().write(data.getBytes());
			socket.getOutputStream().flush();
		}

		/** Reads until the data read ends with end. */
		public String readUntil(String end) throws IOException {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// One byte at a time, so nothing after end is consumed and the next read starts right
			// after it.
			while (!new String(data.toByteArray()).endsWith(end)) {
				int b = socket.getInputStream().read();
				if (b == -1) {
					throw new EOFException("closed after: " + new String(data.toByteArray()));
				}
				data.write(b);
			}
			return new String(data.toByteArray());
		}

		/** True when the proxy closes the connection. */
		public boolean closed() throws IOException {
			// If data arrives instead of end of stream, this returns false and consumes one byte.
			return socket.getInputStream().read() == -1;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** The application: echoes each connection's bytes and keeps all that it received. */
	public static class EchoApp implements Closeable {
		final ServerSocket server;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();

		EchoApp() throws IOException {
			// Backlog 50, bound to loopback only.
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						Socket socket = server.accept();
						Thread echo = new Thread(() -> echo(socket));
						// Daemon threads do not keep the test JVM alive after the tests end.
						echo.setDaemon(true);
						echo.start();
					}
				} catch (IOException e) {
					// closed
				}
			});
			accept.setDaemon(true);
			accept.start();
		}

		private void echo(Socket socket) {
			byte[] buffer = new byte[4096];
			try {
				int len;
				while ((len = socket.getInputStream().read(buffer)) != -1) {
					// Echo threads and received share this buffer, so both lock it.
					synchronized (received) {
						received.write(buffer, 0, len);
					}
					// Bytes are recorded before they are echoed, so anything seen echoed by a
					// client is already counted.
					socket.getOutputStream().write(buffer, 0, len);
				}
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}

		/** Waits until at least length bytes have come, and returns all that came. */
		public String received(int length) throws InterruptedException {
			long end = System.currentTimeMillis() + WAIT_MS;
			while (System.currentTimeMillis() < end) {
				synchronized (received) {
					if (received.size() >= length) {
						return new String(received.toByteArray());
					}
				}
				Thread.sleep(20);
			}
			// After the timeout, whatever arrived is returned, so the caller's assertEquals shows
			// how it differs.
			synchronized (received) {
				return new String(received.toByteArray());
			}
		}

		@Override
		public void close() throws IOException {
			server.close();
		}
	}
}
