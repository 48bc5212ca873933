/*
 * Holds the userid read from a JWT payload, the only claim kept.
 */
package com.bambooclod.eaccount3.bean;

/**
 * JWT的payload部分
 */
public class JwtDecodeData {
    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
