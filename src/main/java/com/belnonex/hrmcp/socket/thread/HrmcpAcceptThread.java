/*
 * Runs one selector loop that accepts client connections on up to two configured ports and hands
 * readable sockets to worker threads. init() must run before the thread starts: it reads the
 * ports, fails if something already answers on one, and registers a non-blocking server channel
 * for each port. run() then accepts new sockets and registers each one for reading, together with
 * an HrmcpSocketData stored in HrmcpSocketDataBase. For read events it passes the matching socket
 * data to HrmcpThreadManager. Other threads use addChannel(), removeChannel() and close() to
 * register extra channels, tear down both sockets of a connection, or end the loop by closing the
 * shared selector.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyConf;
import com.belnonex.hrmcp.properties.HrmcpCommonIni;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.data.HrmcpSocketDataBase;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * <br>
 * 接続クライアントを複数登録して、何らかのアクションを起こした場合にそのクライアントを解析するクラス。<br>
 * 接続クライアントのデータはHrmcpSocketDataオブジェクトとしてHrmcpSocketDataBaseオブジェクトに保持している。<br>
 * 本クラスで新規接続をした場合、HrmcpSocketDataオブジェクトを生成し、常に接続を監視する。クライアントから送信があった場合はスレッドとして動かす。<br>
 */
public class HrmcpAcceptThread extends Thread
{
    /**
     * singleton実装。
     */
    private static final HrmcpAcceptThread INSTANCE = new HrmcpAcceptThread();
    
    /** I/Oイベントを監視するオブジェクト */
    private Selector selector;
    
