/*
 * Holds a list of messages along with the ver and sysVer numbers.
 */
package cn.hz.ycqy.wonder.bean;

import java.util.List;

public class NotifyListResult {
    public int ver;
    public int sysVer;
    public List<NotifyCommonMessage> msgs;
}
