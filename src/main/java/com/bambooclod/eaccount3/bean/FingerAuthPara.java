/*
 * Request parameters for a fingerprint check, sent as the "para" object of the JSON body. One
 * constructor fills userInfo and the other fills account, so the field that is not set stays null.
 */
package com.bambooclod.eaccount3.bean;

/**
 * 指纹认证请求参数，以JSON发往ep服务端
 */
public class FingerAuthPara {
    public UserInfoBean userInfo;
    public String account;
    public String authSession;

    public FingerAuthPara(UserInfoBean userInfo, String authSession) {
        this.userInfo = userInfo;
        this.authSession = authSession;
    }

    public FingerAuthPara(String account, String authSession) {
        this.account = account;
        this.authSession = authSession;
    }

    public static class UserInfoBean {
        public String userid;
        public String username;
        public String phone;

        public UserInfoBean(String userid, String username, String phone) {
            this.userid = userid;
            this.username = username;
            this.phone = phone;
        }
    }
}
