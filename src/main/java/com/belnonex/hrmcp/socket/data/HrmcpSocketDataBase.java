/*
 * Shared registry of HrmcpSocketData entries in one eagerly created singleton. It is backed by a
 * CopyOnWriteArrayList, so iteration sees a stable snapshot while other threads add or remove
 * entries. Entries are found by matching a socket against the connect or post channel of each
 * entry.
 */
package com.belnonex.hrmcp.socket.data;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HrmcpSocketDataBase {
    private static final HrmcpSocketDataBase INSTANCE = new HrmcpSocketDataBase();
    
    private CopyOnWriteArrayList<HrmcpSocketData> socketDatas;
    
    private HrmcpSocketDataBase() {
        this.socketDatas = new CopyOnWriteArrayList<HrmcpSocketData>();
    }
    
    public static HrmcpSocketDataBase getInstance() {
        return INSTANCE;
    }
    
    /**
     * Linear scan that returns the first entry whose connect or post socket equals the argument,
     * or null if none does; entries without a post channel are checked on the connect side only.
     */
    public HrmcpSocketData getSocketData(Socket connect) {
        HrmcpSocketData ret = null;
        Iterator<HrmcpSocketData> dataIte = this.socketDatas.iterator();
        while(dataIte.hasNext()) {
            HrmcpSocketData temp = dataIte.next();
            Socket socket = ((SocketChannel)temp.getConnectSocketKey().channel()).socket();
            if(socket.equals(connect)) {
                ret = temp;
                break;
            }
            
            if (temp.getPostSocketKey() == null) {
            	continue;
            }
            Socket postSocket = ((SocketChannel)temp.getPostSocketKey().channel()).socket();
            if(postSocket.equals(connect)) {
                ret = temp;
                break;
            }
        }
        return ret;
    }
    
    public List<HrmcpSocketData> getAllSocketData() {
        // Returns the live list itself rather than a copy, so callers can change the registry
        // through it.
        return this.socketDatas;
    }
    
    public void addSocketData(HrmcpSocketData socketData) {
        this.socketDatas.add(socketData);
    }
    
    public void removeSocketData(Socket connect) {
        HrmcpSocketData data = getSocketData(connect);
        if(data != null) {
            // remove relies on the equals HrmcpSocketData inherits, which compares identity, so
            // only the instance just found is dropped.
            this.socketDatas.remove(data);
        }
    }
}
