/*
 * Server reply envelope; RxHelper treats a ret of 0 as success and otherwise throws ret together
 * with msg.
 */
package cn.hz.ycqy.wonder.http;

public class Result<T> {
    public int ret;
    public String msg;
    public T result;
}
