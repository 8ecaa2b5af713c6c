/*
 * Singleton Folder rooted at the directory named by the DATA startup property with a separator
 * appended, from which it reads the help file readme.txt and the version file. Both getters log a
 * warning and return null when reading fails, so callers must handle null.
 */
package com.belnonex.hrmcp.file;

import com.belnonex.crypt.common.file.Folder;
import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyStartupProperties;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

public class HrmcpDataFolder extends Folder {
	
	private static final HrmcpDataFolder INSTANCE = new HrmcpDataFolder();
	
	public static final String FILENAME_HELP = "readme.txt";
	
	public static final String FILENAME_VERSION = "version";
	
	/**
	 * Runs once during class initialization, so the property is read only once and later changes
	 * to it are not seen.
	 */
	private HrmcpDataFolder() {
		String path = HrmcpCipherProxyStartupProperties.getInstance().getValue(HrmcpCipherProxyStartupProperties.DATA);
		path = path + File.separator;
		super.setPath(path);
	}
	
	public static HrmcpDataFolder getInstance() {
		return HrmcpDataFolder.INSTANCE;
	}
	
	public byte[] getHelpData() {
		byte[] helpData = null;
		try {
			helpData = readFile(FILENAME_HELP);
		} catch (IOException e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, "help\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\uff78\ufffd.", e);
		}
		return helpData;
	}
	
	public byte[] getVersionData() {
		byte[] versionData = null;
		try {
			versionData = readFile(FILENAME_VERSION);
		} catch (IOException e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, "version\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\uff78\ufffd.", e);
		}
		return versionData;
	}
	
}
