package com.galrivio.naserqatmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads extra.FROM_URI over HTTP to the file extra.TO_PATH, one request after another, sending
 * extra.ACCEPT_HEADER and refusing the MIME types in extra.UNACCEPTABLE_MIME_TYPES. It reports
 * through the local broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each carrying the request's
 * extras back. FileDownloader.action.CANCEL with FROM_URI stops that download.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.galrivio.naserqatmi.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.galrivio.naserqatmi.FileDownloader.broadcast.";
    private static final String EXTRA = "com.galrivio.naserqatmi.extra.";

    /** Keys whose cancel has arrived; the worker thread checks them between reads. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is marked at once, so it reaches a download that is running or still queued.
        if(intent!=null&&ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra(EXTRA+"FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String key = request.getStringExtra(EXTRA+"FROM_URI");
        if(ACTION_CANCEL.equals(request.getAction()))
        {
            // The requests queued before this cancel have been handled, so its mark has done its work.
            cancelled.remove(key);
            return;
        }
        if(cancelled.remove(key))
        {
            send("CANCELLED", request);
            return;
        }

        File target = new File(request.getStringExtra(EXTRA+"TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA+"ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if(code!=HttpURLConnection.HTTP_OK)
            {
                sendError(request, "HTTP "+code+" "+connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            type = type!=null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA+"UNACCEPTABLE_MIME_TYPES");
            if(refused!=null&&refused.contains(type))
            {
                sendError(request, type);
                return;
            }

            send("DOWNLOADING", request);
            long total = connection.getContentLength();
            long done = 0;
            boolean complete = true;
            byte[] buffer = new byte[8192];
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target))
            {
                int count;
                while((count = in.read(buffer))!=-1)
                {
                    if(cancelled.remove(key))
                    {
                        complete = false;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    send("PROGRESS", new Intent(request).putExtra(EXTRA+"PROGRESS_BYTES", done).putExtra(EXTRA+"TOTAL_BYTES", total));
                }
            }
            if(complete)
            {
                send("DOWNLOADED", request);
            }
            else
            {
                target.delete();
                send("CANCELLED", request);
            }
        }
        catch(IOException e)
        {
            target.delete();
            sendError(request, e.toString());
        }
        finally
        {
            if(connection!=null)
            {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String detail)
    {
        send("ERROR", new Intent(request).putExtra(EXTRA+"ERROR_MESSAGE", getString(R.string.download_failed, detail)));
    }

    private void send(String broadcast, Intent extras)
    {
        Intent intent = new Intent(BROADCAST+broadcast).putExtras(extras).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
