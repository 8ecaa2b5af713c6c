/*
 * Runs the cipher proxy as a child JVM through ProxyFixture and checks its start status file, exit
 * codes, line relaying in plain and encrypted sessions, the key files written by the key main
 * class, and the operator commands. Each test takes fresh temporary folders and free loopback
 * ports, and closing the fixture kills the proxy and stops its echo application.
 */
package com.belnonex.hrmcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnonex.hrmcp.ProxyFixture.Client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cipher proxy's jobs, each through the real program started as a user starts it.
 */
public class CipherProxyTest {
	/**
	 * Main class that, given hrmcp_folder and hrmcp_ip, is expected to write a key file named by
	 * the encoded IP into that folder.
	 */
	private static final String KEY_MAIN = "com.belnonex.hrmcp.main.HrmcpCrossCertificationMain";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startWritesStatusAndFailsWithoutPorts() throws Exception {
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), true)) {
			assertTrue(proxy.start().endsWith("\t[start]"));
		}
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), true)) {
			// With neither accept port set, start fails and the proxy exits with 1.
			proxy.ini.remove("LocalAcceptPortNo");
			proxy.ini.remove("GlobalAcceptPortNo");
			assertTrue(proxy.start().contains("[start error]"));
			assertEquals(1, proxy.exitCode());
		}
		// With no startup file, the error goes to ../log from the folder the proxy runs in.
		File log = tmp.newFolder("log");
		// No startup property is passed here, so the proxy has no startup file and exits with 1.
		Process process = new ProcessBuilder(ProxyFixture.JAVA, "-cp", ProxyFixture.CLASSES,
				"com.belnonex.hrmcp.main.HrmcpCipherProxyMain").directory(tmp.newFolder("bin")).inheritIO().start();
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());
		String status = new String(Files.readAllBytes(new File(log, "cipherproxy_startstatus.log").toPath()));
		assertTrue(status, status.contains("[start error] startupFile is error."));
	}

	@Test
	public void startErrorsNameTheMissingKeys() throws Exception {
		// Each case removes one accept port and some other keys; the status names each removed key
		// followed by noting., and LocalIpAddress, still set in the first case, is not named.
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), true)) {
			proxy.ini.remove("LocalAcceptPortNo");
			proxy.ini.remove("SendAppIpAddress");
			proxy.ini.remove("SendAppPortNo");
			String status = proxy.start();
			assertTrue(status, status.contains("[start error]") && status.contains("SendAppIpAddress noting.")
					&& status.contains("SendAppPortNo noting."));
			assertFalse(status, status.contains("LocalIpAddress"));
		}
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), true)) {
			proxy.ini.remove("GlobalAcceptPortNo");
			proxy.ini.remove("LocalIpAddress");
			String status = proxy.start();
			assertTrue(status, status.contains("[start error]") && status.contains("LocalIpAddress noting."));
		}
	}

	@Test
	public void plainSessionRelaysLines() throws Exception {
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), false)) {
			proxy.start();
			assertRelay(proxy, "__over__ 0 20\r\n");
		}
	}

	@Test
	public void plainSessionDeliversChunksInOrder() throws Exception {
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), false)) {
			// The message below is 152 bytes, ten 7-byte words, ten 8-byte words and CRLF, far
			// above a SplitByte of 16; the application must still receive it whole and in order.
			proxy.conf.setProperty("SplitByte", "16");
			proxy.start();
			StringBuilder message = new StringBuilder();
			for (int i = 0; i < 20; i++) {
				message.append("chunk").append(i).append(' ');
			}
			message.append("\r\n");
			try (Client client = proxy.session(new StringBuilder())) {
				client.send(message.toString());
				assertEquals(message.toString(), proxy.app.received(message.length()));
			}
		}
	}

	@Test
	public void encryptedSessionRelaysLines() throws Exception {
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), true)) {
			proxy.start();
			assertRelay(proxy, "__over__ 0 10\r\n");
		}
	}

	@Test
	public void keyMainKeysSignTheSession() throws Exception {
		// Without hrmcp_folder and hrmcp_ip the key main class exits with 1.
		assertEquals(1, ProxyFixture.run(KEY_MAIN));
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), true)) {
			File key = proxy.folder("key");
			assertEquals(0, ProxyFixture.run("-Dhrmcp_folder=" + key.getPath(), "-Dhrmcp_ip=127.0.0.1", KEY_MAIN));
			proxy.start();
			assertRelay(proxy, "__over__ 0 10\r\n");

			File other = tmp.newFolder();
			// A key file from a separate run replaces the proxy's own, and the answer to the ip
			// line becomes __over__ 2 2.
			assertEquals(0, ProxyFixture.run("-Dhrmcp_folder=" + other.getPath(), "-Dhrmcp_ip=127.0.0.1", KEY_MAIN));
			Files.copy(new File(other, "127%2e0%2e0%2e1").toPath(), new File(key, "127%2e0%2e0%2e1").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			StringBuilder answer = new StringBuilder();
			try (Client client = proxy.session(answer)) {
				assertEquals("__over__ 2 2\r\n", answer.toString());
			}
		}
	}

	@Test
	public void operatorCommandsAnswerInDebugMode() throws Exception {
		try (ProxyFixture proxy = new ProxyFixture(tmp.newFolder(), true)) {
			proxy.ini.setProperty("DebugMode", "true");
			proxy.start();
			// Expected answers come from the shipped data folder, the same one start passes as
			// hrmcp_data.
			String help = new String(Files.readAllBytes(new File("data/readme.txt").toPath()));
			String version = new String(Files.readAllBytes(new File("data/version").toPath()));
			// A file in the temp folder that must be gone after shutdown.
			File tempFile = new File(proxy.folder("temp"), "work");
			assertTrue(tempFile.createNewFile());
			// Connects straight to the local port with no ip line first, so the commands arrive
			// while the session waits for ip.
			try (Client client = new Client(proxy.localPort)) {
				Date firstSent = new Date();
				client.send("help\r\n");
				assertEquals(help + "\r\n", client.readUntil(help + "\r\n"));
				client.send("version\r\n");
				assertEquals(version + "\r\n", client.readUntil("\r\n"));
				client.send("showinfo\r\n");
				// showinfo ends with a blank line, so reading stops at LF followed by CRLF.
				String info = client.readUntil("\n\r\n");
				assertTrue(info, info.contains("version=" + version + "\n"));
				assertTrue(info, info.contains("127.0.0.1/" + client.localPort() + ", "));
				Matcher wakeup = Pattern.compile("wakeup=(.*)\n").matcher(info);
				assertTrue(info, wakeup.find());
				// The wakeup time must lie before the first command was sent, so it is not stamped
				// when showinfo arrives.
				assertTrue(info, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").parse(wakeup.group(1)).before(firstSent));
				// An unknown command gets __error__ 1, after which the proxy closes the
				// connection.
				client.send("bogus\r\n");
				assertEquals("__error__ 1\r\n", client.readUntil("\r\n"));
				assertTrue(client.closed());
			}
			try (Client client = new Client(proxy.localPort)) {
				client.send("quit\r\n");
				assertTrue(client.closed());
			}
			try (Client client = new Client(proxy.localPort)) {
				// shutdown ends the proxy with exit code 0 and removes the temp file made above.
				client.send("shutdown\r\n");
				assertEquals(0, proxy.exitCode());
			}
			assertFalse(tempFile.exists());
		}
	}

	/** A session answers the ip line, two lines come back, and the application received them as sent. */
	private static void assertRelay(ProxyFixture proxy, String ipAnswer) throws Exception {
		StringBuilder answer = new StringBuilder();
		try (Client client = proxy.session(answer)) {
			assertEquals(ipAnswer, answer.toString());
			client.send("hello\r\n");
			assertEquals("hello\r\n", client.readUntil("\r\n"));
			client.send("world\r\n");
			assertEquals("world\r\n", client.readUntil("\r\n"));
			// The 14 bytes are both lines together, which the application echoed back to the
			// client above.
			assertEquals("hello\r\nworld\r\n", proxy.app.received(14));
		}
	}
}
