/*
 * Holds the url, ossUrl and callback strings of an upload ticket.
 */
package cn.hz.ycqy.wonder.bean;

public class UploadTicket {
    //OSS服务的地址
    public String url;
    //上传文件后返回的外网地址
    public String ossUrl;
    //是否需要返回值
    public String callback;
}
