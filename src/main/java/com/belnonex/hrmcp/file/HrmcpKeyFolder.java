/*
 * Singleton Folder over the directory named by the KEY startup property, storing key data in files
 * named from StringUtil.encode of an IP address. Public key files use the encoded name as is,
 * while private key files add the prefix "p". Read failures are logged as warnings and return
 * null, whereas the add methods pass IOException to the caller.
 */
package com.belnonex.hrmcp.file;

import com.belnonex.crypt.common.file.Folder;
import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.StringUtil;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyStartupProperties;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

public class HrmcpKeyFolder extends Folder {
	
	private static final HrmcpKeyFolder INSTANCE = new HrmcpKeyFolder();
	
	private static final String PREFIX_PRIVATEKEY = "p";
	
	private HrmcpKeyFolder() {
		// With no startup properties setPath is never called, so the folder's path stays as Folder
		// initialises it.
		if (HrmcpCipherProxyStartupProperties.getInstance() == null) {
			return;
		}
		String path = HrmcpCipherProxyStartupProperties.getInstance().getValue(HrmcpCipherProxyStartupProperties.KEY);
		path = path + File.separator;
		super.setPath(path);
	}
	
	public static HrmcpKeyFolder getInstance() {
		return HrmcpKeyFolder.INSTANCE;
	}
	
	public byte[] getPublicKeyFile(String ip) {
		String fileName = StringUtil.encode(ip);
		byte[] data = null;
		try {
			data = readFile(fileName);
		} catch (IOException e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\uff78\ufffd." + ip, e);
		}
		return data;
	}
	
	public byte[] getPrivateKeyFile() {
		// Takes no IP, so the private key file is found by a search on the "p" prefix; null is
		// returned when none is found.
		File file = super.searchFile(PREFIX_PRIVATEKEY + ".*", "pid");
		if (file == null) {
			return null;
		}
		byte[] data = null;
		try {
			data = readFile(file.getName());
		} catch (IOException e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\uff78\ufffd." + file.getName(), e);
		}
		return data;
	}
	
	public void addPublicKeyFile(String ip, byte[] data) throws IOException {
		String fileName = StringUtil.encode(ip);
		writeFile(fileName, data);
	}
	
	public void addPrivateKeyFile(String ip, byte[] data) throws IOException {
		String fileName = StringUtil.encode(ip);
		fileName = PREFIX_PRIVATEKEY + fileName;
		writeFile(fileName, data);
	}
}
