/*
 * Runs a fingerprint check on the device and, when a finger matches, optionally sends an "fr"
 * authentication request through FingerAuthClient. There are four public entry points, each with
 * its own callback type. Each one stores its callback in a field and hands checkFingerprintAndRun
 * a listener. That method reads the field only to report a missing sensor or no enrolled
 * fingerprints, and otherwise starts the prompt. Request data comes from values stored through
 * SPUtils: a JWT, whose payload gives the user id, or a session string, whose part after the colon
 * is sent.
 */
package auth;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.bambooclod.eaccount3.bean.FingerAuthPara;
import com.bambooclod.eaccount3.bean.JwtDecodeData;
import com.bambooclod.eaccount3.callback.AuthCallBack;
import com.bambooclod.eaccount3.callback.AuthCallByBindBack;
import com.bambooclod.eaccount3.callback.AuxAuthCallBack;
import com.bambooclod.eaccount3.callback.SingalAuthCallBack;
import com.bambooclod.epassbase.R;
import com.bambooclod.epassbase.sp.SPUtils;

public class FingerAuthHelper {
    /**
     * Each entry point sets only its own field before the check, so that checkFingerprintAndRun
     * can send device errors to whichever caller started it.
     */
    public AuxAuthCallBack auxCallBack;
    public SingalAuthCallBack singalCallBack;
    public AuthCallBack authCallBack;


    /**
     * The instance is created eagerly and shared; the callback fields hold only the current call's
     * callback, and checkFingerprintAndRun clears them when it ends.
     */
    public static final FingerAuthHelper instance= new FingerAuthHelper();
    public static FingerAuthHelper getInstance() {
        return instance;
    }

