/*
 * Fair SynchronousQueue whose offer blocks until a consumer takes the task, so an executor that
 * hands it work waits instead of getting an immediate false.
 */
package com.belnonex.crypt.common.thread;

import java.util.concurrent.SynchronousQueue;

/**
 * ThreadPoolExecutorのQueueで使用するクラスであり、SynchronousQueueを継承した
 * 公平モードのキュー
 */
public class CommonSynchronousQueue extends SynchronousQueue<Runnable> {
    /**
     * コンストラクタ
     */
    public CommonSynchronousQueue(){
        super(true);
    }
    /**
     * タスクを挿入し、受け取られるまで待機する
     * @param e 追加するタスク
     * @return true：挿入成功、false：待機中に割り込み
     */
    @Override
    public boolean offer(Runnable e) {
        try {
            put(e);
            return true;
        } catch (InterruptedException ie) {
            return false;
        }
    }
}
