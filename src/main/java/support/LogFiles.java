/*
 * Keeps the application log as one UTF-8 file in the context's files directory, adding a line per
 * append call and reading the whole file back. append and readAll both lock the class, so a read
 * never sees a half-written line from a concurrent append. writeText and closeFinally are unlocked
 * helpers for any file.
 */
package support;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

// 应用日志：files 目录下的一个文本文件，每次追加一行
public final class LogFiles {

    /**
     * Must be set before logging does anything; until then append drops lines and readAll returns
     * an empty string.
     */
    public static volatile Context appContext;

    private static final String FILE_NAME = "raltalin.log";

    private LogFiles() {
    }

    public static synchronized void append(String line) {
        Context context = appContext;
        if (context == null) {
            return;
        }

        // Opens in append mode so earlier lines stay, and ends each call's text with a newline.
        try (FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true)) {
            output.write((line + "\n").getBytes(TextEncoding.CHARSET));
        } catch (IOException e) {
            // 日志写不进去时不影响调用方
        }
    }

    public static synchronized String readAll() {
        Context context = appContext;
        File file = context != null ? new File(context.getFilesDir(), FILE_NAME) : null;
        if (file == null || !file.exists()) {
            return "";
        }

        try {
            return new String(Files.readAllBytes(file.toPath()), TextEncoding.CHARSET);
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeText(File file, String text) throws IOException {
        // Replaces any existing contents, unlike append.
        Files.write(file.toPath(), text.getBytes(TextEncoding.CHARSET));
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
