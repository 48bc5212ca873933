/*
 * Receives a single-type check's result: true or false, or a code and message.
 */
package com.bambooclod.eaccount3.callback;

/**
 * 单类指纹验证的回调
 */
public interface SingalAuthCallBack {
    void signalAuthSuccess(boolean success);

    void error(String code, String msg);
}
