/*
 * Stand-in for the states of an S3 transfer
 * (com.amazonaws.mobileconnectors.s3.transferutility.TransferState).
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    IN_PROGRESS,
    WAITING_FOR_NETWORK,
    COMPLETED,
    CANCELED,
    FAILED
}
