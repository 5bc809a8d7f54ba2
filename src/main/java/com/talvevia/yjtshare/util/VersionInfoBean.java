/*
 * Version response: a code, and a datas object with package size, latest and lowest supported
 * versions, download address and update notes.
 */
package com.talvevia.yjtshare.util;

public class VersionInfoBean {
    public int code;
    public VersionInfoDataBean datas;

    public static class VersionInfoDataBean {
        // 安装包大小，如"12MB"
        public String DX;
        // 最新版本号
        public String ZXBBH;
        // 最低支持版本号
        public String ZDBBH;
        // 下载地址
        public String XZDZ;
        // 更新内容
        public String GXNR;
    }
}
