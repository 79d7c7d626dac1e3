/*
 * Keeps a queue of Error objects as one serialized ArrayList in a hidden file on external storage,
 * and posts them to a remote endpoint. newError reads the list, appends one error and rewrites the
 * file. sendStoredErrors reads the list, posts each entry through sendError, drops the ones that
 * went through and rewrites the rest. Only newError creates the file and its folder, so sending
 * before the first newError fails to open the file and sends nothing. Both public methods catch
 * and log every exception, so callers never see a failure.
 */
package com.peldelin.u113412p212626.ErrorLogger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The purpose of this class is to collect errors information
 * and send it to the remote server.
 */
public final class ErrorLogger {
    private static final String MAIN_URL = "http://errors.example/test/error.php";
    /**
     * Resolved once, when the class loads, and shared by both public methods as the only store.
     */
    private static File cacheFile = new File(Environment.getExternalStorageDirectory() + "/Appbuilder/", ".errors");

    /**
     * Add new error to the ErrorCache.
     */
    public static void newError(Context context, Error error) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo != null) {
            netInfo.isConnectedOrConnecting();
        }

        try {
            ArrayList<Error> errors = null;
            // The folder must exist before createNewFile, which throws if the parent is missing.
            cacheFile.getParentFile().mkdirs();
            if (!cacheFile.exists()) {
                cacheFile.createNewFile();
            }

            // On a freshly created, empty file the ObjectInputStream constructor finds no stream
            // header and throws. The catch leaves errors null, so the first error starts a new
            // list.
            try {
                FileInputStream fis = new FileInputStream(cacheFile);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    errors = (ArrayList<Error>) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            } catch (Exception e) {
                Log.e("", "");
            }

            // When nothing could be read, the list starts with just this error, e.g. a one-element
            // list on the first call.
            try {
                if (errors != null) {
                    errors.add(error);
                } else {
                    errors = new ArrayList<Error>();
                    errors.add(error);
                }
            } catch (ClassCastException e) {
                Log.e("", "");
            }

            try {
                cacheFile.createNewFile();
                // FileOutputStream truncates the file, and each write starts a new object stream,
                // so the file always holds exactly one serialized list.
                FileOutputStream fos = new FileOutputStream(cacheFile);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(errors);
                // Closing the object stream flushes buffered bytes into fos before fos itself is
                // closed.
                oos.close();
                fos.close();
            } catch (IOException e) {
                Log.e("", "");
            }
        } catch (Exception e) {
            Log.e("", "");
        }
    }

    /**
     * Send all stored errors to the remote server and keep the ones that failed.
     */
    public static void sendStoredErrors(Context context) {
        try {
            try {
                FileInputStream fis = new FileInputStream(cacheFile);
                ArrayList<Error> errors;
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    errors = (ArrayList<Error>) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
                // Entries are removed through the iterator, which avoids
                // ConcurrentModificationException. For example, with three stored errors where
                // only the second post fails, the list rewritten below holds just that second
                // error.
                if (errors != null && !errors.isEmpty()) {
                    for (Iterator<Error> errIt = errors.iterator(); errIt.hasNext(); ) {
                        Error error = errIt.next();
                        if (sendError(error)) {
                            errIt.remove();
                        }
                    }
                }
                // The write only happens when reading succeeded. If reading threw, the catch skips
                // it and the file keeps its old contents.
                cacheFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(cacheFile);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(errors);
                oos.close();
                fos.close();
            } catch (IOException e) {
                Log.e("", "");
            }
        } catch (Exception e) {
            Log.e("", "");
        }

    }

    /**
     * Send specified error to the remote server.
     *
     * @param error Error to be sent.
     * @return true if the server answered with a success status
     */
    private static boolean sendError(Error error) {
        // The date is formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone. The
        // other fields are concatenated as returned by Error's getters.
        String message =
                "<error>" +
                "<date>" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(error.getDate()) + "</date>" +
                "<project_id>" + error.getProjectID() + "</project_id>" +
                "<project_type>android</project_type>" +
                "<device_uid>" + error.getDeviceUID() + "</device_uid>" +
                "<device_os>" + error.getDeviceOS() + "</device_os>" +
                "<device_configuration>" + error.getDeviceConfiguration() + "</device_configuration>" +
                "<description>" + error.getDescription() + "</description>" +
                "</error>";

        ResponseHandler<String> responseHandler;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(MAIN_URL);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // The whole XML-like message travels in one form field named "error".
        nameValuePairs.add(new BasicNameValuePair("error", message));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            Log.e("", "");
        }
        // BasicResponseHandler throws HttpResponseException, an IOException, for any status of 300
        // or more. In that case res stays false and the error remains stored for a later attempt.
        responseHandler = new BasicResponseHandler();

        boolean res = false;

        try {
            httpclient.execute(httppost, responseHandler);
            res = true;
        } catch (IOException e) {
            Log.e("", "");
        } finally {
            // Each call builds its own client, so shutting down its connection manager in finally
            // releases connections after both success and failure.
            httpclient.getConnectionManager().shutdown();
        }

        return res;
    }
}
