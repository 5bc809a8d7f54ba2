/*
 * Login data: a login number plus url, str and img strings.
 */
package com.talvevia.yjtshare.util;

public class LoginDataBean {
    public int login;
    public String url;
    public String str;
    public String img;
}
