/*
 * Runs relay workers directly on the test thread and reads what they write back to the client end
 * of the session's own socket.
 */
package com.belnonex.hrmcp.socket.thread;

import static org.junit.Assert.assertEquals;

import com.belnonex.crypt.common.security.CommonKey;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.InProcessConfig;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.nio.channels.SocketChannel;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.Test;

/**
 * What the relay workers send back to the side that sent a block they can't pass on.
 */
public class HrmcpRelayThreadTest {

	@Test
	public void unverifiedXsendIsRefusedWithItsStatus() throws Exception {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
		keyGen.initialize(2048);
		CommonKey key = new CommonKey("AES", "AES/ECB/PKCS5Padding");
		// The key takes its own public value, so it holds an AES key no peer agreed to; the xsend
		// line with 00 fields must fail on it.
		key.setPublicKey(key.init(((DHPublicKey) keyGen.generateKeyPair().getPublic()).getParams()));
		SocketChannel[] peer = new SocketChannel[1];
		HrmcpSocketData socketData = InProcessConfig.session(InProcessConfig.LOCAL, "wating_data", false, peer);
		socketData.setCryptKey(key);
		socketData.setInSocket(true);
		new HrmcpUncryptThread(socketData, new Binary("xsend\t00\t00\r\n")).run();
		// The sender gets __over__ 1 0, and the session's status becomes auth_error.
		assertEquals("__over__ 1 0\r\n", InProcessConfig.readLine(peer[0]));
		assertEquals("auth_error", socketData.getStatus());
		peer[0].close();
	}

	@Test
	public void withNoPostSocketTheReplyGoesBackToTheSender() throws Exception {
		SocketChannel[] peer = new SocketChannel[1];
		HrmcpSocketData socketData = InProcessConfig.session(InProcessConfig.LOCAL, "wating_data", false, peer);
		socketData.setInSocket(true);
		// No post socket was set, so the line goes back out on the session's own socket and the
		// status stays wating_data.
		new HrmcpSendThread(socketData, new Binary("hello\r\n")).run();
		assertEquals("hello\r\n", InProcessConfig.readLine(peer[0]));
		assertEquals("wating_data", socketData.getStatus());
		peer[0].close();
	}
}
