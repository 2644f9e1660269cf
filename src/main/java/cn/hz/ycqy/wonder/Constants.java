/*
 * Holds constant values shared by other classes.
 */
package cn.hz.ycqy.wonder;

import java.util.concurrent.TimeUnit;

public class Constants {
    /** Unit of the HTTP timeouts. */
    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
}
