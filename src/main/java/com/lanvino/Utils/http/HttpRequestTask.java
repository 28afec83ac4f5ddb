/*
 * Runs a single HTTP request off the main thread and reports the outcome to an HttpCallback. The
 * constructor fixes the method, URL, optional JSON body and callback, and setTimeouts may adjust
 * the timeouts before execution. On an executor thread, doInBackground dispatches by method to one
 * of five per-verb routines. Each routine opens an HttpURLConnection through openConnection2 and
 * packs either the response text or an internal error code into a Bundle under "http_result".
 * onPostExecute then hands that Bundle to handleResult, which turns error codes into onError
 * messages and passes any other result to onResult.
 */
package com.lanvino.Utils.http;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.AppUpdateHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * A raw AsyncTask, so doInBackground and onPostExecute take and return Object; runRequest produces
 * a Bundle that onPostExecute casts back.
 */
public class HttpRequestTask extends AsyncTask {
    /**
     * Read timeout in milliseconds; setTimeouts restores this default when passed -1.
     */
    private int readTimeout = 10000;
    /**
     * Connect timeout in milliseconds, 7000 unless setTimeouts overrides it.
     */
    private int connectTimeout = 7000;
    private HttpMethods.HttpMethod method;
    private String url;
    /**
     * JSON request body, null for GET and DELETE tasks; the get and delete routines never read it.
     */
    private String body;
    /**
     * May be null. handleResult then still runs, and may still trigger the update check, but
     * reports nothing.
     */
    private HttpCallback callback;

    //constructor
    public HttpRequestTask(HttpMethods.HttpMethod method,
                           String url,
                           String body,
                           HttpCallback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    public HttpRequestTask(HttpMethods.HttpMethod method,
                           String url,
                           HttpCallback callback) {
        // Delegates with a null body, which the write steps skip through TextUtils.isEmpty.
        this(method, url, null, callback);
    }

    // -1 selects the default timeout
    public void setTimeouts(int readTimeout, int connectTimeout) {
        // Must be called before execution, because openConnection2 reads these fields when the
        // request starts. Any value other than -1 is used as is, including 0, which
        // HttpURLConnection treats as no timeout. Example: setTimeouts(-1, 3000) gives 10000 ms
        // read and 3000 ms connect.
        this.readTimeout = (readTimeout == -1) ? 10000 : readTimeout;
        this.connectTimeout = (connectTimeout == -1) ? 7000 : connectTimeout;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs on an executor thread. The url passed to executeOnExecutor is ignored because
        // runRequest reads the url field.
        return runRequest();
    }

    @Override
    protected void onPostExecute(Object object) {
        // AsyncTask calls this on the main thread, so callbacks reached from handleResult run
        // there too.
        handleResult((Bundle) object);
    }

    /**
     * Returns a Bundle whose "http_result" holds the response text, the "result_binary_ok" marker
     * or an error code, and for binary downloads also "http_result_binary" with the bytes. A
     * status not handled below, or a null connection from openConnection2, leaves the Bundle
     * empty.
     */
    public Bundle get(String _url, boolean binaryMode) {
        HttpURLConnection con = null;
        String result = "";
        byte[] binaryResult = null;
        Bundle bundle = new Bundle();
        try {
            con = openConnection2(_url, "GET");
            if (con != null) {
                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        // Binary mode reads the whole body into memory in 4096-byte chunks. It
                        // sets a fixed marker as the text result so that handleResult routes it to
                        // onResult.
                        if (binaryMode) {
                            result = "result_binary_ok";
                            DataInputStream stream = new DataInputStream(con.getInputStream());
                            int read;
                            byte[] buf = new byte[4096];
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            while ((read = stream.read(buf)) != -1) {
                                byteArrayOutputStream.write(buf, 0, read);
                            }
                            binaryResult = byteArrayOutputStream.toByteArray();
                            // Only the binary path breaks here; a 200 in text mode falls through
                            // into the text-reading case below.
                            break;
                        }
                    case HttpURLConnection.HTTP_NOT_FOUND:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        // readLine drops line terminators, so a multi-line body is joined with no
                        // separators; for example, lines "a" and "b" become "ab".
                        while ((line = reader.readLine()) != null) {
                            // Process response information
                            result += line;
                        }
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        result = "error_failed_bad_request";
                        break;
                    // 423 has no HttpURLConnection constant. Its error code triggers the update
                    // check in handleResult, and the fall-through into default only breaks.
                    case 423:
                        result = "error_api_invalid";
                    default:
                        break;
                }
            }
        } catch (SocketTimeoutException ste) {
            // The timeout catch must come first because SocketTimeoutException is a subclass of
            // Exception, and Java rejects a subclass catch placed after its superclass.
            ste.printStackTrace();
            result = "error_timeout";
        } catch (Exception e) {
            e.printStackTrace();
            result = "error_failed";
        } finally {
            // Disconnect runs on every path, including after an exception thrown while reading.
            if (con != null) con.disconnect();
        }
        // An empty result is left out, so handleResult sees no http_result and reports err_failed.
        if(!TextUtils.isEmpty(result)) {
            bundle.putString("http_result", result);
        }
        // A zero-length download stores no bytes, leaving only the "result_binary_ok" marker.
        if(binaryResult != null && binaryResult.length > 0) {
            bundle.putByteArray("http_result_binary", binaryResult);
        }
        return bundle;
    }

