/*
 * Wraps the list of BrandBean entries read under the brands key.
 */
package cn.hz.ycqy.wonder.bean;

import java.util.List;

public class BrandResult {
    public List<BrandBean> brands;
}
