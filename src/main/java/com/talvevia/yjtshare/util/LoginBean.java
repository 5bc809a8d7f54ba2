/*
 * Response holder pairing a numeric code with its LoginDataBean payload.
 */
package com.talvevia.yjtshare.util;

public class LoginBean {
    public int code;
    public LoginDataBean datas;
}
