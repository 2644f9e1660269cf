/*
 * Generic reply that adds a typed result to ret and msg; Notify holds heartbeat and newMsg.
 */
package cn.hz.ycqy.wonder.bean;

public class NotifyResult<T> extends CommonResult {
    public static class Notify {
        public int heartbeat;
        public int newMsg;
    }

    public T result;
}
