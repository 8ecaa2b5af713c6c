/*
 * Answers a HELLOX message from a newly accepted client. HrmcpHelloxCommand builds the reply,
 * which is sent on the connect socket, and the reply decides the next status. The crypt-mode
 * success reply leads to wating_pkey and the uncrypted success reply to wating_data; any other
 * reply, or a failed send, removes the connection.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpHelloxCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * <br>
 * 画面クライアントを受け付けてHELLOXを確認した後に実行される。
 * 画面クライアントに接続の適正確認を行う。
 */
public class HrmcpHelloxThread extends HrmcpThread
{
    /**
     * コンストラクタ。
     * 
     * @param socketData ソケット情報
     * @param data サーバから受け取ったデータ
     */
    public HrmcpHelloxThread(HrmcpSocketData socketData, Binary data)
    {
        super(socketData, data);
    }
    
    /**
     * {@inheritDoc} .
     */
    @Override
    public void exec()
    {
        HrmcpHelloxCommand command = new HrmcpHelloxCommand(this.socketData);
        Binary res = command.recvCommand(this.data);
        boolean isNg = false;
        try
        {
            send(res, (SocketChannel) this.socketData.getConnectSocketKey().channel());
        }
        catch (IOException e)
        {
            isNg = true;
        }
        String status = ""; //$NON-NLS-1$
        if (res.equals(HrmcpHelloxCommand.RET_SUCCESS_CRYPTMODE))
        {
            status = "wating_pkey"; //$NON-NLS-1$
        }
        else if (res.equals(HrmcpHelloxCommand.RET_SUCCESS_UNCRYPTMODE))
        {
            status = "wating_data"; //$NON-NLS-1$
        }
        else
        {
            isNg = true;
        }
        if (isNg)
        {
            HrmcpAcceptThread.getInstance().removeChannel(this.socketData);
        }
        else
        {
            // The status is set before reads are re-enabled, so the next read event is dispatched
            // against the new status.
            this.socketData.setStatus(status);
            this.socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
            // A post socket may not exist yet at this step, so it is re-armed only when present.
            if (this.socketData.getPostSocketKey() != null)
            {
                this.socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
            }
        }
    }
}
