/*
 * Holds one shared JDK logger named "TraceLog" behind a singleton, used in two steps: init sets
 * its level and attaches a handler with a formatter, and end flushes and closes every handler
 * attached to it. The logger is static, so callers going through the instance or through
 * getLoggerInstance share one level and one set of handlers.
 */
package com.belnonex.crypt.common.log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * 共通のトレースログ
 */
public class TraceLog {
    /** インスタンス */
    private static final TraceLog INSTANCE = new TraceLog();

    /** ログレベル対応表 */
    private static final Level[] LOG_LEVEL = { Level.ALL, Level.FINEST, Level.INFO,
            Level.WARNING, Level.SEVERE };

    /** ロガーインスタンス */
    private final static Logger logger = Logger.getLogger("TraceLog");

    /**
     * コンストラクタ
     */
    protected TraceLog() {
        // do nothing
    }

    /**
     *  インスタンスを取得
     * @return 当クラスのインスタンス
     */
    public static TraceLog getInstance() {
        return INSTANCE;
    }

    /**
     * ロガーインスタンスを取得する
     * @return ロガーインスタンス
     */
    public static Logger getLoggerInstance() {
        return logger;
    }

    /**
     * ログ出力を開始する
     * @param traceLv  トレースログレベル
     * @param handler  ロギング結果を出力するハンドラ。
     *                 指定なしの場合、ファイルログ出力になる。
     * @param formatter  ロギング結果をフォーマットする。
     *                   指定なしの場合、タイムスタンプ、ログレベル、メッセージを出力する。
     * @throws SecurityException
     *   セキュリティマネージャが、新しい FileHandler の作成を許可しないとき。
     * @throws IOException
     *   ロギングファイルを開けないとき。
     */
    public void init(int traceLv, FileHandler handler, Formatter formatter)
            throws SecurityException, IOException {
        // traceLv indexes LOG_LEVEL, so it must be 0 to 4, or an ArrayIndexOutOfBoundsException is
        // thrown; for example 2 selects INFO, so FINE and FINEST records are dropped.
        logger.setLevel(LOG_LEVEL[traceLv]);

        FileHandler useHandler = handler;
        if (useHandler == null) {
            // The no-argument FileHandler takes its file pattern and settings from the LogManager
            // configuration, and opening that file can throw the declared IOException.
            useHandler = new FileHandler();
        }

        Formatter useFormatter = formatter;
        if (useFormatter == null) {
            useFormatter = new SimpleFormatter();
        }

        useHandler.setFormatter(useFormatter);
        // Each call adds one more handler, so calling init twice sends every record through both.
        logger.addHandler(useHandler);
    }

    /**
     * ログ出力を終了する
     */
    public void end() {
        // 全ての Handler をフラッシュしてからクローズする。
        Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].flush();
            handlers[i].close();
        }
    }
}
