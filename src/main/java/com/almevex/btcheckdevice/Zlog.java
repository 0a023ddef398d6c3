/*
 * Logging helpers that write to the Android log under the tag "Zlog", plus an uncaught-exception
 * handler that saves a crash report to a file. i and syso behave the same way. strException logs a
 * throwable's full stack trace, and setCrashException replaces the process-wide default handler.
 */
package com.almevex.btcheckdevice;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 自定义日志
 *
 */
public class Zlog {

    public static void i(String message) {
        Log.i("Zlog", message);
    }

    public static void syso(String message) {
        Log.i("Zlog", message);
    }

    public static void strException(Throwable e) {

        // A null throwable is ignored.
        if (e == null) return;

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String exceptionString = stringWriter.toString();
        printWriter.close();
        try {
            stringWriter.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        Zlog.syso(exceptionString);
    }


    public static void setCrashException(final Context context) {

        // Replaces any earlier default handler, which is not called afterwards; the report holds a
        // timestamp, the message and the stack trace.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                long time = System.currentTimeMillis();

                StringBuilder stringBuilder = new StringBuilder();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                stringBuilder.append(simpleDateFormat.format(new Date(time))).append(":\n");

                String message = e.getMessage();
                stringBuilder.append(message).append("\n");

                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);

                e.printStackTrace(printWriter);

                stringBuilder.append(stringWriter.toString());

                String crashStr = stringBuilder.toString();

                // The file sits in the app's external cache directory and is overwritten on each
                // crash, so only the latest report remains.
                File file = new File(context.getExternalCacheDir(), "crash.txt");

                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(crashStr.getBytes());
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                Zlog.syso(crashStr);
                // Exits with status 1 after writing and logging, which ends the process here
                // instead of passing the crash on to any other handler.
                System.exit(1);
            }
        });
    }

}
