/*
 * Unchecked error that carries a server result code along with its message.
 */
package cn.hz.ycqy.wonder.http;

public class DataRuntimeException extends RuntimeException {
    public int code;

    public DataRuntimeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
