/*
 * Answers a help request with the help data from HrmcpDataFolder; there is nothing to send to a
 * peer, so sendCommand returns null.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.file.HrmcpDataFolder;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

public class HrmcpHelpCommand extends HrmcpAbstractCommand {

	public HrmcpHelpCommand(HrmcpSocketData socketData) {
		super(socketData);
	}
	
	@Override
	public Binary recvCommand(Binary data) {
		return new Binary(HrmcpDataFolder.getInstance().getHelpData());
	}

	@Override
	public Binary sendCommand(Binary data) {
		return null;
	}
}
