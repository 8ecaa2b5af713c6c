/*
 * Handles the first message on a connection accepted on the local port. It sets the status to
 * received_ip, lets HrmcpIpCommand process the data and sends the reply on the connect socket. The
 * connection stays only if the send worked and the reply equals one of HrmcpHelloxCommand's two
 * success values. In that case the status becomes wating_data and both sockets go back to reading;
 * otherwise both are removed.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpHelloxCommand;
import com.belnonex.hrmcp.socket.command.HrmcpIpCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * <br>
 * ローカルから画面クライアントを受け付けた後に実行される。
 */
public class HrmcpFirstConnectLocalThread extends HrmcpThread
{
    /**
     * コンストラクタ。
     * 
     * @param socketData ソケット情報
     * @param data サーバから受け取ったデータ
     */
    public HrmcpFirstConnectLocalThread(HrmcpSocketData socketData, Binary data)
    {
        super(socketData, data);
    }
    
    /**
     * {@inheritDoc} .
     */
    @Override
    public void exec()
    {
        this.socketData.setStatus("received_ip"); //$NON-NLS-1$
        HrmcpIpCommand command = new HrmcpIpCommand(this.socketData);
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
        if ((res.equals(HrmcpHelloxCommand.RET_SUCCESS_CRYPTMODE) || res.equals(HrmcpHelloxCommand.RET_SUCCESS_UNCRYPTMODE))
                && (isNg == false))
        {
            this.socketData.setStatus("wating_data"); //$NON-NLS-1$
            this.socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
            // The post key is used without a null check, so a post socket must exist once this
            // step has succeeded.
            this.socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
        }
        else
        {
            HrmcpAcceptThread.getInstance().removeChannel(this.socketData);
        }
    }
}
