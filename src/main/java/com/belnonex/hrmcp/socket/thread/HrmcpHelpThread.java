/*
 * Replies to a help request with the text HrmcpHelpCommand produces, followed by CRLF, on the
 * connect socket, then re-arms reading on both sockets. The status is left unchanged.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpHelpCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * <br>
 * 接続クライアントがhelpコマンドを指定した場合に実行される。
 * 接続クライアントに送信する文字列一覧を返す。
 */
public class HrmcpHelpThread extends HrmcpThread
{
    /**
     * コンストラクタ。
     * 
     * @param socketData ソケット情報
     * @param data サーバから受け取ったデータ
     */
    public HrmcpHelpThread(HrmcpSocketData socketData, Binary data)
    {
        super(socketData, data);
    }
    
    /**
     * {@inheritDoc} .
     */
    @Override
    public void exec()
    {
        HrmcpHelpCommand command = new HrmcpHelpCommand(this.socketData);
        Binary res = command.recvCommand(this.data);
        try
        {
            // A failed send is ignored, and the connection is kept.
            res = res.concat(false, "\r\n".getBytes());
            send(res, (SocketChannel) this.socketData.getConnectSocketKey().channel());
        }
        catch (IOException e)
        {
            // nop
        }
        // Reading is re-armed even after a send failure. The post key is optional, as in
        // HrmcpHelloxThread.
        this.socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
        if (this.socketData.getPostSocketKey() != null)
        {
            this.socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
        }
    }
}
