/*
 * Collects the device log on a background thread and then finishes the crash report.
 * doInBackground runs logcat once in dump mode with the threadtime format and stores the output in
 * log. onPostExecute passes log to CrashHandler.startEmailIntent, dismisses the dialog, finishes
 * the CrashHandler and exits the process. Cancelling the task destroys the logcat process.
 */
package ru.yandex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.yandex.core.CrashHandler;

public class LogcatTask extends AsyncTask
{
    String log;
    Process process;
    final CrashHandler handler;
    final ProgressDialog dialog;

    public LogcatTask(CrashHandler ch, ProgressDialog dialog)
    {
        this.handler = ch;
        this.dialog = dialog;
    }

    String readStream(InputStream inputStream) throws IOException
    {
        BufferedReader rd = new BufferedReader(
                new InputStreamReader(inputStream), 8096);
        StringBuilder sb = new StringBuilder();
        String line;
        // Reads until the process closes its output. Lines are rejoined with "\n", so the text
        // ends with a newline after the last line.
        while ((line = rd.readLine()) != null)
        {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    protected Void collectLogcat()
    {
        try
        {
            process = Runtime.getRuntime().exec(new String[]
                    {"logcat", "-d", "-v", "threadtime"});
            log = readStream(process.getInputStream());
        } catch (IOException e)
        {
            // On failure log stays null and is still passed to startEmailIntent by finishReport.
            Toast.makeText(handler, e.toString(), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    protected void finishReport()
    {
        CrashHandler.startEmailIntent(log);
        dialog.dismiss();
        handler.finish();
        // System.exit ends the whole process, so nothing scheduled after finishReport runs.
        System.exit(0);
    }

    @Override
    protected Object doInBackground(Object[] objects)
    {
        return collectLogcat();
    }

    @Override
    protected void onCancelled()
    {
        if (process != null)
        {
            process.destroy();
        }
    }

    @Override
    protected void onPostExecute(Object o)
    {
        finishReport();
    }
}
