/*
 * Packs one camera frame for a scan request: the bitmap is JPEG-encoded, deflated and copied into
 * a little-endian ByteBuffer. The nested DeviceInfo records the GPS values, camera values and the
 * JPEG length before compression. Within this file that nested type shadows the bean of the same
 * name, so the deviceInfo field here is the nested type.
 */
package cn.hz.ycqy.wonder.bean;

import android.graphics.Bitmap;
import android.location.Location;

import cn.hz.ycqy.wonder.util.BitmapUtils;
import cn.hz.ycqy.wonder.util.Logger;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;

public class ScanData {
    public int identifier;
    public DeviceInfo deviceInfo;
    public ByteBuffer zipedBitmap;

    public ScanData(int identifier, Bitmap bitmap, Location location, double focalLength) {
        this.identifier = identifier;
        // bitmapLen is the JPEG size before deflate, and it ends up as uncompressLength.
        byte[] bytes = BitmapUtils.compressToJpeg(bitmap);
        int bitmapLen = bytes.length;
        byte[] zipedBytes = zipByte(bytes);
        int zipedLength = zipedBytes.length;
        Logger.debugMessage("bitmapLen = " + bitmapLen + ",zipedLen=" + zipedLength);
        // The buffer is sized exactly to the deflated bytes; after put its position equals its
        // limit, so a reader must flip or rewind it first.
        this.zipedBitmap = ByteBuffer.allocate(zipedLength);
        this.zipedBitmap.order(ByteOrder.LITTLE_ENDIAN);
        this.zipedBitmap.put(zipedBytes);
        deviceInfo = new DeviceInfo(location, focalLength, bitmapLen);

    }

    /**
     * Deflates with default settings in 1024-byte chunks until finished. On any failure the empty
     * array is returned, and the stream and Deflater are released in finally.
     */
    public static byte[] zipByte(byte[] sourceByte){
        byte[] result = new byte[0];
        Deflater compress = new Deflater();
        compress.reset();
        compress.setInput(sourceByte);
        compress.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            while (!compress.finished()) {
                int i = compress.deflate(buffer);
                out.write(buffer,0,i);
            }
            result = out.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
        }finally {
            try {
                out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            compress.end();
        }
        return result;
    }

    public static class DeviceInfo {
        double[] gps = new double[4];
        // 相机内参
        double[] k = new double[4];
        int uncompressLength;

        public DeviceInfo(Location l, double focalLength, int uncompressLength) {
            this.uncompressLength = uncompressLength;
            if (l == null) {
                gps[0] = 0;
                gps[1] = 0;
                gps[2] = 0;
                gps[3] = 0;
            } else {
                // gps keeps longitude, latitude, altitude and accuracy in that order; no location
                // gives four zeros.
                gps[0] = l.getLongitude();
                gps[1] = l.getLatitude();
                gps[2] = l.getAltitude();
                gps[3] = l.getAccuracy();
            }
            // A focalLength of 3.42 gives a k[0] of 480, and 4.54 gives a k[2] of 640.
            k[0] = focalLength / 3.42 * 480.0;
            k[1] = 240.0;
            k[2] = focalLength / 4.54 * 640.0;
            k[3] = 320.0;
        }

        /**
         * Serializes gps, k and uncompressLength with Gson.
         */
        @Override
        public String toString() {
            Gson gson = new Gson();
            String json = gson.toJson(this);
            return json;

        }
    }

}
