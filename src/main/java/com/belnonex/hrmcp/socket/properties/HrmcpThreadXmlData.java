/*
 * Holds one dispatch rule read from the thread XML and decides whether a received message and its
 * socket satisfy it. Each condition is optional: a null status or prefix, or a mode value of 2,
 * skips that check, while 0 and 1 must equal the current state. agreeData() checks the prefix, the
 * status, the two crypt flags and then the debug mode, and returns the class name only if none of
 * them rejects.
 */
package com.belnonex.hrmcp.socket.properties;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.properties.HrmcpCommonIni;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.nio.channels.SocketChannel;

/**
 * <br>
 * xmlファイルでのcommandタグ。<br>
 * <br>
 * マッチングする属性があった場合のみ、そのスレッドを動かす。<br>
 * 複数マッチする場合は、一番最初に見つけたスレッドのみ実行する。<br>
 */
public class HrmcpThreadXmlData
{
    /** ソケットの状態 */
    private String status;
    /** 接頭文字<\r\n>は不要 */
    private String pre;
    /** 暗号通信。2の場合は判定しない */
    private int cryptMode;
    /** 暗号・暗号通信。2の場合は判定しない */
    private int sendCryptMode;
    /** テスト動作モード。2の場合は判定しない */
    private int debugMode;
    /** 実行するスレッドのクラス名 */
    private String className;
    
    /**
     * コンストラクタ。
     * 
     * @param status 該当状態。nullの場合判定をしない
     * @param pre 該当文字列。nullの場合判定をしない
     * @param cryptMode 暗号通信。2の場合のみ判定をしない
     * @param sendCryptMode 暗号・暗号化通信。2の場合のみ判定をしない
     * @param debugMode テスト動作モード。2の場合のみ判定をしない
     * @param className 実行するスレッドのクラス名
     */
    public HrmcpThreadXmlData(String status, String pre, int cryptMode, int sendCryptMode, int debugMode,
            String className)
    {
        this.status = status;
        this.pre = pre;
        this.cryptMode = cryptMode;
        this.sendCryptMode = sendCryptMode;
        this.debugMode = debugMode;
        this.className = className;
    }
    
    /**
     * 該当するclassを返す。
     * 
     * @param socketData ソケット外部情報
     * @param data サーバから受け取ったデータ
     * @return 該当したclass
     */
    public String agreeData(HrmcpSocketData socketData, Binary data)
    {
        // The prefix check comes first and needs no configuration lookup. With pre set to abc,
        // only data beginning with abc passes.
        if ((this.pre != null) && (data.startsWith(this.pre) == false)) return null;
        if ((this.status != null) && (this.status.equals(socketData.getStatus()) == false)) return null;
        int tempCryptMode = 0;
        // The global crypt flag is read from the configuration on each call and mapped to 1 or 0,
        // the same way the XML values are mapped.
        if (Boolean.parseBoolean(HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_CRYPT_MODE)))
        {
            tempCryptMode = 1;
        }
        int tempSendCryptMode = 0;
        if (socketData.isCryptMode())
        {
            tempSendCryptMode = 1;
        }
        // When the rule sets both flags, only one of them is compared. A connection whose local
        // port is the configured local accept port checks sendCryptMode against the socket's own
        // flag; any other port checks cryptMode against the configuration.
        if ((this.cryptMode != 2) && (this.sendCryptMode != 2))
        {
            // 両方指定時は受付ポートでどちらを判定するか決める
            int connectPort = ((SocketChannel) socketData.getConnectSocketKey().channel()).socket().getLocalPort();
            String lPort = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_LOCAL_ACCEPT_PORTNO);
            // With no local port configured, localPort stays -1. No real local port equals -1, so
            // the cryptMode branch is taken.
            int localPort = -1;
            if ((lPort != null) && (lPort.length() != 0))
            {
                localPort = Integer.parseInt(lPort);
            }
            if (connectPort == localPort)
            {
                if (this.sendCryptMode != tempSendCryptMode) return null;
            }
            else
            {
                if (this.cryptMode != tempCryptMode) return null;
            }
        }
        else
        {
            // Otherwise each flag that is not 2 is compared on its own. For example, cryptMode 1
            // with the configuration set to false gives 0, and the rule rejects.
            if ((this.cryptMode != 2) && (this.cryptMode != tempCryptMode)) return null;
            if ((this.sendCryptMode != 2) && (this.sendCryptMode != tempSendCryptMode)) return null;
        }
        int tempDebugMode = 0;
        if (socketData.isDebugMode())
        {
            tempDebugMode = 1;
        }
        // The debug flag comes from the socket data, which fixed it when the connection was
        // accepted.
        if ((this.debugMode != 2) && (this.debugMode != tempDebugMode)) return null;
        return this.className;
    }
}
