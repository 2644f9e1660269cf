/*
 * Describes a brand by id, name, logo and initial; INVALID_ID marks entries built from an initial
 * alone.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.annotations.Expose;

public class BrandBean {
    @Expose(serialize = false, deserialize = false)
    public static final int INVALID_ID = Integer.MIN_VALUE;

    public int id;
    public String name;
    public String logo;
    public String initial;

    public BrandBean() {
    }

    /**
     * Copies all four fields from brand, which must not be null.
     */
    public BrandBean(BrandBean brand) {
        this.id = brand.id;
        this.initial = brand.initial;
        this.name = brand.name;
        this.logo = brand.logo;
    }

    /**
     * Sets only initial and gives id INVALID_ID, so a check against that value tells this entry
     * from a real brand.
     */
    public BrandBean(String initial) {
        this.id = INVALID_ID;
        this.initial = initial;
    }

}