    /**
     * singleton実装。
     * 
     * @return 唯一のHrmcpAcceptThreadインスタンス
     */
    public static HrmcpAcceptThread getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * 接続クライアントの登録・ポート監視の準備をする。処理は行わない。
     * 
     * @throws Exception 初期処理が異常終了の場合
     */
    public void init() throws Exception
    {
        String ip = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_LOCAL_IP_ADDRESS);
        String lPort = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_LOCAL_ACCEPT_PORTNO);
        String gPort = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_GLOBAL_ACCEPT_PORTNO);
        // At least one of the two ports must be set. Either one may be left empty to listen on the
        // other alone.
        if (((lPort == null) || (lPort.length() == 0)) && ((gPort == null) || (gPort.length() == 0)))
        {
            throw new Exception("common.ini not write portNo."); //$NON-NLS-1$
        }
        
        // The selector is created only here. Before init() runs, addChannel(), getSocketCount()
        // and close() find it null and do nothing.
        this.selector = Selector.open();
        
        // 内部LAN
        if ((lPort != null) && (lPort.length() != 0))
        {
            int lPortNo = Integer.parseInt(lPort);
            boolean isUsed = false;
            try
            {
                // This is a probe. If a plain connect to ip and the port succeeds, something is
                // already listening there, and startup fails with BindException. Any connect
                // failure is taken to mean the port is free.
                Socket socket = new Socket(ip, lPortNo);
                isUsed = true;
                socket.close();
            }
            catch (Exception e)
            {
                // nop
            }
            if (isUsed)
            {
                throw new BindException("local port used. " + lPort); //$NON-NLS-1$
            }
            
            ServerSocketChannel serverChannel = ServerSocketChannel.open();
            // SO_REUSEADDR lets the port be bound again while earlier connections on it are still
            // in TIME_WAIT.
            serverChannel.socket().setReuseAddress(true);
            serverChannel.socket().bind(new InetSocketAddress(ip, lPortNo));
            // A channel must be non-blocking before it can be registered with a selector;
            // register() throws otherwise.
            serverChannel.configureBlocking(false);
            serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);
        }
        
        // グローバル用
        if ((gPort != null) && (gPort.length() != 0))
        {
            int gPortNo = Integer.parseInt(gPort);
            boolean isUsed = false;
            try
            {
                // Same probe as for the local port, against the same ip.
                Socket socket = new Socket(ip, gPortNo);
                isUsed = true;
                socket.close();
            }
            catch (Exception e)
            {
                // nop
            }
            if (isUsed)
            {
                throw new BindException("global port used. " + gPort); //$NON-NLS-1$
            }
            
            ServerSocketChannel serverChannel = ServerSocketChannel.open();
            serverChannel.socket().setReuseAddress(true);
            // Unlike the local port, the global port binds to the wildcard address and accepts on
            // every interface; ip is used only for the probe above.
            serverChannel.socket().bind(new InetSocketAddress(gPortNo));
            serverChannel.configureBlocking(false);
            serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);
        }
    }
    
    /**
     * 各ポートに接続した場合や、ソケットからの送信があった場合にスレッドを実行する。
     */
    @Override
    public void run()
    {
        try
        {
            // Values below 2 or above 1200 fall back to 1200. A missing or non-numeric value makes
            // parseInt throw, and the outer Throwable handler then ends run() before the loop
            // starts.
            String socketNum = HrmcpCipherProxyConf.getInstance().getValue(HrmcpCipherProxyConf.KEY_MAX_SOCKET_NUM);
            int maxSocket = Integer.parseInt(socketNum);
            if ((maxSocket < 2) || (maxSocket > 1200))
            {
                maxSocket = 1200;
            }
            // select() blocks until at least one key is ready and never returns a negative count.
            // The loop therefore ends only when select() throws, for example after close() has
            // closed the selector.
            while (this.selector.select() >= 0)
            {
                for (Iterator<SelectionKey> keys = this.selector.selectedKeys().iterator(); keys.hasNext();)
                {
                    SelectionKey key = keys.next();
                    // The key must be removed from the selected set by hand. Otherwise it is
                    // reported again on the next select() even if nothing new happened.
                    keys.remove();
                    // A key cancelled by removeChannel() on a worker thread can still show up here
                    // and is skipped.
                    if (key.isValid() == false)
                    {
                        continue;
                    }
                    SocketChannel socketChannel = null;
                    try
                    {
                        if (key.isAcceptable())
                        {
                            ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
                            socketChannel = serverChannel.accept();
                            // Each stored entry counts as two sockets, plus two for the connection
                            // being accepted. With maxSocket 1200, 599 stored entries give 1200
                            // and the connection is kept; 600 give 1202, and the new socket is
                            // closed.
                            if ((HrmcpSocketDataBase.getInstance().getAllSocketData().size() * 2 + 2) > maxSocket)
                            {
                                TraceLog.getLoggerInstance().log(Level.WARNING, "accept over."
                                        + this.selector.keys().size() + "maxSocket=" + maxSocket);
                                socketChannel.close();
                                // continue skips registration, so a rejected socket never gets an
                                // HrmcpSocketData.
                                continue;
                            }
                            TraceLog.getLoggerInstance().log(
                                    Level.FINEST,
                                    "[connect_start] ip = "
                                            + socketChannel.socket().getInetAddress().getHostAddress());
                            TraceLog.getLoggerInstance().log(Level.FINEST,
                                    "[connect_start] port = " + socketChannel.socket().getPort());
                            String strDebugMode =
                                    HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_DEBUG_MODE);
                            // The debug flag is read at accept time and fixed into the socket
                            // data. HrmcpThreadXmlData later compares its debugMode with this
                            // value.
                            boolean debugMode = Boolean.parseBoolean(strDebugMode);
                            String lPort =
                                    HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_LOCAL_ACCEPT_PORTNO);
                            int localPort = -1;
                            if ((lPort != null) && (lPort.length() != 0))
                            {
                                localPort = Integer.parseInt(lPort);
                            }
                            String status = ""; //$NON-NLS-1$
                            // The port the connection arrived on sets the first expected step. The
                            // configured local port starts at wating_ip, and any other port at
                            // wating_helloX. The dispatch rules compare their status attribute
                            // with this value.
                            if (serverChannel.socket().getLocalPort() == localPort)
                            {
                                status = "wating_ip"; //$NON-NLS-1$
                            }
                            else
                            {
                                status = "wating_helloX"; //$NON-NLS-1$
                            }
                            socketChannel.configureBlocking(false);
                            // The key returned here becomes the connect socket key of the new
                            // socket data.
                            SelectionKey selectKey = socketChannel.register(this.selector, SelectionKey.OP_READ);
                            HrmcpSocketData socketData = new HrmcpSocketData(selectKey, status, debugMode);
                            HrmcpSocketDataBase.getInstance().addSocketData(socketData);
                        }
                        else if (key.isReadable())
                        {
                            socketChannel = (SocketChannel) key.channel();
                            TraceLog.getLoggerInstance().log(
                                    Level.FINEST,
                                    "[selector recv] ip = "
                                            + socketChannel.socket().getInetAddress().getHostAddress());
                            // The lookup is by socket. A read on a socket already removed from the
                            // database gives null and is skipped.
                            HrmcpSocketData socketData =
                                    HrmcpSocketDataBase.getInstance().getSocketData(socketChannel.socket());
                            if (socketData == null)
                            {
                                continue;
                            }
                            
                            // A worker is started only while the status begins with wating_ or
                            // equals received_data. In any other status the read event is not
                            // acted on here.
                            if (socketData.getStatus().startsWith("wating_")
                                    || socketData.getStatus().equals("received_data"))
                            {
                                // One HrmcpSocketData can own two channels. inSocket is true when
                                // the event came on the connect socket and false otherwise;
                                // workers use it to choose where to reply and how to mark queued
                                // data.
                                if (socketChannel.equals(socketData.getConnectSocketKey().channel()))
                                {
                                    socketData.setInSocket(true);
                                }
                                else
                                {
                                    socketData.setInSocket(false);
                                }
                                // This loop never reads the bytes itself; reading and handling are
                                // left to the thread manager.
                                HrmcpThreadManager.getInstance().newRecvThread(socketData);
                            }
                        }
                        else if (key.isWritable())
                        {
                            try
                            {
                                // Write-ready keys are not handled here. The short pause keeps a
                                // key registered for writing from making the loop spin.
                                sleep(10);
                            }
                            catch (InterruptedException e)
                            {
                                TraceLog.getLoggerInstance().log(Level.FINEST, "sleep error", e); //$NON-NLS-1$
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure while handling one key affects only that key. A connection
                        // with socket data is removed through removeChannel(); a bare socket is
                        // just closed; then the loop goes on with the next key.
                        TraceLog.getLoggerInstance().log(Level.WARNING, "accept error.", e);
                        if (socketChannel != null)
                        {
                            try
                            {
                                HrmcpSocketData socketData =
                                        HrmcpSocketDataBase.getInstance().getSocketData(socketChannel.socket());
                                if (socketData != null)
                                {
                                    removeChannel(socketData);
                                }
                                else
                                {
                                    socketChannel.close();
                                }
                            }
                            catch (IOException e1)
                            {
                                TraceLog.getLoggerInstance().log(Level.WARNING, "close error.", e1);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            TraceLog.getLoggerInstance().log(Level.WARNING, "selection error", t);
        }
        // Reached once the loop has ended with an exception. The selector is not closed here.
        if (this.selector.isOpen())
        {
            TraceLog.getLoggerInstance().log(Level.FINEST,
                    "Accept End." + this.selector.keys().size() + " isOpen? " + this.selector.isOpen());
        }
    }
    
    /**
     * ソケットを登録する。
     * 
     * @param channel 登録するソケット
     * @param ops 登録するソケットの種類
     * @return 登録したソケットのSelectionKey。selector未生成の場合はnull
     * @throws ClosedChannelException サーバが停止していた場合
     */
    public SelectionKey addChannel(SelectableChannel channel, int ops) throws ClosedChannelException
    {
        // Returns null instead of throwing when init() has not run, so callers must check the
        // result.
        if (this.selector == null)
        {
            TraceLog.getLoggerInstance().log(Level.FINEST, "selector null");
            return null;
        }
        return channel.register(this.selector, ops);
    }
    
    /**
     * ソケットを削除する。
     * 
     * @param socketData 外部情報クラス
     */
    public void removeChannel(HrmcpSocketData socketData)
    {
        try
        {
            SocketChannel channel = (SocketChannel) socketData.getConnectSocketKey().channel();
            // Each database entry is removed before its socket is shut down, so a later read event
            // on that socket finds no data and is skipped.
            HrmcpSocketDataBase.getInstance().removeSocketData(channel.socket());
            // Input and output are shut down before close. An IOException at any step is logged,
            // and the remaining steps are skipped.
            channel.socket().shutdownInput();
            channel.socket().shutdownOutput();
            channel.close();
            if (socketData.getPostSocketKey() != null)
            {
                channel = (SocketChannel) socketData.getPostSocketKey().channel();
                HrmcpSocketDataBase.getInstance().removeSocketData(channel.socket());
                channel.socket().shutdownInput();
                channel.socket().shutdownOutput();
                channel.close();
            }
        }
        catch (IOException e)
        {
            TraceLog.getLoggerInstance().log(Level.INFO, "channel not close.", e);
        }
    }
    
    /**
     * 選択しているチャンネル数を返す。
     * 
     * @return 選択しているチャンネル数
     */
    public int getSocketCount()
    {
        if (this.selector == null)
        {
            TraceLog.getLoggerInstance().log(Level.FINEST, "selector null");
            return 0;
        }
        // Counts every registered key, including the listening server channels and cancelled keys
        // not yet flushed by a select(), so it is not the number of clients.
        return this.selector.keys().size();
    }
    
    /**
     * 接続が有ろうと無かろうと終了する。
     */
    public void close()
    {
        if (this.selector == null)
        {
            TraceLog.getLoggerInstance().log(Level.FINEST, "selector null");
            return;
        }
        try
        {
            // Closing the selector makes select() in run() fail, which ends the loop. Registered
            // channels are deregistered but not closed by this call.
            this.selector.close();
        }
        catch (IOException e)
        {
            TraceLog.getLoggerInstance().log(Level.INFO, "selector not close.", e);
        }
    }
}
