/*
 * Handles data that arrives in the encrypted-transfer stage. It sets the status to received_data,
 * passes the data through HrmcpXsendCommand and splits the reply on CRLF. Lines starting with
 * __over__ or __error__ become the result; the other lines are queued on the socket data as
 * HrmcpSendData. If the result is not RET_SUCCESS, it is sent back to the side the data came from
 * and both sockets are removed. Otherwise the status returns to wating_data, and both keys are set
 * back to reading once nothing is queued.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpXsendCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSendData;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.properties.HrmcpThreadXml;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * <br>
 * XsendコマンドのOKが来た後に実行される。
 */
public class HrmcpCryptThread extends HrmcpThread
{
    /**
     * コンストラクタ。
     * 
     * @see com.belnonex.hrmcp.socket.thread.HrmcpThread#HrmcpThread(com.belnonex.hrmcp.socket.data.HrmcpSocketData, com.belnonex.crypt.common.util.Binary)
     * @param socketData ソケット情報
     * @param data サーバから受け取ったデータ
     */
    public HrmcpCryptThread(HrmcpSocketData socketData, Binary data)
    {
        super(socketData, data);
    }
    
    /**
     * {@inheritDoc} .
     */
    @Override
    public void exec()
    {
        // Setting received_data before the command runs lets the accept loop start another worker
        // for this socket data if either socket becomes readable meanwhile.
        this.socketData.setStatus("received_data"); //$NON-NLS-1$
        HrmcpXsendCommand command = new HrmcpXsendCommand(this.socketData);
        Binary res = command.sendCommand(this.data);
        SocketChannel socketChannel = null;
        if (this.socketData.isInSocket())
        {
            socketChannel = (SocketChannel) this.socketData.getPostSocketKey().channel();
        }
        else
        {
            socketChannel = (SocketChannel) this.socketData.getConnectSocketKey().channel();
        }
        boolean isNg = false;
        // Splitting on CRLF can leave empty pieces, for example between two consecutive CRLFs;
        // these are skipped below.
        List<byte[]> recv = res.split("\r\n");
        List<Binary> otherData = new LinkedList<Binary>();
        for (int i = 0; i < recv.size(); i++)
        {
            Binary line = new Binary(recv.get(i));
            if (line.length() == 0)
            {
                continue;
            }
            // A marker line replaces res, so when several appear the last one is the result. Each
            // marker also reworks the most recently queued piece: a blank piece is dropped, and
            // any other piece is cut at its last CRLF and put back.
            if (line.startsWith("__over__") || line.startsWith("__error__"))
            {
                res = line;
                if (otherData.size() != 0)
                {
                    Binary temp = otherData.remove(otherData.size() - 1);
                    if (new String(temp.getBytes()).trim().length() != 0)
                    {
                        temp = temp.subBinary(0, temp.lastIndexOf("\r\n"));
                        otherData.add(temp);
                    }
                }
            }
            else
            {
                otherData.add(line);
            }
        }
        if (otherData.size() != 0)
        {
            for (int i = 0; i < otherData.size(); i++)
            {
                Binary temp = otherData.get(i);
                // For every piece except the last, the next piece is run through the dispatch
                // rules. If that piece would go to a class other than this one, the current piece
                // loses its final two bytes, or is skipped if it is just CRLF or empty. For pieces
                // [A, B] where B matches another rule, A is queued without its last two bytes and
                // B is queued unchanged.
                if ((i + 1) < otherData.size())
                {
                    String className = HrmcpThreadXml.getInstance().agreeData(this.socketData, otherData.get(i + 1));
                    if ((className != null) && (className.equals(HrmcpCryptThread.class.getCanonicalName()) == false))
                    {
                        if (temp.equals("\r\n") || (temp.length() == 0))
                        {
                            continue;
                        }
                        temp = temp.subBinary(0, temp.length() - 2);
                    }
                }
                // Queued data carries the negation of isInSocket, so data that came in on the
                // connect socket is marked false, and data from the post socket is marked true.
                HrmcpSendData sendData = new HrmcpSendData(!this.socketData.isInSocket(), temp);
                this.socketData.addSendData(sendData);
                TraceLog.getLoggerInstance().log(Level.INFO, "otherData(" + i + ") = " + new String(temp.getBytes()),
                        new Object[]{this.socketData});
            }
        }
        // res is the whole command reply if no marker line was seen, otherwise the last marker
        // line.
        if (res.equals(HrmcpXsendCommand.RET_SUCCESS) == false)
        {
            this.socketData.setStatus("xsend_fail"); //$NON-NLS-1$
            TraceLog.getLoggerInstance().log(Level.WARNING, "res = " + new String(res.getBytes()),
                    new Object[]{this.socketData});
            isNg = true;
            // The result, with CRLF added, goes back to the socket the data came from: the connect
            // socket when inSocket is true. A send failure is ignored, since the connection is
            // removed next.
            SelectionKey replyKey = this.socketData.isInSocket() ? this.socketData.getConnectSocketKey()
                    : this.socketData.getPostSocketKey();
            if (replyKey.isValid())
            {
                socketChannel = (SocketChannel) replyKey.channel();
                try
                {
                    res = res.concat(false, "\r\n".getBytes());
                    send(res, socketChannel);
                }
                catch (IOException e)
                {
                    // nop
                }
            }
        }
        if (isNg)
        {
            HrmcpAcceptThread.getInstance().removeChannel(this.socketData);
        }
        else
        {
            this.socketData.setStatus("wating_data"); //$NON-NLS-1$
            // While data is still queued, the interest ops are left untouched and only the queue
            // size is logged.
            if (this.socketData.getDataQueue().size() == 0)
            {
                this.socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
                this.socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
            }
            else
            {
                TraceLog.getLoggerInstance().log(Level.FINEST,
                        "data count = " + this.socketData.getDataQueue().size(), new Object[]{this.socketData});
            }
        }
    }
}
