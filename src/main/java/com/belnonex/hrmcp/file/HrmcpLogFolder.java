/*
 * Singleton Folder over the log directory, used to write the proxy's startup status file.
 */
package com.belnonex.hrmcp.file;

import com.belnonex.crypt.common.file.Folder;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyStartupProperties;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HrmcpLogFolder extends Folder {
	
	private static final HrmcpLogFolder INSTANCE = new HrmcpLogFolder();
	
	private static final String FILENAME_STARTUP_LOG = "cipherproxy_startstatus.log";
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	
	private HrmcpLogFolder() {
		String path = null;
		// Falls back to "../log" when the startup properties or the property are absent.
		if (HrmcpCipherProxyStartupProperties.getInstance() != null) {
			path = HrmcpCipherProxyStartupProperties.getInstance().getValue(HrmcpCipherProxyStartupProperties.LOG);
		}
		if (path == null) {
			path = "../log";
		}
		// The separator is appended after the fallback too, so the path always ends with one.
		path = path + File.separator;
		super.setPath(path);
	}
	
	public static HrmcpLogFolder getInstance() {
		return HrmcpLogFolder.INSTANCE;
	}
	
	/**
	 * Each call writes one entry of the form timestamp, tab, data, with the timestamp in
	 * yyyy/MM/dd HH:mm:ss.SSS; no line separator is added, and getBytes uses the platform default
	 * charset.
	 */
	public void addStartupLogFile(String data) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append(dateFormat.format(new Date()));
		sb.append("\t");
		sb.append(data);
		super.writeFile(FILENAME_STARTUP_LOG, sb.toString().getBytes());
	}
}
