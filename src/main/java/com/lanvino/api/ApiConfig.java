package com.lanvino.api;

/**
 * Base URL of the REST API.
 */
public class ApiConfig {
    /**
     * Every endpoint URL in this package starts with this value: the system property
     * lanvino.backend.url when set (the stand-in backend), else the given server.
     */
    public static String baseUrl() {
        return System.getProperty("lanvino.backend.url", "https://api.messenger.example");
    }
}
