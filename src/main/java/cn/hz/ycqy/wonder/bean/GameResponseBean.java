/*
 * Decodes a binary game reply from a ByteBuffer: a fixed header of two shorts and two ints, then
 * extra_length bytes of UTF-8 JSON. Gson parses that JSON into a second GameResponseBean, whose
 * nodes and activity are copied over, and trainId is taken from the first node.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.Gson;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class GameResponseBean {

    public static final int RESULT_SUCCESS = 0xD5;
    public int magic;
    public int result = 0x263;
    public int extra_length;
    public int version;
    public String extraContent;
    public List<NodeBean> nodes;
    public int trainId;
    public Active activity;

    public GameResponseBean(ByteBuffer byteBuffer) {
        // flip expects the buffer to still be in write mode: it sets the limit to the bytes
        // written and rewinds to zero before the header reads.
        byteBuffer.flip();
        // Shorts are sign-extended into the int fields, and the buffer's own byte order applies.
        magic = byteBuffer.getShort();
        result = byteBuffer.getShort();
        extra_length = byteBuffer.getInt();
        version = byteBuffer.getInt();
        // A zero or negative length skips the body, leaving nodes, activity and trainId unset.
        if (extra_length > 0) {
            byte[] content_bytes = new byte[extra_length];
            byteBuffer.get(content_bytes);
            // Any decode or parse failure is printed and swallowed, so the object keeps its header
            // fields while the body fields stay unset or only partly set.
            try {
                extraContent = new String(content_bytes, "utf-8");
                Gson gson = new Gson();
                GameResponseBean response = gson.fromJson(extraContent, GameResponseBean.class);
                nodes = response.nodes;
                activity = response.activity;
                if (nodes != null && nodes.size() > 0) {
                    trainId = response.nodes.get(0).id;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * True only when the header's result equals RESULT_SUCCESS.
     */
    public boolean success() {
        return result == RESULT_SUCCESS;
    }

    public static class Active {
        //topic:游戏的Id
        public int nodeId;
        //显示在webview中的网页地址
        public String pageUrl;
        //增强现实的效果
        public Effect effect;
    }

    public static class Effect {
        /**
         * animation.sts
         */
        public String androidUrl;
        public String iosUrl;
    /*0(默认):无自动追踪; 1：基于SLAM的自动追踪*/
    public int tracking;
    /*设定为false，则该资源会被下载，但不执行；true，则该资源会被下载并执行*/
    public boolean recording;
    /*用于描述资源的id*/
    public int id;
    public String args;
        /*效果编号*/
        public String value;

        public File file;
    }
}
