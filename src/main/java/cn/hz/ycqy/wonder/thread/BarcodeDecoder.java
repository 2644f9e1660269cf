/*
 * Decodes one-dimensional barcodes from camera preview frames on its own looper thread, sends each
 * decoded string to a remote barcode-scan API, and passes the API result to the DecodeCallback.
 * The constructor builds the reader, starts the thread and blocks until onLooperPrepared has
 * created handler, so startDecoding and stopDecoding only work after construction returns. Each
 * R.id.decode message decodes the latest frame. An empty result or a failed request queues another
 * message. A successful API result queues nothing, so the loop then waits for the next
 * startDecoding.
 */
package cn.hz.ycqy.wonder.thread;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.hz.ycqy.wonder.FlagStore;
import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.camera.CameraHost;
import cn.hz.ycqy.wonder.camera.CameraSize;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.DataRuntimeException;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.Api;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;

import rx.Subscription;

public class BarcodeDecoder extends DecodeContract.DecodeController {

    /**
     * Monitor for the startup handshake only: the constructor waits on it and the decode thread
     * notifies it once handler exists.
     */
    private final Object lock = new Object();

    private RetrofitProvider serviceProvider;
    /**
     * Centred scan area in screen coordinates, built once by computeScanRect.
     */
    private Rect scanRect;

    /**
     * scanRect mapped into rotated preview coordinates; once computed it is reused for every
     * frame.
     */
    private Rect cropRect;
    private MultiFormatReader reader;
    private CameraHost frameProvider;
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Read at the start of every message; while false, queued decode messages do nothing.
     */
    private boolean decoding = true;
    private DecodeContract.DecodeCallback callback;
    private Handler handler;
    private FlagStore flagStore;
    private Point previewSize;
    private Point screenSize;
    private String apiKey;

    /**
     * Time of the last onBarcodeError report, used to allow at most one report per 2000 ms.
     */
    private long lastErrorTime = 0;

