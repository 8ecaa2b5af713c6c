/*
 * Checks which worker class HrmcpThreadXml.agreeData names for a session's status and received
 * line, on the shared in-process configuration whose common.ini sets CryptMode to true. It returns
 * the worker's full class name, or null when no rule fits.
 */
package com.belnonex.hrmcp.socket.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.InProcessConfig;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.nio.channels.ServerSocketChannel;

import org.junit.Test;

/**
 * Dispatch through the shipped thread.xml (CryptMode=true in the shared configuration).
 */
public class HrmcpThreadXmlTest {
	private static final String THREAD = "com.belnonex.hrmcp.socket.thread.";

	private static String agree(HrmcpSocketData socketData, String data) {
		return HrmcpThreadXml.getInstance().agreeData(socketData, new Binary(data));
	}

	@Test
	public void bothCryptModesComparePerAcceptPort() throws Exception {
		// The local accept port compares the session's mode.
		HrmcpSocketData local = InProcessConfig.session(InProcessConfig.LOCAL, "wating_data", false);
		// Before setCryptMode the session's mode is off, so a plain line goes to the send worker;
		// once on, to the crypt worker.
		assertEquals(THREAD + "HrmcpSendThread", agree(local, "hello\r\n"));
		local.setCryptMode(true);
		assertEquals(THREAD + "HrmcpCryptThread", agree(local, "hello\r\n"));

		// Any other port compares common.ini's CryptMode.
		ServerSocketChannel global = InProcessConfig.listen();
		HrmcpSocketData other = InProcessConfig.session(global, "wating_data", false);
		// On a port other than LOCAL the configured CryptMode of true applies: plain data goes to
		// the crypt worker and an xsend line to the uncrypt worker.
		assertEquals(THREAD + "HrmcpCryptThread", agree(other, "hello\r\n"));
		assertEquals(THREAD + "HrmcpUncryptThread", agree(other, "xsend\t00\t00\r\n"));
		global.close();
	}

	@Test
	public void stateAndPrefixMustMatch() throws Exception {
		HrmcpSocketData ip = InProcessConfig.session(InProcessConfig.LOCAL, "wating_ip", false);
		assertEquals(THREAD + "HrmcpFirstConnectLocalThread", agree(ip, "ip\t127.0.0.1\t1\r\n"));
		// A line with no known prefix gets null.
		assertNull(agree(ip, "bogus\r\n"));
		HrmcpSocketData hello = InProcessConfig.session(InProcessConfig.LOCAL, "wating_helloX", false);
		// The ip line matches only in wating_ip, so in wating_helloX it gets null.
		assertNull(agree(hello, "ip\t127.0.0.1\t1\r\n"));
	}

	@Test
	public void operatorCommandsMatchOnlyInDebugMode() throws Exception {
		HrmcpSocketData debug = InProcessConfig.session(InProcessConfig.LOCAL, "wating_ip", true);
		// help is dispatched only for a session made with debugMode true; the same line without it
		// gets null.
		assertEquals(THREAD + "HrmcpHelpThread", agree(debug, "help\r\n"));
		HrmcpSocketData plain = InProcessConfig.session(InProcessConfig.LOCAL, "wating_ip", false);
		assertNull(agree(plain, "help\r\n"));
	}
}
