package com.bambooclod.eaccount3.callback;

import auth.IEau2HClient;

/**
 * success(LbServiceResult) / error(code, msg) of a fingerprint request.
 */
public interface AuxAuthCallBack extends IEau2HClient {
}
