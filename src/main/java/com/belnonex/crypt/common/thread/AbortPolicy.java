/*
 * Rejection handler for a ThreadPoolExecutor that refuses every task it is given by throwing a
 * RejectedExecutionException without a message, so the submitting call fails.
 */
package com.belnonex.crypt.common.thread;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 受付拒否のRejectedExecutionHandler実装
 */
public class AbortPolicy implements RejectedExecutionHandler {
    /**
     * 未処理のタスクに対して常にRejectedExecutionExceptionを投げる
     * @param r タスク
     * @param executor スレッドプール
     * @throws RejectedExecutionException タスクがスレッドプールに受け付けられない場合
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        throw new RejectedExecutionException();
    }
}
