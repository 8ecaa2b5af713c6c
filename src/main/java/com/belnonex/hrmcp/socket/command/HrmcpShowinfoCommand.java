/*
 * Builds a plain-text status report: recvCommand appends key=value lines for the current time,
 * configured host and application endpoints, start time, version and OS, then a header, a divider
 * and one numbered row per registered connection. Values come from the HrmcpCommonIni,
 * HrmcpCipherProxyData and HrmcpDataFolder singletons and from JVM system properties. Rows come
 * from HrmcpSocketData.toString, whose fixed column widths line up under the header. The request
 * bytes are ignored, and sendCommand returns null.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.file.HrmcpDataFolder;
import com.belnonex.hrmcp.main.HrmcpCipherProxyData;
import com.belnonex.hrmcp.properties.HrmcpCommonIni;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.data.HrmcpSocketDataBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * 稼働情報を返すコマンドクラス。
 * 
 * [返送値]
 * now=現在時刻
 * host=ローカルIP/ローカル受付ポート,グローバル受付ポート
 * application=送信先アプリIP/送信先アプリポート
 * wakeup=起動時間
 * version=バージョン情報
 * os=OS名(OSバージョン) パッチレベル アーキテクチャ
 *   No.,           connect_ip,      c_connect_date,              post_ip,      p_connect_date,                     state,  mode
 *  - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
 * 以降、接続ごとに1行
 */
public class HrmcpShowinfoCommand extends HrmcpAbstractCommand {
    /**
     * Shared by every call; the pattern yields exactly 19 characters, the same width
     * HrmcpSocketData uses for its date columns.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Platform line separator, so the report's line breaks follow the host the proxy runs on.
     */
    private static final String lineEnd = System.getProperty("line.separator");

    private static final String KEY_NOW = "now=";
    private static final String KEY_HOST = "host=";
    private static final String KEY_APP = "application=";
    private static final String KEY_WAKEUP = "wakeup=";
    private static final String KEY_VERSION = "version=";
    private static final String KEY_OS = "os=";
    private static final String KEY_HEADER = "  No.,           connect_ip,      c_connect_date,              post_ip,      p_connect_date,                     state,  mode";
    private static final String KEY_LINE = " - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ";
    /**
     * Width of the right-aligned row number; the format "%5d" turns 1 into four spaces followed by
     * 1.
     */
    private static final int LEN_NO = 5;
    
    public HrmcpShowinfoCommand(HrmcpSocketData socketData) {
        super(socketData);
    }

    /**
     * クライアントに稼働情報と接続一覧を返送する。
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#recvCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary recvCommand(Binary data) {
        StringBuffer ret = new StringBuffer();
        ret.append(KEY_NOW);
        ret.append(dateFormat.format(new Date()));
        ret.append(lineEnd);
        
        ret.append(KEY_HOST);
        // Config values are appended as returned; StringBuffer writes a null value as the text
        // null.
        ret.append(HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_LOCAL_IP_ADDRESS));
        ret.append("/");
        ret.append(HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_LOCAL_ACCEPT_PORTNO));
        ret.append(",");
        ret.append(HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_GLOBAL_ACCEPT_PORTNO));
        ret.append(lineEnd);
        
        ret.append(KEY_APP);
        ret.append(HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_SEND_APP_IP_ADDRESS));
        ret.append("/");
        ret.append(HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_SEND_APP_PORTNO));
        ret.append(lineEnd);
        
        ret.append(KEY_WAKEUP);
        ret.append(HrmcpCipherProxyData.getInstance().getWakeupTime());
        ret.append(lineEnd);
        
        ret.append(KEY_VERSION);
        // Version bytes are decoded with the platform default charset.
        ret.append(new String(HrmcpDataFolder.getInstance().getVersionData()));
        ret.append(lineEnd);
        
        ret.append(KEY_OS);
        ret.append(System.getProperty("os.name"));
        ret.append("(");
        ret.append(System.getProperty("os.version"));
        ret.append(") ");
        // This property is not defined on every JVM; when it is absent, append writes null in its
        // place.
        ret.append(System.getProperty("sun.os.patch.level"));
        ret.append(" ");
        ret.append(System.getProperty("os.arch"));
        ret.append(lineEnd);
        
        ret.append(KEY_HEADER);
        ret.append(lineEnd);
        
        ret.append(KEY_LINE);
        ret.append(lineEnd);
        
        int i = 1;
        // getAllSocketData returns the live copy-on-write list, whose iterator walks a snapshot,
        // so connections added or removed while the report is built do not disturb the loop.
        Iterator<HrmcpSocketData> dataIte = HrmcpSocketDataBase.getInstance().getAllSocketData().iterator();
        while(dataIte.hasNext()) {
            // Row numbers start at 1 and follow list order, so they are positions in this report,
            // not stable connection ids.
            ret.append(String.format("%" + LEN_NO + "d", i));
            ret.append(", ");
            ret.append(dataIte.next().toString());
            ret.append(lineEnd);
            i++;
        }
        
        // The whole report is encoded with the platform default charset.
        return new Binary(ret.toString().getBytes());
    }
    
    
    /**
     * UNSUPPORTED
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#sendCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary sendCommand(Binary data) {
        return null;
    }
}
