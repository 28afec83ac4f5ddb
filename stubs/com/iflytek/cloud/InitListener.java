/*
 * Stand-in for iFlytek MSC's engine start-up listener (com.iflytek.cloud.InitListener); the app
 * passes none, so the stand-ins never call it.
 */
package com.iflytek.cloud;

public interface InitListener {
}
