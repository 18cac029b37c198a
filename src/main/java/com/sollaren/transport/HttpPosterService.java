/*
 * Runs a background HTTP POST queue for the app as a bound Android service. Callers enqueue
 * through the post methods. A message with a callback goes to an in-memory queue and gets its
 * answer through that callback. One without a callback is written to a message store, listed in
 * the confirmation table and kept until the server answers. A single worker thread started in
 * onCreate waits on the service's monitor, takes the callback head first or else the persisted
 * head, and hands it to send, which retries, gzips, logs and checks the reply before removing the
 * head. abort, cancelRequest and a timer task stop a send by setting flags and closing the shared
 * streams.
 */
package com.sollaren.transport;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.sollaren.mcomet.MockDataHelper;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import app.store.ConfirmationTable;
import app.store.RecordStore;
import app.store.UrlStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpPosterService extends Service implements Runnable
{
    /**
     * Persists queued messages that have no callback. Construction loads the existing records, so
     * messages saved before the service last stopped go back into persistQueue.
     */
    private class MessageStore extends RecordStore
    {
        public MessageStore()
        {
            super("HTTPMsg", "2");
            loadStore();
        }

        @Override
        protected boolean readRecord(DataInputStream input) throws IOException
        {
            // Each loaded record gets a fresh in-memory id from the shared counter, so ids later
            // handed out by postFull continue from it; recordId comes from the stored bytes
            // instead.
            messageCounter++;

            PostMessage message = new PostMessage(messageCounter);
            message.readFrom(input);
            // Marked stored so that removeHead and cancelRequest delete its record together with
            // it.
            message.stored = true;
            persistQueue.addElement(message);

            return true;
        }

        @Override
        protected void readHeader(DataInputStream input)
        {
        }

        @Override
        protected void writeHeader(DataOutputStream output)
        {
        }

        @Override
        protected void writeRecord(int recordNum, DataOutputStream output)
        {
        }

        /** Deletes the record at this position in _id order (0 is the header). */
        public void deleteRecord(int position)
        {
            // A fresh cursor ordered by _id is walked; an out-of-range position deletes nothing,
            // and the cursor is closed either way.
            Cursor cursor = query("_id");
            if (cursor.moveToPosition(position))
            {
                deleteById(cursor.getLong(0));
            }
            cursor.close();
        }
    }

    /**
     * Fired by startTimer's Timer after two minutes; it closes the shared streams from the timer
     * thread, which cuts off the send in progress, and ignores any error from doing so.
     */
    class TimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                Logger.debug("TX:HTTP timeout -" + android.os.Build.MODEL);
                closeStreams();
            }
            catch (Exception err)
            {
            }
        }
    }

    /**
     * Returned by onBind so a client in the same process can reach the service object directly.
     */
    public class LocalBinder extends Binder
    {
        public HttpPosterService getService()
        {
            return HttpPosterService.this;
        }
    }

    /**
     * Set by abort and never cleared in this class; volatile because the worker, the timer thread
     * and callers all read it.
     */
    protected volatile boolean aborted = false;
    /**
     * Messages with a callback, always served before persistQueue; both queues are changed under
     * the service's monitor, which the worker also waits on.
     */
    protected Vector<PostMessage> callbackQueue = new Vector<PostMessage>();
    /**
     * Messages without a callback; the stored ones match the store's records after the header one
     * for one and in the same order, which removeHead and cancelRequest rely on.
     */
    protected Vector<PostMessage> persistQueue = new Vector<PostMessage>();
    protected HttpURLConnection connection = null;
    /**
     * Streams of the send in progress, shared with closeStreams so that abort, cancelRequest and
     * the timer can cut that send off.
     */
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    /**
     * Source of the ids returned by postFull and taken by cancelRequest; loading the store also
     * draws from it.
     */
    protected long messageCounter = 0;
    /**
     * Set under the monitor in run, so cancelRequest can find the message that is being sent.
     */
    protected PostMessage currentMessage = null;
    public Thread worker = null;
    protected boolean useSsl = true;
    protected boolean active = false;
    /**
     * Longest prefix of request or reply text that goes to the log; a 5000-character body logs
     * only its first 2000 characters.
     */
    protected int maxLogLength = 2000;

    private final Binder binder = new LocalBinder();
    private MessageStore store;
    private String contentType = null;

    /**
     * Last id given to a persisted message and its confirmation row; seeded from the table's
     * highest id in onCreate.
     */
    public long recordSeq = 0;
    private TimeoutTask timeoutTask = null;
    private Timer timer = null;
    private FileOutputStream dumpStream = null;

    /**
     * Compresses the string's default-charset bytes. Any failure is swallowed and returns null,
     * which send treats as a signal to send the body uncompressed.
     */
    public static byte[] gzip(String input)
    {
        byte[] compressed = null;
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream(input.length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(input.getBytes());
            gos.close();
            compressed = os.toByteArray();
            os.close();
        }
        catch (Exception e)
        {
        }

        return compressed;
    }

    /**
     * A newline follows each write so dumped requests and replies stay apart; errors are only
     * logged.
     */
    private void dumpBytes(byte bytes[])
    // Append bytes to dump file
    {
        try
        {
            dumpStream.write(bytes);
            dumpStream.write('\n');
        }
        catch (Exception err)
        {
            Logger.debug(err.toString());
        }
    }

    /**
     * Cancels the pending task and its Timer thread and clears both fields, so the null checks in
     * send's finally blocks run it at most once per start.
     */
    private synchronized void stopTimer()
    {
        if (timer != null)
        {
            timeoutTask.cancel();
            timer.cancel();
            timeoutTask = null;
            timer = null;
            Logger.debug("TX:HTTP timer stopped -" + android.os.Build.MODEL);
        }
    }

    /**
     * Flags the service as stopped, wakes the worker if it is waiting for messages so run can
     * return, and closes the streams of any send in progress; send then leaves at its next check.
     */
    public void abort()
    {
        Logger.info("TX:Abort");
        aborted = true;

        synchronized (this)
        {
            notify();
        }

        closeStreams();
    }

    /**
     * The message being sent is only flagged and has its streams closed, and send() then stops at
     * its next check. A queued message is simply taken out of its queue, a persisted one together
     * with its stored record. Returns false when no message has this id.
     */
    public synchronized boolean cancelRequest(long msgId)
    {
        Logger.debug("TX:CancelRequest msgId = " + msgId);
        PostMessage message;

        if (currentMessage != null && currentMessage.msgId == msgId)
        {
            currentMessage.cancelled = true;
            closeStreams();

            return true;
        }

        for (int i = 0; i < callbackQueue.size(); i++)
        {
            message = callbackQueue.elementAt(i);
            if (message.msgId == msgId)
            {
                callbackQueue.removeElementAt(i);
                return true;
            }
        }

        for (int i = 0; i < persistQueue.size(); i++)
        {
            message = persistQueue.elementAt(i);
            if (message.msgId == msgId)
            {
                // Its own record goes with it, so the store's top records stay in step with the
                // queue: after the header, one record per stored message, in queue order.
                if (message.stored)
                {
                    int record = 1;
                    for (int j = 0; j < i; j++)
                    {
                        if (persistQueue.elementAt(j).stored) record++;
                    }
                    store.deleteRecord(record);
                }
                persistQueue.removeElementAt(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Close errors are ignored and each field is nulled, so repeated calls while nothing is open
     * do nothing.
     */
    protected void closeStreams()
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Exception e)
            {
            }

            inputStream = null;
        }

        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Exception e)
            {
            }

            outputStream = null;
        }
    }

    public boolean send(PostMessage message, boolean useCallback)
    // Sends messages in both synchronous or asynchronous modes
    // Delete messages that no longer need to be retried
    // Return false if sending failed with an error after the last retry or ran out of memory
    {
        // retries counts attempts, and a success sets it to 1 so the final retries < 3 test
        // passes. For example, three network errors leave retries at 3 with lastWasError true, so
        // failed is true. Three bad replies also leave retries at 3 but with failed false, which
        // still takes the not-sent branch.
        int retries = 0;
        String errorString = null;
        boolean isOOM = false;
        boolean failed = false;
        boolean lastWasError = false;
        boolean rejected = false;
        ByteArrayOutputStream byteOut = null;

        while (true)
        {
            // Leaving here after three attempts reports a failure only if the last attempt threw.
            if (aborted || retries >= 3 || message.cancelled)
            {
                failed = lastWasError;
                break;
            }

            try
            {
                StringBuffer tempUrl = new StringBuffer();
                tempUrl.append(message.url);
                String url = tempUrl.toString().toLowerCase();

                // The QA URL goes over plain HTTP whatever the flag says, also after a restart.
                if (useSsl && !message.skipSsl && !UrlStore.getInstance().isQaUrl())
                {
                    int colonPos = url.indexOf("http:");
                    if (colonPos != -1)
                    {
                        tempUrl = new StringBuffer(tempUrl.toString());
                        tempUrl.insert(colonPos + 4, 's');    // Add ssl
                    }
                }

                // Non-string bodies are logged through String.valueOf; only the first maxLogLength
                // characters are logged.
                String data = message.data instanceof String ? (String) message.data : String.valueOf(message.data);
                StringBuffer s = new StringBuffer("TX:").append(tempUrl).append(" ").append(data.length() < maxLogLength ? data : data.substring(0, maxLogLength));
                Logger.info(s.toString());

                // A non-null stream from MockDataHelper is used as the reply and no connection is
                // made; contentType is then empty, so the reply is logged as text.
                inputStream = MockDataHelper.mockResponse(message.data.toString());
                int responseLength = 0;
                // Set when the send is aborted or cancelled while connecting
                boolean stopped = false;

                if (inputStream == null)
                {
                    try
                    {
                        // The two-minute watchdog is started only on this device model; the
                        // finally block below stops it however this block ends.
                        if (android.os.Build.MODEL.equals("Droid")) startTimer();

                        Logger.info("TX:Opening connection");
                        connection = (HttpURLConnection) new URL(tempUrl.toString()).openConnection();
                        Logger.info("TX:Connection opened");

                        // Checked after each blocking step (open, connect, response), so an abort
                        // or cancel that arrived meanwhile stops the send before it goes further.
                        if (aborted || message.cancelled)
                        {
                            stopped = true;
                        }
                        else
                        {
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Connection", "close");
                            connection.setRequestProperty("content-type", "text/xml");
                            connection.setConnectTimeout(30000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);

                            byte[] bytes;

                            if (message.data instanceof String)
                            {
                                // Strings are sent gzip-compressed with the matching header. If
                                // compression failed, each char is cast to one byte, keeping only
                                // its low 8 bits, and the body is sent without that header.
                                bytes = gzip((String) message.data);
                                if (bytes == null)
                                {
                                    bytes = new byte[data.length()];
                                    for (int i = 0; i < data.length(); i++)
                                    {
                                        bytes[i] = (byte) data.charAt(i);
                                    }
                                }
                                else
                                {
                                    Logger.info("TX:Added GZIP compression " + bytes.length);
                                    connection.addRequestProperty("Content-Encoding", "gzip");
                                }
                            }
                            else if (message.data instanceof ByteArrayOutputStream)
                            {
                                bytes = ((ByteArrayOutputStream) message.data).toByteArray();
                            }
                            else
                            {
                                throw new Exception("Unrecognized input object");
                            }

                            connection.connect();
                            outputStream = connection.getOutputStream();

                            if (aborted || message.cancelled)
                            {
                                stopped = true;
                            }
                            else
                            {
                                outputStream.write(bytes, 0, bytes.length);
                                if (dumpStream != null)
                                {
                                    dumpBytes(bytes);
                                }

                                Logger.info("TX:Bytes=" + bytes.length);
                                // Any status other than 200 throws, which the catch below counts
                                // as an error attempt and retries.
                                if (connection.getResponseCode() != 200)
                                {
                                    throw new IOException(connection.getResponseMessage());
                                }

                                inputStream = connection.getInputStream();

                                if (aborted || message.cancelled)
                                {
                                    stopped = true;
                                }
                                else
                                {
                                    contentType = connection.getContentType();
                                    // The content length is -1 when unknown; it is clamped to 0
                                    // because it sizes the buffer below, which rejects a negative
                                    // size.
                                    responseLength = connection.getContentLength();
                                    if (responseLength < 0)
                                    {
                                        responseLength = 0;
                                    }
                                    // The length logged here is the compressed size; the stream is
                                    // then wrapped so the reply is read decompressed.
                                    String encoding = connection.getHeaderField("Content-Encoding");
                                    if (encoding != null && encoding.equals("gzip"))
                                    {
                                        Logger.info("RX:CBytes=" + responseLength);
                                        inputStream = new GZIPInputStream(inputStream);
                                    }
                                }
                            }
                        }
                    }
                    finally
                    {
                        if (timer != null)
                        {
                            stopTimer();
                        }
                    }
                }
                else
                {
                    responseLength = inputStream.available();
                    contentType = "";
                }

                // Stopping mid-connect ends the loop with one more attempt counted. A body
                // containing this marker is also never read back, whatever the server sent.
                if (stopped || message.data.toString().contains("<root><to>"))
                {
                    retries++;
                    closeStreams();
                    break;
                }

                try
                {
                    byteOut = new ByteArrayOutputStream(responseLength);
                    byte[] buffer = new byte[8192];
                    int n;

                    // Reads 8 KB chunks until the stream ends, stopping early on abort or cancel.
                    while ((n = inputStream.read(buffer)) > 0)
                    {
                        if (aborted || message.cancelled)
                        {
                            break;
                        }

                        byteOut.write(buffer, 0, n);
                    }

                    byteOut.flush();
                }
                finally
                {
                    if (timer != null)
                    {
                        stopTimer();
                    }
                }

                if (aborted || message.cancelled)
                {
                    retries++;
                    closeStreams();
                    break;
                }

                Logger.info("RX:Bytes=" + byteOut.size());

                String rx = null;
                // Octet-stream replies are not turned into text or logged; replies of any other
                // type, or with no type, are.
                if (contentType == null || contentType.indexOf("application/octet-stream") == -1)
                {
                    rx = new String(byteOut.toByteArray());
                    StringBuffer r = new StringBuffer();
                    r.append("RX:");
                    r.append(rx.length() < maxLogLength ? rx : rx.substring(0, maxLogLength));
                    Logger.info(r.toString());
                }

                if (dumpStream != null)
                {
                    dumpBytes(byteOut.toByteArray());
                }

                // A persisted post needs a reply naming one of these phrases. Otherwise the
                // attempt counts as bad and is retried without being marked an error. A phrase
                // without OK still ends the retries, but the row is passed to markSent as
                // rejected.
                if (!useCallback)
                {
                    String reply = rx.toUpperCase();
                    if ((reply.indexOf("OK") == -1) && (reply.indexOf("ACCESS DENIED") == -1) &&
                            (reply.indexOf("FOREIGN KEY") == -1) && (reply.indexOf("OBJECT ID NOT FOUND") == -1) &&
                            (reply.indexOf("AN ERROR OCCURRED WHILE PARSING") == -1) && (reply.indexOf("DOES NOT MATCH THE") == -1))
                    {
                        Logger.info("RX:Bad response");
                        retries++;
                        closeStreams();
                        lastWasError = false;
                        continue;
                    }

                    rejected = reply.indexOf("OK") == -1;
                }

                closeStreams();
                retries = 1;
                break;
            }
            catch (Throwable err)
            {
                try
                {
                    errorString = err.toString();
                    Logger.info("TXE:" + errorString);
                    if (errorString.contains("java.net"))
                    {
                        errorString = getString(R.string.network_error);
                    }
                    isOOM = (err instanceof OutOfMemoryError);
                }
                catch (Throwable logErr)
                {
                    closeStreams();
                    throw logErr;
                }

                // An out-of-memory error ends the retries at once and reports failure; any other
                // error counts one attempt and tries again.
                if (!isOOM)
                {
                    retries++;
                    closeStreams();
                    lastWasError = true;
                }
                else
                {
                    retries++;
                    closeStreams();
                    failed = true;
                    break;
                }
            }
        }

        // Send final result to callback

        if (!aborted)
        {
            boolean cancelled = message.cancelled;
            if (!cancelled)
            {
                // On success, the callback gets the whole reply, the head leaves its queue and the
                // confirmation row is marked sent.
                if (!failed && retries < 3)
                {
                    if (useCallback && !cancelled)
                    {
                        message.callback.onResponse(contentType, new ByteArrayInputStream(byteOut.toByteArray()));
                    }

                    removeHead(useCallback);
                    updateRecordStatus(message.recordId, rejected);
                }
                else
                {
                    // A persisted message that was not sent stays at the head. The worker waits 30
                    // seconds in one-second steps, ending early on abort or cancel, and run then
                    // sends it again.
                    if (!useCallback)
                    {
                        int sleepInterval = 30;
                        int sleepDelay = sleepInterval;

                        Logger.info("TX:Sleep " + sleepInterval + "s");

                        Logger.info("TX:Network status = " + (isNetworkAvailable() ? "available" : "unavailable"));

                        while ((sleepDelay-- > 0) && !aborted && !message.cancelled)
                        {
                            Utils.sleepQuietly(1000);
                        }
                    }
                    else
                    {
                        // A callback message is dropped once its error is reported, so it is never
                        // tried beyond its three attempts.
                        if (!cancelled)
                        {
                            message.callback.onError(errorString);
                        }

                        removeHead(true);
                    }
                }

                synchronized (this)
                {
                    // Returns false only when the last attempt threw or memory ran out; three bad
                    // replies still return true.
                    return !failed;
                }
            }
        }

        // Reached when aborted or cancelled. The head is removed and the send counts as handled; a
        // persisted message cut off by abort() keeps its record and goes out after the next start.
        if (useCallback || message.cancelled)
        {
            removeHead(useCallback);
        }
        return true;
    }

    /**
     * Includes the message being sent, because a head leaves its queue only after send has
     * finished with it.
     */
    public int pendingCount()
    {
        return callbackQueue.size() + persistQueue.size();
    }

    /**
     * False when there is no active network, when it is not connected, or when the lookup throws;
     * send only logs the result.
     */
    public boolean isNetworkAvailable()
    {
        try
        {
            ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                if (networkInfo.isConnected())
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Must be given the queue the message was taken from. For persisted messages, the store's top
     * record is deleted together with the queue head so both stay in step; a head that never got a
     * record (its toBytes() failed) leaves the store alone.
     */
    protected void removeHead(boolean useCallback)
    {
        synchronized (this)
        {
            if (useCallback)
            {
                callbackQueue.removeElementAt(0);
            }
            else
            {
                if (persistQueue.elementAt(0).stored)
                {
                    store.deleteTopRecords(1);
                }
                persistQueue.removeElementAt(0);
            }
        }
    }

    /**
     * All posting entry points lead to postFull; the returned id is the one cancelRequest takes.
     */
    public synchronized long post(String url, Object data, boolean skipSsl)
    {
        return postWithCallback(url, data, skipSsl, null);
    }

    public synchronized long postWithCallback(String url, Object data, boolean skipSsl, PostCallback callback)
    // Null callback causes resend if a send attempt fails
    {
        return postLogged(url, data, skipSsl, callback, null, -1);
    }

    public synchronized long postLogged(String url, Object data, boolean skipSsl, PostCallback callback, String table, int key)
    // Attachment not used
    {
        return postFull(url, data, skipSsl, callback, table, key, null);
    }

    public synchronized long postFull(String url, Object data, boolean skipSsl, PostCallback callback, String table, int key, String attachment)
    // Post all include attachments
    {
        // A callback post stays in memory only. Any other post gets the next recordSeq as its
        // confirmation id, a store record and a confirmation row. notify wakes the worker, which
        // is allowed because the method is synchronized.
        messageCounter++;
        long id = 0;

        if (callback == null)
        {
            id = ++recordSeq;
        }

        PostMessage message = new PostMessage(messageCounter, id, url, data, skipSsl, callback);

        if (callback != null)
        {
            callbackQueue.addElement(message);
        }
        else
        {
            // If serializing or storing fails, for example when a string is too long for writeUTF,
            // the message is still queued but not marked stored, so it exists only in memory.
            try
            {
                store.addRecord(message.toBytes());
                message.stored = true;
            }
            catch (Exception err)
            {
                Logger.debug("TX:Error store.addRecToRMS: " + err.toString());
            }

            persistQueue.addElement(message);
            updateRecord(recordSeq, table, key, attachment);
        }

        notify();

        return messageCounter;
    }

    public void updateRecord(long id, String table, int key, String attachment)
    // Records the persisted message in the confirmation table
    {
        ConfirmationTable confirmationTable = ConfirmationTable.getInstance();
        // A post without a title (<ctk>, <bin>) still gets its row, which History does not list.
        confirmationTable.insert(id, table == null ? "" : table, key, attachment);
    }

    /**
     * Called when a setup has succeeded. Nothing holds sending back, so there is nothing to turn
     * on; the flag is only kept.
     */
    public void setActive(boolean flag)
    {
        active = flag;
    }

    /**
     * While the QA URL is in use, SSL stays off whatever flag is passed; send also checks the QA
     * URL itself.
     */
    public void setUseSsl(boolean flag)
    {
        if (UrlStore.getInstance().isQaUrl())
        {
            useSsl = false;
        }
        else
        {
            useSsl = flag;
        }

        Logger.info("TX:SSL=" + useSsl);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.trace(this.getClass().getName(), "onCreate():Enter");
        // The store is created before the worker starts, so saved messages are already in
        // persistQueue when run first checks the queues.
        store = new MessageStore();
        worker = new Thread(this, "HTTP POST SVC");
        worker.start();
        try
        {
            // If the table lookup throws, recordSeq stays 0 and new ids start at 1.
            recordSeq = ConfirmationTable.getInstance().getMaxMsgId();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        Logger.trace(this.getClass().getName(), "onDestroy():Enter");
        abort();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
    }

    /**
     * Schedules one TimeoutTask on a new Timer thread; stopTimer cancels both.
     */
    public void startTimer()
    {
        timeoutTask = new TimeoutTask();
        timer = new Timer();
        timer.schedule(timeoutTask, 120000);    // 2 minute timer
        Logger.debug("TX:HTTP timer started -" + android.os.Build.MODEL);
    }

    /**
     * Marks the confirmation row sent, flagged rejected when the reply named a known error but no
     * OK.
     */
    public void updateRecordStatus(long id, boolean rejected)
    {
        ConfirmationTable confirmationTable = ConfirmationTable.getInstance();
        confirmationTable.markSent(id, rejected);
    }

    /**
     * Loops until abort, picking the callback head before the persisted head under the lock and
     * sending it outside the lock, so posts and cancels are not blocked during a send.
     */
    @Override
    public void run()
    {
        Logger.trace(this.getClass().getName(), "run():Enter");
        PostMessage message;

        try
        {
            while (!aborted)
            {
                boolean useCallback;
                synchronized (this)
                {
                    while ((callbackQueue.size() == 0) && (persistQueue.size() == 0))
                    {
                        try
                        {
                            // Woken by notify in postFull or abort; after an interrupt it just
                            // checks the queues and the abort flag again.
                            wait();
                        }
                        catch (InterruptedException e)
                        {
                        }

                        if (aborted)
                        {
                            return;
                        }
                    }

                    if (callbackQueue.size() > 0)
                    {
                        currentMessage = callbackQueue.elementAt(0);
                        useCallback = true;
                    }
                    else
                    {
                        currentMessage = persistQueue.elementAt(0);
                        useCallback = false;
                    }
                }

                message = currentMessage;

                // A head already flagged cancelled is removed without being sent.
                if (message.cancelled)
                {
                    removeHead(useCallback);
                    continue;
                }

                try
                {
                    send(message, useCallback);
                }
                catch (Exception err)
                {
                    Logger.info("TXE:" + err.toString());
                    err.printStackTrace();
                    // An exception escaping send drops the head, so a message that always throws
                    // cannot stall the queue.
                    removeHead(useCallback);
                }
            }
        }
        finally
        {
            Logger.trace(this.getClass().getName(), "run():Leave");
        }
    }
}
