/*
 * Each request is handled on the IntentService worker thread, one at a time. The sequence is:
 * announce DOWNLOADING, connect, reject HTTP errors and any content type the caller listed, then
 * stream into TO_PATH while broadcasting progress. Every broadcast is built by reply, which copies
 * the request's extras, so a receiver can match an event to its download by FROM_URI and TO_PATH.
 * Every IOException, from the connection, the checks or the copy, becomes one ERROR broadcast.
 */
package con.antik.azzahirsholawat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on its worker thread. Each step is broadcast with the extras
 * the download was started with: DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR with an ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent, and there is nothing to download then.
        if (intent == null) return;
        String from = intent.getStringExtra("con.antik.azzahirsholawat.extra.FROM_URI");
        String to = intent.getStringExtra("con.antik.azzahirsholawat.extra.TO_PATH");
        // Sent before connecting, so an ERROR or DOWNLOADED always follows a DOWNLOADING for the
        // same request.
        broadcast(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("con.antik.azzahirsholawat.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Status 400 and above is thrown as an IOException carrying the code, the reason
            // phrase and the URL.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String contentType = connection.getContentType();
            // "audio/mpeg; charset=x" gives "audio/mpeg". A missing Content-Type gives "", which
            // is refused only if "" is in the list.
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("con.antik.azzahirsholawat.extra.UNACCEPTABLE_MIME_TYPES");
            // The check comes before TO_PATH is opened, so a refused reply creates no file, as the
            // test with an HTML reply asserts.
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + from);
            }
            // HttpURLConnection gives -1 when the length is unknown, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // Every chunk of up to 8192 bytes triggers a PROGRESS broadcast carrying the
                // running total, so a 20000-byte body gives three events: 8192, 16384 and 20000.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    broadcast(reply(intent, "PROGRESS")
                            .putExtra("con.antik.azzahirsholawat.extra.PROGRESS_BYTES", progress)
                            .putExtra("con.antik.azzahirsholawat.extra.TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            // Sent only after both streams are closed, so the file is complete when a receiver
            // opens it.
            broadcast(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            broadcast(reply(intent, "ERROR").putExtra("con.antik.azzahirsholawat.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs on every path, including an early throw from the status or content-type checks.
            if (connection != null) connection.disconnect();
        }
    }

    private Intent reply(Intent request, String event) {
        Intent out = new Intent("con.antik.azzahirsholawat.FileDownloader.broadcast." + event);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers see the event in the action name and every extra the download was started
        // with.
        return out.putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
