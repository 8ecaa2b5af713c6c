/*
 * Runs the Diffie-Hellman exchange that gives a connection its AES common key, optionally signed
 * with DSA. As receiver, recvCommand takes p, g and the peer's public key, builds its own key and
 * stores the common key. It signs both public keys when a private key file exists, connects to the
 * local application, and replies with success, its hex public key and any signature. As initiator,
 * sendCommand makes fresh 2048-bit parameters and sends them with its public key over the post
 * socket. It checks the returned signature against the stored key for the peer's address, and
 * stores the common key only if that check passes.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.security.CommonKey;
import com.belnonex.crypt.common.security.DSAKey;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.crypt.common.util.StringUtil;
import com.belnonex.hrmcp.file.HrmcpKeyFolder;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.thread.HrmcpAcceptThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.logging.Level;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class HrmcpPkeyCommand extends HrmcpLocalConnectCommand {

	/**
	 * A request is CRLF, "pkey", a tab, then decimal p, a tab, decimal g, a tab and the hex public
	 * key, ending in CRLF, as sendCommand builds it.
	 */
	private static final String COMMAND = "\r\npkey\t";
	public static final String RET_NOT_CERTIFY = "__over__ 2 2\r\n";
	
	public static final String RET_CREATE_KEY_ERROR = "__over__ 3 0\r\n";
	
	public HrmcpPkeyCommand(HrmcpSocketData socketData) {
		super(socketData);
	}

	@Override
	public Binary recvCommand(Binary data) {
		List<byte[]> commands = data.split("\t");
		// Four tab-separated fields are expected: the command word, p, g and the peer's hex public
		// key. Any other count gives RET_PARAM_ERROR.
		if(commands.size() != 4) {
			return new Binary(RET_PARAM_ERROR);
		}
		CommonKey commonKey = null;
		String res = null;
		try {
			TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdpublicKey create start.]", new Object[] { socketData });

			DHParameterSpec dhParam = new DHParameterSpec(new BigInteger(new String(commands.get(1)).trim()), new BigInteger(new String(commands.get(2)).trim()));
			commonKey  = new CommonKey(CommonKey.CRYPT_ALGORITHM_AES, CommonKey.CRYPT_ALGORITHM_AES_DETAIL);

			// This side's public key comes from init with the peer's p and g. The peer's key is
			// then passed to setPublicKey before the key is stored on socketData.
			byte[] publicKey = commonKey.init(dhParam); 
			byte[] connectPublicKey = StringUtil.toByte(new String(commands.get(3)).trim());
			TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdpublicKey create end. \ufffdcommonKey create start.]", new Object[] { socketData });

			commonKey.setPublicKey(connectPublicKey);
			this.socketData.setCryptKey(commonKey);
			res = StringUtil.toHexString(publicKey);
			TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdcommonKey create end.]", new Object[] { socketData });

			byte[] privateKeyFile = HrmcpKeyFolder.getInstance().getPrivateKeyFile();
			// Without a private key file the reply has no signature. The initiator accepts that
			// only when it holds no public key file for this host.
			if(privateKeyFile != null) {
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				// The signed message is the initiator's public key followed by this side's key,
				// the same order sendCommand rebuilds when it verifies.
				message.write(connectPublicKey);
				message.write(publicKey);
				TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdsign start.]", new Object[] { socketData });

				DSAKey dsa = new DSAKey();
				dsa.setPrivateKey(privateKeyFile);
				byte[] sign = dsa.sign(message.toByteArray());
				if(sign == null) {
					TraceLog.getLoggerInstance().log(Level.WARNING, "dose not sign.", new Object[] { this.socketData });
					return new Binary(RET_CREATE_KEY_ERROR);
				}
				TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdsign end.]", new Object[] { socketData });
				res = res + "\t" + StringUtil.toHexString( sign );
				
				TraceLog.getLoggerInstance().log(Level.INFO, "sign = "+ StringUtil.toHexString( sign ), new Object[] { socketData });
			}
		}
		catch(Exception e) {
			this.socketData.setStatus("create_pkey_fail");
			TraceLog.getLoggerInstance().log(Level.WARNING, "createKeyError", new Object[] { this.socketData, e });
			return new Binary(RET_CREATE_KEY_ERROR);
		}

		// The local connection is opened only after the key is ready, so a key failure returns
		// before any channel is opened.
		this.socketData.setStatus("connect_local");
		try {
			SocketChannel socketChannel = connectLocal();
			this.socketData.setPostSocketKey(HrmcpAcceptThread.getInstance().addChannel(socketChannel, SelectionKey.OP_READ));
		}
		catch(Exception e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, e.getMessage(), new Object[] { this.socketData, e });
			return new Binary(RET_NOT_CONNECT_APP);
		}
		
		Binary ret;
		try {
			// The reply holds RET_SUCCESS and a line with the hex public key, plus a tab and the
			// hex signature when one was made.
			ret = new Binary(RET_SUCCESS).concat(true, (res+"\r\n").getBytes());
		} catch (IOException e) {
			this.socketData.setStatus("app_error");
			TraceLog.getLoggerInstance().log(Level.WARNING, "binary concat error", new Object[] { this.socketData, e });
			ret = new Binary(RET_CALC_ERROR);
		}
		return ret;
	}

	@Override
	public Binary sendCommand(Binary data) {
		// A post socket opened earlier, for example by the ip command, is required; without one
		// the result is RET_STATE_ERROR.
		if(this.socketData.getPostSocketKey() == null) {
			return new Binary(RET_STATE_ERROR);
		}
		CommonKey commonKey = null;
		DHParameterSpec dhParam = null;
		byte[] publicKey = null;
		try {
			TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdpublicKey create start.]", new Object[] { socketData });

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(CommonKey.EXCHANGE_ALGORITHM);
			// A 2048-bit key pair is generated only to get fresh p and g; the pair actually used
			// comes from CommonKey.init with those parameters.
			keyGen.initialize(2048);
			dhParam = ((DHPublicKey)keyGen.generateKeyPair().getPublic()).getParams();
			commonKey  = new CommonKey(CommonKey.CRYPT_ALGORITHM_AES, CommonKey.CRYPT_ALGORITHM_AES_DETAIL);
			publicKey = commonKey.init(dhParam); 
			TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdpublicKey create end.]", new Object[] { socketData });
		}
		catch(Exception e) {
			this.socketData.setStatus("pkey_fail");
			TraceLog.getLoggerInstance().log(Level.WARNING, "createPublicKeyError", new Object[] { this.socketData, e });
			return new Binary(RET_CREATE_KEY_ERROR);
		}
		StringBuffer command = new StringBuffer();
		command.append(dhParam.getP());
		command.append("\t");
		command.append(dhParam.getG());
		command.append("\t");
		command.append(StringUtil.toHexString(publicKey));
		command.append("\r\n");
		try {
			SocketChannel channel = (SocketChannel)this.socketData.getPostSocketKey().channel();
			send(new Binary(COMMAND).concat(false, command.toString().getBytes()), channel);
			Binary res = recv((SocketChannel)this.socketData.getPostSocketKey().channel());

			List<byte[]> lines = res.split("\r\n");
			// A one-line reply carries no key line, so it is passed back as is. That covers errors
			// such as RET_NOT_CONNECT_APP or RET_CREATE_KEY_ERROR.
			if(lines.size() == 1) {
				return res; //RET_SUCCESSでもないので終了する。
			}
			// The key line holds the peer's hex public key and may also hold a tab and a hex
			// signature.
			List<byte[]> keys = new Binary(lines.get(0)).split("\t");
			boolean isCertify = false;
			byte[] postPublicKey = StringUtil.toByte(new String(keys.get(0)).trim());		
			// The verifying key is looked up by the peer's IP address.
			byte[] publicKeyFile = HrmcpKeyFolder.getInstance().getPublicKeyFile(channel.socket().getInetAddress().getHostAddress());
			
			// Three outcomes are possible. If a key file and a signature are both present, the
			// signature is checked. If neither is present, the reply is accepted unchecked. Any
			// other mix fails, for example a key file with no signature.
			if(publicKeyFile != null && keys.size() == 2) {
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				message.write(publicKey);
				message.write(postPublicKey);
				TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdcertify start.]", new Object[] { socketData });
				DSAKey dsa = new DSAKey();
				dsa.setPublicKey(publicKeyFile);
				isCertify = dsa.certify(message.toByteArray(), StringUtil.toByte(new String(keys.get(1)).trim()));

				TraceLog.getLoggerInstance().log(Level.INFO, "certify = "+ isCertify, new Object[] { socketData } );
				TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdcertify end.]", new Object[] { socketData });
			}
			else if(publicKeyFile == null && keys.size() == 1) {
				isCertify = true;
			}
			else {
				isCertify = false;
				TraceLog.getLoggerInstance().log(Level.WARNING, "not sign.", new Object[] { this.socketData });
			}
			if(!isCertify) {
				//認証が失敗した場合は処理を続行しないのでここで終了する。
				return new Binary(RET_NOT_CERTIFY);
			}
			
			TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdcommonKey create start.]", new Object[] { socketData });
			// The common key is completed and stored only after the check passes, so a failed
			// check leaves socketData without a key.
			commonKey.setPublicKey(postPublicKey);
			this.socketData.setCryptKey(commonKey);
			TraceLog.getLoggerInstance().log(Level.FINEST, "[\ufffdcommonKey create end.]", new Object[] { socketData });
		}
		catch(IOException e) {
			this.socketData.setStatus("pkey_fail");
			return new Binary(RET_CALC_ERROR);
		}
		catch(Exception e) {
			this.socketData.setStatus("pkey_fail");
			TraceLog.getLoggerInstance().log(Level.WARNING, "createCommonKeyError", new Object[] { this.socketData, e });
			return new Binary(RET_CREATE_KEY_ERROR);
		}
		return new Binary(RET_SUCCESS);	}
}