    /**
     * 辅助验证请求，需要使用JWT，不需要使用authSession
     */
    public void authAuxWithJwt(final Context context, final AuxAuthCallBack callback){
        /**
         * 此接口需要在登录后，存在jwt的情况下调用
         */
        String jwt=(String)SPUtils.get(context,"bambooclound_jwt","");
        // An empty string is the default passed to SPUtils.get, so it means no JWT was stored; the
        // call ends with NoJwt and no fingerprint prompt is shown.
        if("".equals(jwt)){
            callback.error("NoJwt","当前内部无JWT数据，未登录，需要登录后才能调用此接口");

        }else{
            // The field is set before the check so checkFingerprintAndRun can report device errors
            // to this caller.
            auxCallBack=callback;
            JwtDecodeData decodeData=decodeJwt(jwt);

            // The payload's user id fills both of the first two user-info fields; the third field
            // and the FingerAuthPara second argument stay empty.
            FingerAuthPara.UserInfoBean userInfoBean=new FingerAuthPara.UserInfoBean(decodeData.getUserid(),decodeData.getUserid(),"");
            final FingerAuthPara fingerAuthPara=new FingerAuthPara(userInfoBean,"");
            // The listener methods call the captured callback, not the field, so they still reach
            // the caller after checkFingerprintAndRun has cleared the fields.
            checkFingerprintAndRun(context, new FingerprintAuthenticator.AuthStateListener() {
                @Override
                public void onUsePassword() {
                    //密码登录啊
                    callback.error("UsePassword",context.getString(R.string.user_password_hint));

                }

                @Override
                public void onSucceeded() {
                    // 指纹成功，发起认证请求

                    FingerAuthClient.getInstance().requestAuthWithSession(context, fingerAuthPara, "", "fr", false, new IEau2HClient() {
                        @Override
                        public void success(LbServiceResult result) {
                            callback.success(result);
                        }

                        @Override
                        public void error(String code, String msg) {
                            callback.error(code,msg);
                        }
                    });
                }

                @Override
                public void onFailed() {
                    // 指纹验证失败
                    if (callback != null) {
                        // A non-matching finger and a cancel both report code "-1"; only the
                        // message string tells them apart.
                        callback.error("-1", context.getString(R.string.biometric_dialog_state_error));
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    //  提示启动错误
                    if (callback != null) {
                        callback.error(errorCode + "", msg);
                    }
                }

                @Override
                public void onCancel() {
                    // 取消验证
                    if (callback != null) {

                        callback.error("-1", context.getString(R.string.biometric_dialog_cancel_auth));

                    }
                }
            });
        }
    }
    /**
     * 单类指纹验证
     */
    public void  authWithGlobalType(final Context context, final SingalAuthCallBack callback){
        /**
         * 成功状态：
         * 1. 直接返回成功状态
         * 2. online时请求服务端后返回结果
         *
         */

        String globalType=(String)SPUtils.get(context,"bambooclound_global_auth_type","");

        // globalType is read once, before the prompt, so a value stored while the prompt is open
        // is not seen.
        singalCallBack=callback;
        checkFingerprintAndRun(context, new FingerprintAuthenticator.AuthStateListener() {
            @Override
            public void onUsePassword() {
                //密码登录啊
                callback.error("UsePassword",context.getString(R.string.user_password_hint));

            }

            @Override
            public void onSucceeded() {
                // 指纹成功

                if("".equals(globalType)||"global_auth_type_online".equals(globalType)){
                    /**
                     * 这两种情况下，都需要请求ep服务端
                     */
                    startSignalAuth(context,callback);


                }else{
                    /**
                     * 其他结果都直接返回
                     */
                    if (callback != null) {
                        callback.signalAuthSuccess(true);


                    }
                }

            }

            @Override
            public void onFailed() {
                // 指纹验证失败
                if (callback != null) {
                    // Here a non-matching finger and a cancel both give signalAuthSuccess(false)
                    // instead of an error; only start errors from the authenticator come through
                    // error.
                    callback.signalAuthSuccess(false);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                //  提示启动错误
                if (callback != null) {
                    callback.error(errorCode + "", msg);
                }
            }

            @Override
            public void onCancel() {
                // 取消验证
                if (callback != null) {
                    callback.signalAuthSuccess(false);
                }
            }
        });
    }

    /**
     *单一认证且有回调，使用fr模式，使用session
     */
    public void authWithSession(final Context context, final AuthCallBack callBack){
        // The session is read before the prompt, with an empty default; startSessionAuth turns an
        // empty value into NoSession after a matched finger.
        String session=(String)SPUtils.get(context,"bambooclound_request_ep_session","");
        authCallBack=callBack;
        checkFingerprintAndRun(context, new FingerprintAuthenticator.AuthStateListener() {
            @Override
            public void onUsePassword() {
                //密码登录啊
                callBack.error("UsePassword",context.getString(R.string.user_password_hint));

            }

            @Override
            public void onSucceeded() {
                // 指纹成功，发起session认证
                startSessionAuth(context, session, callBack);
            }

            @Override
            public void onFailed() {
                // 指纹验证失败
                if (callBack != null) {
                    callBack.error("-1", context.getString(R.string.biometric_dialog_state_error));
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                //启动失败
                if (callBack != null) {
                    callBack.error(errorCode + "", msg);
                }
            }

            @Override
            public void onCancel() {
                // 取消验证
                if (callBack != null) {

                    callBack.error("-1", context.getString(R.string.biometric_dialog_cancel_auth));

                }
            }
        });
    }
/**
 * Holds the bind caller's callback for checkFingerprintAndRun, like the three fields above.
 */
public AuthCallByBindBack bindCallBack;
    /**
     * 绑定使用的接口
     */
    public void authWithSessionForBind(final Context context, final AuthCallByBindBack callBack){
        // This follows the same steps as authWithSession, but a matched finger goes to
        // startSessionBindAuth, so the result reaches an AuthCallByBindBack.
        String session=(String)SPUtils.get(context,"bambooclound_request_ep_session","");
        bindCallBack=callBack;
        checkFingerprintAndRun(context, new FingerprintAuthenticator.AuthStateListener() {
            @Override
            public void onUsePassword() {
                //密码登录啊
                callBack.error("UsePassword",context.getString(R.string.user_password_hint));

            }

            @Override
            public void onSucceeded() {
                // 指纹成功，发起session认证
                startSessionBindAuth(context, session,callBack);
            }

            @Override
            public void onFailed() {
                // 指纹验证失败
                if (callBack != null) {
                    callBack.error("-1", context.getString(R.string.biometric_dialog_state_error));
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                //启动失败
                if (callBack != null) {
                    callBack.error(errorCode + "", msg);
                }
            }

            @Override
            public void onCancel() {
                // 取消验证
                if (callBack != null) {

                    callBack.error("-1", context.getString(R.string.biometric_dialog_cancel_auth));

                }
            }
        });
    }

    /**
     * 解析jwt的payload部分
     */
    public final JwtDecodeData decodeJwt(String jwt){
        // A JWT is header.payload.signature, and index 1 is the payload, so the token needs at
        // least one dot.
        String[] sJwt=jwt.split("\\.");
        // URL_SAFE matches the base64url alphabet of JWT segments. The bytes become a String in
        // the default charset, and fastjson maps JSON fields by name onto JwtDecodeData.
        byte[] buffer= Base64.decode(sJwt[1],Base64.URL_SAFE);
        return JSON.parseObject(new String(buffer),JwtDecodeData.class);
    }

public final void checkFingerprintAndRun(final Context context,FingerprintAuthenticator.AuthStateListener stateListener){
    // The context is cast to Activity, so every caller must pass an Activity.
    FingerprintAuthenticator fa = FingerprintAuthenticator.getInstance((Activity) context);

    // Only the current call's callback field is set: the fields are cleared below when the check ends.
    if (!fa.isHardwareDetected()) {
        // 不支持指纹
        if(auxCallBack!=null){
            auxCallBack.error("NoSupport", context.getString(R.string.current_device_no_support));
        }
        if(singalCallBack!=null){
            singalCallBack.error("NoSupport", context.getString(R.string.current_device_no_support));
        }
        if(authCallBack!=null){
            authCallBack.error("NoSupport", context.getString(R.string.current_device_no_support));
        }
        if(bindCallBack!=null){
            bindCallBack.error("NoSupport", context.getString(R.string.current_device_no_support));
        }
    } else if (!fa.hasEnrolledFingerprints()) {
        // 支持指纹，但未设置
        if(auxCallBack!=null){
            auxCallBack.error("NoFinger", context.getString(R.string.current_no_fr));
        }
        if(singalCallBack!=null){
            singalCallBack.error("NoFinger", context.getString(R.string.current_no_fr));
        }
        if(authCallBack!=null){
            authCallBack.error("NoFinger", context.getString(R.string.current_no_fr));
        }
        if(bindCallBack!=null){
            bindCallBack.error("NoFinger", context.getString(R.string.current_no_fr));
        }
    }else {
        // authenticate only starts the prompt; the match, failure, cancel or error arrives later
        // through stateListener.
        fa.authenticate(stateListener);
    }
    // Clearing runs on every path, including right after authenticate returns, before any
    // fingerprint result has arrived.
    auxCallBack=null;
    singalCallBack=null;
    authCallBack=null;
    bindCallBack=null;
}

    /**
     * 取session中冒号后的部分
     */
public final String parseSessionValue(String session){

   // The result is the text between the first and second colon. For example, "abc:xyz" gives
   // "xyz", and "a:b:c" gives "b". The session must contain a colon.
   return session.split(":")[1];
}

    /**
     * 使用session的指纹请求
     */
public final void startSessionAuth(Context context,String session,AuthCallBack callback){
    // Putting "".equals first keeps a null session from throwing here, so null and empty both end
    // as NoSession.
    if("".equals(session)||session==null){
        callback.error("NoSession","无Session参数，发生异常");
    }else{

        // Only the part after the colon goes into FingerAuthPara, and the first argument is empty.
        // The full session string is passed to the request separately.
        FingerAuthPara fingerAuthPara=new FingerAuthPara("",parseSessionValue(session));

            FingerAuthClient.getInstance().requestAuthWithSession(context, fingerAuthPara, session, "fr", false, callback);

    }
}


    /**
     * 使用session的指纹请求,绑定使用接口
     */
    public final void startSessionBindAuth(Context context,String session,AuthCallByBindBack callback){
        if("".equals(session)||session==null){
            callback.error("NoSession","无Session参数，发生异常");
        }else{

            FingerAuthPara fingerAuthPara=new FingerAuthPara("",parseSessionValue(session));

            // This is the same request as in startSessionAuth, differing only in the callback type
            // that receives the result.
            FingerAuthClient.getInstance().requestAuthWithSession(context, fingerAuthPara, session, "fr", false, callback);

        }
    }
/**
 * 单类型请求
 */
    public final void startSignalAuth(Context context,SingalAuthCallBack callback) {
        String jwt=(String)SPUtils.get(context,"bambooclound_jwt","");
        // The same empty-JWT rule as in authAuxWithJwt applies, but it is checked only after the
        // finger has matched.
        if("".equals(jwt)){
            callback.error("NoJwt","当前内部无JWT数据，未登录，需要登录后才能调用此接口");
         }else {
            JwtDecodeData decodeData=decodeJwt(jwt);

            FingerAuthPara.UserInfoBean userInfoBean=new FingerAuthPara.UserInfoBean(decodeData.getUserid(),decodeData.getUserid(),"");
            FingerAuthPara fingerAuthPara=new FingerAuthPara(userInfoBean,"");

            // Unlike the session paths, this calls requestAuth, which takes no session argument;
            // the user id from the JWT payload identifies the user instead.
            FingerAuthClient.getInstance().requestAuth(context, fingerAuthPara, "fr", false, callback);

        }
    }


}