    /**
     * Follows the same result rules as text-mode get. The body field, if non-empty, is sent as
     * UTF-8 before the status is read.
     */
    public Bundle put(String _url) {
        HttpURLConnection con = null;
        String result = "";
        Bundle bundle = new Bundle();
        try {
            con = openConnection2(_url, "PUT");
            if (con != null) {
                // Headers must be set before getOutputStream or getResponseCode, since either one
                // connects and HttpURLConnection then refuses new request properties.
                con.setRequestProperty("Content-Type", "application/json");

                // With no body the output stream is never opened, and the request is sent when
                // getResponseCode connects.
                if (!TextUtils.isEmpty(body)) {
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                // Statuses outside these cases, such as 201 or 500, leave result empty and end as
                // err_failed in handleResult.
                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_NOT_FOUND:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Process response information
                            result += line;
                        }
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        result = "error_failed_bad_request";
                        break;
                    case 423:
                        result = "error_api_invalid";
                    default:
                        break;
                }
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            result = "error_timeout";
        } catch (Exception e) {
            e.printStackTrace();
            result = "error_failed";
        } finally {
            if (con != null) con.disconnect();
        }
        if(!TextUtils.isEmpty(result)) bundle.putString("http_result", result);
        return bundle;
    }

    /**
     * Sends no body; the Content-Type header is set but nothing is written. Status handling
     * matches put.
     */
    public Bundle delete(String _url) {
        HttpURLConnection con = null;
        String result = "";
        Bundle bundle = new Bundle();
        try {
            con = openConnection2(_url, "DELETE");
            if (con != null) {
                con.setRequestProperty("Content-Type", "application/json");

                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_NOT_FOUND:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Process response information
                            result += line;
                        }
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        result = "error_failed_bad_request";
                        break;
                    case 423:
                        result = "error_api_invalid";
                    default:
                        break;
                }
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            result = "error_timeout";
        } catch (Exception e) {
            e.printStackTrace();
            result = "error_failed";
        } finally {
            if (con != null) con.disconnect();
        }
        if(!TextUtils.isEmpty(result)) bundle.putString("http_result", result);
        return bundle;
    }

    /**
     * Identical to put except for the request method passed to openConnection2.
     */
    public Bundle post(String _url) {
        HttpURLConnection con = null;
        String result = "";
        Bundle bundle = new Bundle();
        try {
            con = openConnection2(_url, "POST");
            if (con != null) {
                con.setRequestProperty("Content-Type", "application/json");

                if (!TextUtils.isEmpty(body)) {
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_NOT_FOUND:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Process response information
                            result += line;
                        }
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        result = "error_failed_bad_request";
                        break;
                    case 423:
                        result = "error_api_invalid";
                    default:
                        break;
                }
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            result = "error_timeout";
        } catch (Exception e) {
            e.printStackTrace();
            result = "error_failed";
        } finally {
            if (con != null) con.disconnect();
        }
        if(!TextUtils.isEmpty(result)) bundle.putString("http_result", result);
        return bundle;
    }

    /**
     * Sends a POST, since openConnection2 swaps the method, and names PATCH in the override
     * header.
     */
    public Bundle patch(String _url) {
        HttpURLConnection con = null;
        String result = "";
        Bundle bundle = new Bundle();
        try {
            con = openConnection2(_url, "PATCH");
            if (con != null) {
                con.setRequestProperty("Content-Type", "application/json");
                // HttpURLConnection.setRequestMethod accepts only the standard methods, which
                // exclude PATCH, so the verb travels in this header instead.
                con.setRequestProperty("X-HTTP-Method-Override", "PATCH");

                if (!TextUtils.isEmpty(body)) {
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_NOT_FOUND:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Process response information
                            result += line;
                        }
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        result = "error_failed_bad_request";
                        break;
                    case 423:
                        result = "error_api_invalid";
                    default:
                        break;
                }
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            result = "error_timeout";
        } catch (Exception e) {
            e.printStackTrace();
            result = "error_failed";
        } finally {
            if (con != null) con.disconnect();
        }
        if(!TextUtils.isEmpty(result)) bundle.putString("http_result", result);
        return bundle;
    }

    /**
     * Creates a connection with the task's timeouts and the given method without connecting it
     * yet. Any failure, such as a malformed URL, is logged and yields null, which callers treat as
     * an empty result.
     */
    private HttpURLConnection openConnection2(String link, String method) {
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL(link);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(connectTimeout);
            httpUrlConnection.setReadTimeout(readTimeout);

            // PATCH is sent as POST with an override header
            switch (method) {
                // The cases fall through on purpose: PATCH becomes POST, then PATCH, PUT and POST
                // enable output, and these together with DELETE enable input.
                case "PATCH":
                    method = "POST";
                case "PUT":
                case "POST":
                    httpUrlConnection.setDoOutput(true);
                case "DELETE":
                    httpUrlConnection.setDoInput(true);
                    break;
                // GET keeps the connection defaults, which already allow input.
                case "GET":
                default:
                    break;
            }
            // Receives the rewritten method, so a PATCH task is issued as POST.
            httpUrlConnection.setRequestMethod(method);
        } catch (Exception e) {
            httpUrlConnection = null;
            e.printStackTrace();
        }
        return httpUrlConnection;
    }

    /**
     * params is unused; the method field picks the routine and the url field supplies the address.
     * Each of the six enum constants has a case that assigns a Bundle.
     */
    protected Bundle runRequest(String... params) {
        Bundle bundle = null;

        switch (method) {
            case GET:
                bundle = get(url, false);
                break;
            case GET_BINARY:
                bundle = get(url, true);
                break;
            case PUT:
                bundle = put(url);
                break;
            case DELETE:
                bundle = delete(url);
                break;
            case POST:
                bundle = post(url);
                break;
            case PATCH:
                bundle = patch(url);
                break;
        }
        return bundle;
    }

    /**
     * A missing or empty http_result reports err_failed. The four internal error codes map to
     * onError messages. Anything else, including response text and the binary marker, passes the
     * whole Bundle to onResult. A null Bundle calls nothing.
     */
    protected void handleResult(Bundle code) {
        if(code != null) {
            String result = code.getString("http_result");
            if(!TextUtils.isEmpty(result)) {
                // A response body that exactly equals one of these code strings takes the same
                // error branch as the code itself.
                switch (result) {
                    case "error_timeout":
                        if (callback != null)
                            callback.onError("err_timeout");
                        break;
                    case "error_failed":
                        if (callback != null)
                            callback.onError("err_failed");
                        break;
                    case "error_failed_bad_request":
                        if (callback != null)
                            callback.onError("err_failed_bad_request");
                        break;
                    case "error_api_invalid":
                        if (callback != null)
                            callback.onError("err_api_invalid");

                        // After the error is reported, this starts an update check in which only
                        // the blocked outcome does anything.
                        AppUpdateHelper.checkForUpdate(new AppUpdateHelper.UpdateCallback() {
                            @Override
                            public void onUpdateAvailable() {
                            }
                            @Override
                            public void onLatest() {
                            }
                            @Override
                            public void onBlocked() {
                                // When the app is not in the foreground the process kills itself;
                                // otherwise the current activity, cast to ServiceBoundActivity,
                                // shows the block screen.
                                if (!OneTalkApplication.isInForeground()) {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                } else {
                                    AppUpdateHelper.showBlockScreen((ServiceBoundActivity) OneTalkApplication.getCurrentActivity());
                                }
                            }
                        });
                        break;
                    default:
                        // Response text and binary results arrive here with the full Bundle, so
                        // binary callers read http_result_binary from it.
                        if (callback != null)
                            callback.onResult(code);
                        break;
                }
            } else {
                if (callback != null)
                    callback.onError("err_failed");
            }
        }
    }

    //inner
    public interface HttpCallback {
        /**
         * Called on the main thread with the Bundle built by the verb routine.
         */
        void onResult(Bundle result);
        /**
         * Receives one of four messages: err_timeout, err_failed, err_failed_bad_request or
         * err_api_invalid.
         */
        void onError(String message);
    }
}
