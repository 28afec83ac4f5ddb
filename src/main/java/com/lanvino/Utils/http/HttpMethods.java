/*
 * Lists the request kinds HttpRequestTask can run; GET_BINARY also returns raw bytes.
 */
package com.lanvino.Utils.http;

public class HttpMethods {

    public enum HttpMethod {
        GET,
        GET_BINARY,
        PUT,
        DELETE,
        POST,
        PATCH;
    }
}
