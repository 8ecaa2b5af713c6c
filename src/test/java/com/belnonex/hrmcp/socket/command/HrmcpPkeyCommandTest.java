/*
 * Checks HrmcpPkeyCommand in process: its receiving side answers unusable pkey lines with a
 * parameter or key-creation error and sets the session status, and its sending side offers a
 * 2048-bit number as the first field of its line.
 */
package com.belnonex.hrmcp.socket.command;

import static org.junit.Assert.assertEquals;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.InProcessConfig;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.junit.Test;

/**
 * The answers of pkey's receiving side to lines it can't use, and the group its sending side
 * offers.
 */
public class HrmcpPkeyCommandTest {

	@Test
	public void malformedLinesAreRefused() throws Exception {
		// Receiving needs no socket here, so the session is built with a null key.
		HrmcpSocketData socketData = new HrmcpSocketData(null, "wating_pkey", false);
		HrmcpPkeyCommand command = new HrmcpPkeyCommand(socketData);
		// Two fields give the parameter error; four fields whose values aren't numbers fail at key
		// creation and leave status create_pkey_fail.
		assertEquals(HrmcpAbstractCommand.RET_PARAM_ERROR,
				new String(command.recvCommand(new Binary("pkey\t1\t2\r\n")).getBytes()));
		assertEquals(HrmcpPkeyCommand.RET_CREATE_KEY_ERROR,
				new String(command.recvCommand(new Binary("pkey\tp\tg\tkey\r\n")).getBytes()));
		assertEquals("create_pkey_fail", socketData.getStatus());
	}

	@Test
	public void offeredGroupHas2048Bits() throws Exception {
		SocketChannel[] peer = new SocketChannel[1];
		HrmcpSocketData socketData = InProcessConfig.session(InProcessConfig.LOCAL, "received_ip", false);
		// The second session's connect socket becomes this session's post socket, so the pkey line
		// goes out to peer[0].
		socketData.setPostSocketKey(
				InProcessConfig.session(InProcessConfig.LOCAL, "wating_helloX", false, peer).getConnectSocketKey());
		// The peer's answer waits in the socket for the recv that follows the send.
		peer[0].write(ByteBuffer.wrap(HrmcpAbstractCommand.RET_STATE_ERROR.getBytes()));
		assertEquals(HrmcpAbstractCommand.RET_STATE_ERROR,
				new String(new HrmcpPkeyCommand(socketData).sendCommand(null).getBytes()));
		String sent = InProcessConfig.readLine(peer[0]);
		// The field after pkey is read as a decimal number and must be 2048 bits long.
		assertEquals(2048, new BigInteger(sent.split("\t")[1]).bitLength());
		peer[0].close();
	}
}
