/*
 * Plain holder for a subject's name, background, onNew text and time.
 */
package cn.hz.ycqy.wonder.bean;

public class SubjectBean {
    public String name;
    public String background;
    public String onNew;
    public long time;
}
