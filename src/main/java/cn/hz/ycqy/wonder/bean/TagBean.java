/*
 * A catalogue tag. hashCode returns the id, so equal tags hash alike and a set keeps one tag per
 * id.
 */
package cn.hz.ycqy.wonder.bean;

/**
 * A tag of a catalogue; two tags are the same tag when their ids are.
 */
public class TagBean {
    public int id;
    public String name;

    @Override
    public boolean equals(Object o) {
        return o instanceof TagBean && ((TagBean) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
