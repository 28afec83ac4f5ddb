package com.lanvino.api;

/**
 * Base URL of the REST API.
 */
public class ApiConfig {
    /**
     * Every endpoint URL in this package starts with this value.
     */
    public static String baseUrl() {
        return "https://api.messenger.example";
    }
}
