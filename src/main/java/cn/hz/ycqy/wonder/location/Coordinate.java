/*
 * Base value for a latitude/longitude pair in degrees; the GCJ and WGS subclasses set the
 * package-private fields directly in their constructors.
 */
package cn.hz.ycqy.wonder.location;

import java.text.DecimalFormat;

public class Coordinate {
    static DecimalFormat decimalFormat = new DecimalFormat("0.000000");
    double longitude;

    double latitude;

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude(){
        return latitude;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if (object != null) {
            if (object instanceof Coordinate) {
                Coordinate coordinate = (Coordinate) object;
                // Both sides are rounded to six decimals as text, so 1.0000001 and 1.0000004 both
                // become "1.000000" and count as equal.
                sameSame = decimalFormat.format(latitude).equals(decimalFormat.format(coordinate.latitude))
                        && decimalFormat.format(longitude).equals(decimalFormat.format(coordinate.longitude));
            }
        }
        return sameSame;
    }

    @Override
    public String toString() {
        return new StringBuilder("latitude:" + latitude).append(" longitude:" + longitude).toString();
    }

}
