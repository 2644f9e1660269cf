/*
 * A Glide transformation that crops an image to a circle. transform asks the pool for a square
 * bitmap as large as the image's shorter side, and circle paints into it. Pixels outside the
 * circle are not drawn.
 */
package cn.hz.ycqy.wonder.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops an avatar to a circle whose diameter is the shorter side of the image, centred.
 */
public class AvatarTransformation extends BitmapTransformation {

    public AvatarTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used; the size comes from the source alone.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // If the pool returns null, circle creates the bitmap itself.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        return circle(toTransform, result);
    }

    /**
     * Draws the centred circle of source into target (a new bitmap when target is null). The
     * rest of target stays transparent.
     */
    public static Bitmap circle(Bitmap source, Bitmap target) {
        int size = Math.min(source.getWidth(), source.getHeight());
        if (target == null) {
            target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source so its centre square lines up with the target. Example: a 300x200
        // image gives size 200 and an offset of -50 on x and 0 on y.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        // Centre and radius are both size/2, so the circle touches all four edges of the square.
        new Canvas(target).drawCircle(radius, radius, radius, paint);
        return target;
    }

    @Override
    public String getId() {
        // Glide uses this fixed id as the cache key, so there is one cached result per source for
        // this transformation.
        return "cn.hz.ycqy.wonder.glide.AvatarTransformation";
    }
}
