/*
 * Holds the state of one proxied connection: the connecting application's channel key, the post
 * channel key once it is connected, a status string, crypt and debug flags, the session key,
 * connect times, a direction flag and a queue of pending sends. The constructor and
 * setPostSocketKey stamp and log connection times, and setStatus logs each transition. toString
 * renders a fixed-width row for the showinfo report. Instances are shared through
 * HrmcpSocketDataBase, which finds them by either socket.
 */
package com.belnonex.hrmcp.socket.data;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.security.CommonKey;

import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

/**
 * SocketChannelの情報を保持するクラス。
 */
public class HrmcpSocketData {
    // socket接続後のログ出力用時刻フォーマット
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Column widths for toString; String.format pads to at least these widths but never truncates,
     * so a longer value pushes later columns right.
     */
    private static final int LEN_IP_PORT = 20;
    /**
     * Matches the 19 characters of a yyyy/MM/dd HH:mm:ss timestamp.
     */
    private static final int LEN_TIME = 19;
    private static final int LEN_STATUS = 25;
    /**
     * Wide enough for "false", so "true" is padded to " true".
     */
    private static final int LEN_CRYPT_MODE = 5;
    private static final String JOIN_STR = ", ";
    private static final String JOIN_STR_IP = "/";
    
    // 上位アプリとのチャンネル
    private SelectionKey connectSocketKey;
    
    // ＩＰＡとのチャンネル
    private SelectionKey postSocketKey;
    
    // 通信状態
    private String status;
    
    // 暗号モード
    private boolean cryptMode = false;
    
    /**
     * Set only in the constructor and never changed afterwards.
     */
    private boolean debugMode = false;
    
    // 共通鍵情報
    private CommonKey cryptKey;
    
    // 上位アプリからの接続時刻
    private String connectTime;
    
    // IPAへの接続時刻
    private String postConnectTime;
    
    // INソケットからの送信かどうかのフラグ
    private boolean inSocket;
    
    /**
     * A ConcurrentLinkedQueue, so different threads can add and poll without locking; it has no
     * size limit and is created once per connection.
     */
    private Queue<HrmcpSendData> dataQueue;
    
    public HrmcpSocketData(SelectionKey connectSocketKey, String status, boolean debugMode) {
        this.connectSocketKey = connectSocketKey;
        this.status = status;
        this.debugMode = debugMode;
        // The connect time is fixed here; the post time stays null until setPostSocketKey is
        // called.
        this.connectTime = dateFormat.format(new Date());
        this.dataQueue = new ConcurrentLinkedQueue<HrmcpSendData>();
        TraceLog.getLoggerInstance().log(Level.INFO, "[connect_recv] " + this.connectTime, new Object[]{this});
    }

    public SelectionKey getConnectSocketKey() {
        return connectSocketKey;
    }

    public SelectionKey getPostSocketKey() {
        return postSocketKey;
    }

    public void setPostSocketKey(SelectionKey postSocketKey) {
        this.postSocketKey = postSocketKey;
        // Each call restamps the post connect time, so it always records the latest post
        // connection.
        this.postConnectTime = dateFormat.format(new Date());
        TraceLog.getLoggerInstance().log(Level.INFO, "[connect_post] " + this.postConnectTime, new Object[]{this});
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Logged before assigning, so the message shows both the old and the new status.
        TraceLog.getLoggerInstance().log(Level.INFO, "[change_status] " + this.status + "->" + status, new Object[]{this});
        this.status = status;
    }

    public boolean isCryptMode() {
        return cryptMode;
    }

    public void setCryptMode(boolean cryptMode) {
        this.cryptMode = cryptMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public CommonKey getCryptKey() {
        return cryptKey;
    }

    public void setCryptKey(CommonKey cryptKey) {
        this.cryptKey = cryptKey;
    }

    public String getConnectTime() {
        return connectTime;
    }

    public String getPostConnectTime() {
        return postConnectTime;
    }

    public boolean isInSocket() {
        return inSocket;
    }

    public void setInSocket(boolean inSocket) {
        this.inSocket = inSocket;
    }

    public Queue<HrmcpSendData> getDataQueue() {
        return dataQueue;
    }

    public void addSendData(HrmcpSendData sendData) {
        // Appends to the tail, with no size limit or duplicate check.
        this.dataQueue.add(sendData);
    }

    /**
     * [debugコマンド用]<br/>
     * connect_IP/port, connect_date, post_IP/port, post_date, state, cryptmode<br/>
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        // connectSocketKey must be non-null here; only the post channel is optional.
        Socket connectSocket = ((SocketChannel)this.connectSocketKey.channel()).socket();
        String connect = connectSocket.getInetAddress().getHostAddress();
        connect += JOIN_STR_IP + String.valueOf(connectSocket.getPort());
        // Right-aligns ip/port in 20 characters; a 17-character value gets three leading spaces.
        ret.append(String.format("%" + LEN_IP_PORT + "s", connect));
        ret.append(JOIN_STR);
        ret.append(String.format("%" + LEN_TIME + "s", this.connectTime));
        ret.append(JOIN_STR);

        if(this.postSocketKey != null) {
            Socket postSocket = ((SocketChannel)this.postSocketKey.channel()).socket();
            String postConnect = postSocket.getInetAddress().getHostAddress();
            postConnect += JOIN_STR_IP + String.valueOf(postSocket.getPort());
            ret.append(String.format("%" + LEN_IP_PORT + "s", postConnect));
            ret.append(JOIN_STR);
            ret.append(String.format("%" + LEN_TIME + "s", this.postConnectTime));
        } else {
            ret.append(String.format("%" + LEN_IP_PORT + "s", ""));
            ret.append(JOIN_STR);
            ret.append(String.format("%" + LEN_TIME + "s", ""));
        }
        ret.append(JOIN_STR);
        // A null status is rendered as the text null.
        ret.append(String.format("%" + LEN_STATUS + "s", this.status));
        ret.append(JOIN_STR);
        ret.append(String.format("%" + LEN_CRYPT_MODE + "s", String.valueOf(this.cryptMode)));
        return ret.toString();
    }
}
