/*
 * Stand-in for AWS's S3 client (com.amazonaws.services.s3.AmazonS3Client); the TransferUtility
 * stand-in stores uploads in a local folder, so the client holds nothing.
 */
package com.amazonaws.services.s3;

import com.amazonaws.auth.BasicAWSCredentials;

public class AmazonS3Client {
    public AmazonS3Client(BasicAWSCredentials credentials) {
    }
}
