/*
 * Describes one tag placed on an image: its position, brand, store, classification, prices and
 * receipts. Under a Gson set to honor @Expose, brand and store are read but never written, and
 * pathList and array are skipped. classification may hold either a string or a list, and there is
 * one accessor for each shape.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ImageTagInfo {

    @Expose(serialize = false)
    public BrandBean brand;
    @Expose(serialize = false)
    public StoreBean store;
    public List<String> pathList;
    /**
     * 衣服分类
     * string ： 如 一件套
     * String[] : 如 [上衣， 下衣]
     */
    @Expose
    public Object classification;

    @Expose
    public boolean discount;
    @Expose
    public List<String> receipts;

    @Expose
    public int x;
    @Expose
    public int y;
    @Expose
    public String brandName;
    @Expose
    public Integer brandId;
    @Expose
    public String storeName;
    @Expose
    public Integer storeId;

    /**
     * Accepts originalPrice or originPrice when read, and always writes originalPrice.
     */
    @Expose
    @SerializedName(value = "originalPrice", alternate = "originPrice")
    public Double originalPrice;

    @Expose
    public Double currentPrice;
    public String[] array;

    public ImageTagInfo() {

    }

    public ImageTagInfo(BrandBean brand, String classification, StoreBean store) {
        this.brand = brand;
        this.classification = classification;
        this.store = store;
    }

    /**
     * Stores the point as ten-thousandths of the image size, truncated: an x of 540 on a width of
     * 1080 gives 5000.
     */
    public void updatePercent(float x, float y, int width, int height) {
        this.x = (int) (x * 10000f / width);
        this.y = (int) (y * 10000f / height);
    }

    /**
     * Only for a classification that holds a String; a null classification gives null.
     */
    public String classificationAsString() {
        return classification == null ? null : (String) classification;
    }

    /**
     * The result is cached in array, so later changes to classification are not seen; on the first
     * call the value is turned back into JSON and read as a list of strings.
     */
    public String[] classificationAsArray() {
        if (array != null) {
            return array;
        } else {
            Gson gson = new Gson();
            List<String> typeList = gson.fromJson(gson.toJson(classification),
                    new TypeToken<List<String>>() {
                    }.getType());
            // An absent classification comes back from JSON as null and gives an empty array.
            if (typeList == null) {
                typeList = new ArrayList<>();
            }
            array = new String[typeList.size()];
            typeList.toArray(array);
            return array;
        }
    }
}
