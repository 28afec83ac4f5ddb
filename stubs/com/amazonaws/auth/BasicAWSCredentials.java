/*
 * Stand-in for AWS's access-key credentials (com.amazonaws.auth.BasicAWSCredentials): the S3
 * stand-in stores files locally and needs no keys.
 */
package com.amazonaws.auth;

public class BasicAWSCredentials {
    public BasicAWSCredentials(String accessKey, String secretKey) {
    }
}
