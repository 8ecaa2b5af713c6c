/*
 * Singleton Folder over the directory named by the TEMP startup property; it adds no methods
 * beyond getInstance.
 */
package com.belnonex.hrmcp.file;

import com.belnonex.crypt.common.file.Folder;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyStartupProperties;

import java.io.File;

public class HrmcpTempFolder extends Folder {

	private static final HrmcpTempFolder INSTANCE = new HrmcpTempFolder();

	private HrmcpTempFolder() {
		// Without startup properties setPath is skipped, as in the key folder.
		if (HrmcpCipherProxyStartupProperties.getInstance() == null) {
			return;
		}
		String path = HrmcpCipherProxyStartupProperties.getInstance().getValue(HrmcpCipherProxyStartupProperties.TEMP);
		path = path + File.separator;
		super.setPath(path);
	}

	public static HrmcpTempFolder getInstance() {
		return HrmcpTempFolder.INSTANCE;
	}
}
