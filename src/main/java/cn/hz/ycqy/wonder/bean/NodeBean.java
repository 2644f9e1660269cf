/*
 * Describes a node by its identity, texts, location and page URLs, along with the matxT, matxR,
 * quadra and bound arrays. Equality goes by id alone. getRequestLocation turns the location into a
 * lng/lat JSON object, and from and to move a subset of the fields through an Android Parcel in
 * one fixed order.
 */
package cn.hz.ycqy.wonder.bean;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeBean {

    /**
     * Read from either id or nodeId, and written as id.
     */
    @SerializedName(value = "id", alternate = "nodeId")
    public int id;
    public String name;
    public String description;
    public String thumbUrl;
    public LocationBean location;
    //num
    public String type;
    //json
    public String display;
    public String address;
    public String pageUrl;

    public List<String> pageUrls;

    //tracking
    public double[] matxT;
    public double[] matxR;
    public double[] quadra;
    public int[] bound;

    //about
    public String subDescription;

    public int startTime;

    public String host;
    public String loginUrl;
    public boolean update;

    /**
     * Two NodeBean objects with the same id are equal whatever their other fields hold; any other
     * type falls back to identity.
     */
    @Override
    public boolean equals(Object value) {
        if (value == this) {
            return true;
        }

        if (value instanceof NodeBean) {
            return id == ((NodeBean) (value)).id;
        } else {
            return super.equals(value);
        }
    }

    /**
     * A null location gives an empty object rather than zero coordinates.
     */
    public JSONObject getRequestLocation() {
        JSONObject locationJson = new JSONObject();
        if (location != null) {
            try {
                locationJson.put("lng", location.lng);
                locationJson.put("lat", location.lat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return locationJson;
    }

    /**
     * Must read in exactly the order that to writes. Fields such as type, address, pageUrl, the
     * tracking arrays, host and update are not carried and stay unset. location is always created,
     * so a null location written as 0, 0 comes back as a LocationBean at 0, 0.
     */
    public void from(Parcel in) {
        id = in.readInt();
        name = in.readString();
        thumbUrl = in.readString();
        pageUrls = in.readArrayList(this.getClass().getClassLoader());
        location = new LocationBean();
        location.lat = in.readDouble();
        location.lng = in.readDouble();
        description = in.readString();
        subDescription = in.readString();
        display = in.readString();
    }

    /**
     * The parcel is named in but is written to; a null location is written as two zeros to keep
     * the field order fixed.
     */
    public void to(Parcel in) {
        in.writeInt(id);
        in.writeString(name);
        in.writeString(thumbUrl);
        in.writeList(pageUrls);
        if (location != null) {
            in.writeDouble(location.lat);
            in.writeDouble(location.lng);
        } else {
            in.writeDouble(0);
            in.writeDouble(0);
        }
        in.writeString(description);
        in.writeString(subDescription);
        in.writeString(display);
    }
}