    public BarcodeDecoder(DecodeContract.DecodeCallback callback, RetrofitProvider serviceProvider, FlagStore store, CameraHost cameraControl, int width, int height) {
        this.callback = callback;
        this.serviceProvider = serviceProvider;
        this.flagStore = store;
        this.frameProvider = cameraControl;
        screenSize = new Point(width, height);
        // Starting the thread inside the same synchronized block as the wait means
        // onLooperPrepared cannot notify before wait begins, because its own synchronized block
        // stalls until wait releases the monitor.
        synchronized (lock) {
            initReader();
            decodeThread.start();
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Limits MultiFormatReader to the eleven one-dimensional formats below and requests UTF-8
     * text, so QR and other 2D codes are not tried.
     */
    private void initReader() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();

        formats.add(BarcodeFormat.UPC_A);
        formats.add(BarcodeFormat.UPC_E);
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.RSS_14);
        formats.add(BarcodeFormat.RSS_EXPANDED);

        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.CODE_93);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.ITF);

        formats.add(BarcodeFormat.CODABAR);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, Charset.forName("UTF-8"));

        // Hints are set once; decodeWithState in decodeFrame keeps using them instead of taking
        // new hints per call.
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    @Override
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void startDecoding() {
        // Does nothing unless the flag store reports barcode mode.
        if (flagStore.isBarcodeMode()) {
            // The preview size is read once and kept; it sets both the rotation loop bounds and
            // the crop scaling.
            if (previewSize == null) {
                CameraSize cameraSize = frameProvider.getPreviewSize();
                previewWidth = cameraSize.getWidth();
                previewHeight = cameraSize.getHeight();
                previewSize = new Point(previewWidth, previewHeight);
            }
            decoding = true;

            // Only the first message is sent here; messageCallback queues the following ones.
            handler.sendEmptyMessage(R.id.decode);
        }
    }

    @Override
    public void stopDecoding() {
        decoding = false;
        // Drops queued decodes; a decode message posted later by a failing request is still
        // delivered but returns at once because decoding is false.
        handler.removeMessages(R.id.decode);
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        // HandlerThread.quit ends the looper and discards messages still queued.
        decodeThread.quit();
    }

    /**
     * Runs on decodeThread and returns true only for an R.id.decode message handled while decoding
     * is on.
     */
    private Handler.Callback messageCallback = message -> {
        boolean handled = false;
        if (!decoding) {
            return handled;
        }
        switch (message.what) {
            case R.id.decode:
                // Blocks this thread for a whole rotate-and-decode pass, so one frame is processed
                // per message.
                String code = decodeFrame();
                Retrofit retrofit;
                // The request is made only for a non-empty code when a provider and a Retrofit
                // instance exist; otherwise the next frame is tried.
                if (!TextUtils.isEmpty(code) && serviceProvider != null && (retrofit = serviceProvider.getRetrofit()) != null) {
                    Subscription subscription =
                            retrofit.create(Api.class)
                                    .barcodeScan(apiKey, code)
                                    .compose(RxHelper.resultTransformer())
                                    .subscribe(new ApiSubscriber<Object>() {

                                @Override
                                public void onNext(Object barcode) {
                                    // No decode message is queued here, so scanning stays idle
                                    // until startDecoding is called again.
                                    callback.onBarcodeResult(barcode);
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    //图像识别接口出错
                                    handler.sendEmptyMessage(R.id.decode);
                                    // Every failure restarts the loop, but only a
                                    // DataRuntimeException with code 262149 is reported, at most
                                    // once per 2000 ms. Example: a report at 10000 ms, then
                                    // failures at 11500 ms (gap 1500, skipped) and 12100 ms (gap
                                    // 2100, reported).
                                    if (e instanceof DataRuntimeException) {
                                        DataRuntimeException dataException = (DataRuntimeException) e;
                                        if (dataException.code == 262149) {
                                            long errorTime = System.currentTimeMillis();
                                            if(errorTime-lastErrorTime>2000) {
                                                lastErrorTime = errorTime;
                                                callback.onBarcodeError();
                                            }

                                        }
                                    }
                                }
                            });
                    subscriptions.add(subscription);
                }else {
                    // No code or no network client: try the next frame straight away.
                    handler.sendEmptyMessage(R.id.decode);
                }
                handled = true;
                break;
            default:
        }
        return handled;
    };


    /**
     * Field initializers run before the constructor body, so this thread exists when the
     * constructor starts it; messageCallback is declared above and is already set when the handler
     * is built.
     */
    private HandlerThread decodeThread = new HandlerThread("Barcode-thread") {
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            synchronized (lock) {
                handler = new Handler(getLooper(), messageCallback);

                lock.notifyAll();
            }
        }
    };

    /**
     * Rotates the luminance plane 90 degrees clockwise, so pixel (x, y) of a W by H frame lands at
     * row x, column H-1-y of an H by W buffer. Example with W=4, H=3: (1, 0) goes to index 1*3+2 =
     * 5. The crop of that buffer is then decoded.
     */
    private String decodeFrame() {
        byte[] frame = frameProvider.getLastFrame();

        // Only the first previewWidth × previewHeight bytes are filled; the rest of rotated stays
        // zero.
        byte[] rotated = new byte[frame.length];
        for (int y = 0; y < previewHeight; y++) {
            for (int x = 0; x < previewWidth; x++)
                rotated[x * previewHeight + previewHeight - y - 1] = frame[x + y * previewWidth];
        }

        // Width and height are swapped because the buffer is now rotated.
        PlanarYUVLuminanceSource source = buildSource(rotated, previewHeight, previewWidth);
        Result result = null;
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            // A ReaderException only means this frame held no barcode; reset runs in every case so
            // one attempt's state does not carry into the next.
            try {
                result = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                reader.reset();
            }
        }
        if (result != null) {
            System.out.println("barcodeSuccess--------------->" + result.getText() + "," + result.getBarcodeFormat());
        }
        return result == null ? null : result.getText();
    }

    /**
     * Returns null when no crop can be computed, which makes decodeFrame return no text. The crop
     * must fit inside width × height, or the PlanarYUVLuminanceSource constructor throws.
     */
    public PlanarYUVLuminanceSource buildSource(byte[] data, int width, int height) {
        Rect rect = computeCropRect();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }

    /**
     * Horizontal edges scale by previewSize.y / screenSize.x and vertical edges by previewSize.x /
     * screenSize.y, since after rotation the preview height runs across the screen. Example:
     * screen 1080×1920, preview 1280×720, scanRect (202, 622, 877, 1297) gives left 202*720/1080 =
     * 134, right 584, top 622*1280/1920 = 414, bottom 864. Multiplying before dividing keeps
     * integer division from truncating the ratio to zero.
     */
    private synchronized Rect computeCropRect() {
        if (cropRect == null) {
            Rect scanRect = computeScanRect();
            if (scanRect == null) {
                return null;
            }
            Rect rect = new Rect(scanRect);
            // Returns null without caching until startDecoding has set previewSize.
            if (previewSize == null || screenSize == null) {
                return null;
            }
            rect.left = rect.left * previewSize.y / screenSize.x;
            rect.right = rect.right * previewSize.y / screenSize.x;
            rect.top = rect.top * previewSize.x / screenSize.y;
            rect.bottom = rect.bottom * previewSize.x / screenSize.y;
            cropRect = rect;
        }
        return cropRect;
    }

    /**
     * A box 5/8 of the screen in each direction, clamped, and centred. Example for 1080×1920:
     * width 675, height 1200 clamped to 675, left (1080-675)/2 = 202, top (1920-675)/2 = 622.
     */
    private synchronized Rect computeScanRect() {
        if (scanRect == null) {

            int width = clampSize(screenSize.x, 240, 1200);
            int height = clampSize(screenSize.y, 240, 675);
            int left = (screenSize.x - width) / 2;
            int top = (screenSize.y - height) / 2;
            scanRect = new Rect(left, top, left + width, top + height);
        }
        return scanRect;

    }

    private int clampSize(int value, int min, int max) {
        // Integer 5/8 of value, then clamped to [min, max]. Example: 300 gives 187, raised to 240.
        value = value * 5 / 8;
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }
}
