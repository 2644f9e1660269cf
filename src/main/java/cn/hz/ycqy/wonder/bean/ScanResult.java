/*
 * Scan reply: the ret code and msg from CommonResult, plus the matched nodes and a raw buffer. The
 * constants list the ret codes it may carry.
 */
package cn.hz.ycqy.wonder.bean;

import java.nio.ByteBuffer;
import java.util.List;

public class ScanResult extends CommonResult {

    //公共的结果
    public static final int RET_OK = 0;

    //公共的错误码
    public static final int RET_ERROR = -1;
    //参数错误
    public static final int RET_PARAM_ERROR = 501;
    //用户名错误
    public static final int RET_UNKOWN_USER = 0x00020001;
    //超时
    public static final int RET_NETWORK_TIMEOUT = 612;

    //识图特
    //未找到
    public static final int RET_NOT_MATCH = 0x00030002;
    //服务器忙
    public static final int RET_SERVER_BUSY = 0x00030004;
    //服务器内部错误
    public static final int RET_SERVER_ERROR = 0x00030005;
    //猜您喜欢
    public static final int RET_MUL_HIT = 0x00030006;

    public ByteBuffer byteBuffer;

    public List<Node> nodes;

    public boolean isSuccess() {
        return ret == RET_OK;
    }


    /**
     * Only RET_NOT_MATCH counts as a miss; other non-zero codes such as RET_MUL_HIT count as
     * neither success nor miss.
     */
    public boolean isMiss() {
        return ret == RET_NOT_MATCH;
    }
}
