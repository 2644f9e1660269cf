/*
 * Contract between a decoding presenter and its view: DecodeController starts and stops frame
 * decoding and takes the key for scan requests, and DecodeCallback receives a result object or an
 * error signal.
 */
package cn.hz.ycqy.wonder.thread;

import cn.hz.ycqy.wonder.BasePresenter;

public interface DecodeContract {

    interface DecodeCallback {
        void onBarcodeResult(Object barcode);

        void onBarcodeError();
    }

    abstract class DecodeController extends BasePresenter {
        /**
         * 停止解码
         */
        public abstract void stopDecoding();

        /**
         * 启动解码
         */
        public abstract void startDecoding();

        /**
         * 设置图像扫描识别接口key
         *
         * @param key key
         */
        public abstract void setApiKey(String key);
    }
}
