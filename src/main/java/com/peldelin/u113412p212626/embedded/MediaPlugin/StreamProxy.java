/*
 * init must come before start, since init opens the listening socket that run accepts on. One
 * background thread serves requests one at a time. stop ends it by clearing the flag and closing
 * the socket. The content type is saved per request and can be read with getContentType after
 * message 4.
 */
package com.peldelin.u113412p212626.embedded.MediaPlugin;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Local HTTP proxy on 127.0.0.1 for AudioPlayer's streams: fetches the http(s) URL named in the request path
 * (http://127.0.0.1:port/URL), keeps the response's content type and passes the stream on.
 * Tells the handler 4 once the content type is known, 17 when the stream can't be opened.
 */
public class StreamProxy implements Runnable {

    static final int CONTENT_TYPE_KNOWN = 4;
    static final int CANNOT_OPEN_STREAM = 17;

    private Handler handler = null;
    private ServerSocket socket = null;
    private Thread thread = null;
    private volatile boolean isRunning = false;
    private String contentType = "";

    public void init(Handler handler) {
        this.handler = handler;
        try {
            // Port 0 lets the system pick a free port, read back by getPort. The 5-second accept
            // timeout makes run recheck isRunning at least that often.
            socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
            socket.setSoTimeout(5000);
        } catch (IOException e) {
            Log.w("StreamProxy", e);
        }
    }

    public void start() {
        isRunning = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        isRunning = false;
        try {
            socket.close();
        } catch (Exception e) {
            Log.w("StreamProxy", e);
        }
    }

    public int getPort() {
        // 0 when init could not open the socket.
        return socket == null ? 0 : socket.getLocalPort();
    }

    public String getContentType() {
        return contentType;
    }

    public void run() {
        while (isRunning) {
            try {
                Socket client = socket.accept();
                try {
                    process(client);
                } catch (IOException e) {
                    // a broken connection ends only its own request
                }
                client.close();
            } catch (SocketTimeoutException e) {
                // wait for the next request
            } catch (IOException e) {
                // Any other accept failure, such as the one caused by closing the socket in stop,
                // ends the thread.
                break;
            }
        }
    }

    private void process(Socket client) throws IOException {
        String request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
        InputStream in;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.split(" ")[1].substring(1)).openConnection();
            in = connection.getInputStream();
            contentType = connection.getContentType() == null ? "" : connection.getContentType();
        } catch (Exception e) {
            handler.sendEmptyMessage(CANNOT_OPEN_STREAM);
            return;
        }
        // Sent before the response header, once contentType holds the upstream value, or "" when
        // the response has none.
        handler.sendEmptyMessage(CONTENT_TYPE_KNOWN);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes());
        byte[] buffer = new byte[16 * 1024];
        int count;
        try {
            // Copying stops at end of stream or once stop clears the flag; run closes the client
            // socket afterwards.
            while (isRunning && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }
}
