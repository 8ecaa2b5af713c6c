package com.belnonex.hrmcp.socket.command;

import static org.junit.Assert.assertEquals;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import org.junit.Test;

/**
 * The answers of pkey's receiving side to lines it can't use.
 */
public class HrmcpPkeyCommandTest {

	@Test
	public void malformedLinesAreRefused() throws Exception {
		HrmcpSocketData socketData = new HrmcpSocketData(null, "wating_pkey", false);
		HrmcpPkeyCommand command = new HrmcpPkeyCommand(socketData);
		assertEquals(HrmcpAbstractCommand.RET_PARAM_ERROR,
				new String(command.recvCommand(new Binary("pkey\t1\t2\r\n")).getBytes()));
		assertEquals(HrmcpPkeyCommand.RET_CREATE_KEY_ERROR,
				new String(command.recvCommand(new Binary("pkey\tp\tg\tkey\r\n")).getBytes()));
		assertEquals("create_pkey_fail", socketData.getStatus());
	}
}
