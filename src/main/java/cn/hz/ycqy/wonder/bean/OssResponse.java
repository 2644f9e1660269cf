/*
 * Single-field reply from an OSS upload.
 */
package cn.hz.ycqy.wonder.bean;

public class OssResponse {
    //上传文件打的地址
    public String url;
}
