/*
 * Handles an uncaught exception by appending the thread name and full stack trace through
 * LogFiles, then passes the same thread and error to the handler given at construction, if there
 * is one. A failure while logging is only written to logcat, so the error is still passed on.
 */
package support;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

// 未捕获异常先写入日志，再交给原来的处理器
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            LogFiles.append("crash in " + thread.getName() + ": " + trace);
        } catch (Throwable e) {
            Log.w("Raltalin", "crash log failed", e);
        }

        if (this.previous != null) {
            this.previous.uncaughtException(thread, error);
        }
    }
}
