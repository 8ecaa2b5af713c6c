/*
 * Checks HrmcpXsendCommand with two AES keys agreed by Diffie-Hellman on one 2048-bit group: the
 * line the sender writes, read from the socket peer, decrypts to the original on the receiving
 * session, while a changed last character or a missing last field is answered with an error.
 */
package com.belnonex.hrmcp.socket.command;

import static org.junit.Assert.assertEquals;

import com.belnonex.crypt.common.security.CommonKey;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.InProcessConfig;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.junit.Test;

/**
 * xsend between two sessions whose keys were agreed by Diffie-Hellman, as HrmcpPkeyCommand does.
 */
public class HrmcpXsendCommandTest {

	@Test
	public void sentLineDecryptsOnThePeerAndTamperingIsRefused() throws Exception {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
		keyGen.initialize(2048);
		// Only the group of a generated pair is kept, so both CommonKeys start from the same
		// parameters as the agreement needs.
		DHParameterSpec dhParam = ((DHPublicKey) keyGen.generateKeyPair().getPublic()).getParams();
		CommonKey senderKey = new CommonKey("AES", "AES/ECB/PKCS5Padding");
		CommonKey receiverKey = new CommonKey("AES", "AES/ECB/PKCS5Padding");
		byte[] senderPublic = senderKey.init(dhParam);
		byte[] receiverPublic = receiverKey.init(dhParam);
		// Each side takes the other's public value, which gives both the same AES key.
		senderKey.setPublicKey(receiverPublic);
		receiverKey.setPublicKey(senderPublic);
		SocketChannel[] peer = new SocketChannel[1];
		HrmcpSocketData sender = InProcessConfig.session(InProcessConfig.LOCAL, "received_data", false, peer);
		sender.setCryptKey(senderKey);
		HrmcpSocketData receiver = new HrmcpSocketData(null, "received_data", false);
		receiver.setCryptKey(receiverKey);

		// The peer's answer waits in the socket for the recv that follows the send.
		peer[0].write(ByteBuffer.wrap("__over__ 0 0\r\n".getBytes()));
		Binary answer = new HrmcpXsendCommand(sender).sendCommand(new Binary("hello\r\n"));
		assertEquals("__over__ 0 0\r\n", new String(answer.getBytes()));
		// The line sent starts with a CRLF of its own, then xsend and a tab; dropping those first
		// two bytes gives the line the receiver parses.
		String sent = InProcessConfig.readLine(peer[0]);
		assertEquals("\r\nxsend\t", sent.substring(0, 8));
		String line = sent.substring(2);

		HrmcpXsendCommand command = new HrmcpXsendCommand(receiver);
		assertEquals("hello\r\n", new String(command.recvCommand(new Binary(line)).getBytes()));
		// digit indexes the last character before CRLF; switching it between 0 and 1 changes the
		// last field, which must be answered with the cipher error.
		int digit = line.length() - 3;
		String tampered = line.substring(0, digit) + (line.charAt(digit) == '0' ? '1' : '0') + "\r\n";
		assertEquals(HrmcpXsendCommand.RET_CIPHER_ERROR, new String(command.recvCommand(new Binary(tampered)).getBytes()));
		// Dropping the last tab-separated field is answered with __error__ 2 rather than the
		// cipher error.
		String noHash = line.substring(0, line.lastIndexOf('\t')) + "\r\n";
		assertEquals("__error__ 2\r\n", new String(command.recvCommand(new Binary(noHash)).getBytes()));
		peer[0].close();
	}
}
