/*
 * Gives the app one shared entry point for asynchronous HTTP calls. Each GET, PUT, DELETE, POST or
 * PATCH method wraps its arguments in an HttpRequestTask, applies the timeouts, and submits the
 * task to the one executor held by the single instance. This means at most five requests run at
 * once and the rest wait in the queue. Results reach the caller only through the HttpCallback
 * passed in.
 */
package com.lanvino.Utils.http;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Singleton
 */
public class HttpClient {
    /**
     * Set on the first getInstance call and never reset afterwards.
     */
    private static HttpClient instance;
    /**
     * Shared by every request from this client. Its five core threads let up to five requests run
     * in parallel while later ones wait in the executor's queue.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Synchronized so that two threads calling at once cannot each build an instance and end up
     * with separate executors.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a client.
     */
    private HttpClient() {
    }

    // Methods

    public void get(String url, boolean binary, HttpRequestTask.HttpCallback httpCallback) {
        get(url, binary, -1, -1, httpCallback);
    }

    /**
     * binary selects GET_BINARY, which also returns the raw bytes under http_result_binary.
     * requestTimout becomes the read timeout and requestConnectionTimout the connect timeout, and
     * -1 keeps the defaults of 10000 and 7000 ms.
     */
    public void get(String url, boolean binary, int requestTimout, int requestConnectionTimout, HttpRequestTask.HttpCallback httpCallback) {
        HttpRequestTask httpRequestTask = new HttpRequestTask(binary ? HttpMethods.HttpMethod.GET_BINARY : HttpMethods.HttpMethod.GET, url, httpCallback);
        httpRequestTask.setTimeouts(requestTimout, requestConnectionTimout);
        // The url array becomes doInBackground's arguments, but the task reads the url given to
        // its constructor instead.
        httpRequestTask.executeOnExecutor(executor, new String[]{url});
    }

    public void put(String url, String body, HttpRequestTask.HttpCallback httpCallback) {
        // Passing -1 for both timeouts makes setTimeouts fall back to 10000 ms read and 7000 ms
        // connect.
        put(url, body, -1, -1, httpCallback);
    }

    public void put(String url, String body, int requestTimout, int requestConnectionTimout, HttpRequestTask.HttpCallback httpCallback) {
        // The body is written as UTF-8 only when it is non-empty, so null or "" sends the PUT with
        // no body.
        HttpRequestTask httpRequestTask = new HttpRequestTask(HttpMethods.HttpMethod.PUT, url, body, httpCallback);
        httpRequestTask.setTimeouts(requestTimout, requestConnectionTimout);
        httpRequestTask.executeOnExecutor(executor, new String[]{url});
    }

    public void delete(String url, HttpRequestTask.HttpCallback httpCallback) {
        delete(url, -1, -1, httpCallback);
    }

    public void delete(String url, int requestTimout, int requestConnectionTimout, HttpRequestTask.HttpCallback httpCallback) {
        // Uses the constructor without a body, so nothing is written even though a JSON
        // Content-Type header is set.
        HttpRequestTask httpRequestTask = new HttpRequestTask(HttpMethods.HttpMethod.DELETE, url, httpCallback);
        httpRequestTask.setTimeouts(requestTimout, requestConnectionTimout);
        httpRequestTask.executeOnExecutor(executor, new String[]{url});
    }

    public void post(String url, String body, HttpRequestTask.HttpCallback httpCallback) {
        post(url, body, -1, -1, httpCallback);
    }

    public void post(String url, String body, int requestTimout, int requestConnectionTimout, HttpRequestTask.HttpCallback httpCallback) {
        HttpRequestTask httpRequestTask = new HttpRequestTask(HttpMethods.HttpMethod.POST, url, body, httpCallback);
        httpRequestTask.setTimeouts(requestTimout, requestConnectionTimout);
        httpRequestTask.executeOnExecutor(executor, new String[]{url});
    }

    public void patch(String url, String body, HttpRequestTask.HttpCallback httpCallback) {
        patch(url, body, -1, -1, httpCallback);
    }

    public void patch(String url, String body, int requestTimout, int requestConnectionTimout, HttpRequestTask.HttpCallback httpCallback) {
        // Sent on the wire as a POST with an X-HTTP-Method-Override: PATCH header; see
        // HttpRequestTask.openConnection2.
        HttpRequestTask httpRequestTask = new HttpRequestTask(HttpMethods.HttpMethod.PATCH, url, body, httpCallback);
        httpRequestTask.setTimeouts(requestTimout, requestConnectionTimout);
        httpRequestTask.executeOnExecutor(executor, new String[]{url});
    }
}
