/*
 * Reports a crash before the app dies. The uncaught throwable's stack trace is written to a string
 * and sent through ServInt.sendToServer on a background task. The crash then goes to the handler
 * that was the default when this object was built.
 */
package ru.alrelia.exception;

import android.os.AsyncTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import ru.alrelia.util.ServInt;

/**
 * Обработчик исключительной ситуации, которая произошла
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private String mURL;

    public ExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        try {
            SendToServerAsync sendAsync = new SendToServerAsync();
            // get() blocks the crashing thread until the send has finished. The thread pool
            // executor keeps the task from queuing behind other AsyncTasks on the serial executor.
            // Any failure is printed and swallowed, so the previous handler still runs.
            sendAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stacktrace).get();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // Passes the crash on to the previous handler, so the usual crash handling still runs
        // after the report is sent.
        defaultUEH.uncaughtException(t, e);
    }

    private class SendToServerAsync extends AsyncTask<String ,Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String stacktrace = params[0];
            try {
                ServInt.sendToServer(stacktrace);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
