/*
 * Pairs the tag editor view with the presenter that keeps one picture's tags. The view is told
 * when a tag should be opened and when the upload data is ready. Tags are addressed by the int
 * index addTag returns, which showTag, getTag, updateTagPosition and removeTag all take.
 */
package cn.hz.ycqy.wonder.presenter2;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.ImageTagInfo;

public interface ImageTagContract {

    interface ImageTagView {
        /**
         * Opens the tag editor on info; index is Integer.MIN_VALUE for a new tag, whose info then
         * holds the store's defaults.
         */
        void onTagShown(int index, ImageTagInfo info);

        /**
         * tagJson is the post's tags and style ids, ready to upload with the picture.
         */
        void onSubmitted(String tagJson);
    }

    /**
     * Keeps the tags of one picture. A tag's index stays the same while other tags are removed.
     */
    abstract class ImageTagPresenterBase extends BasePresenter {
        public abstract void showTag(int index);

        public abstract ImageTagInfo getTag(int index);

        public abstract int addTag(ImageTagInfo info);

        public abstract boolean isTagListEmpty();

        public abstract void updateTagPosition(int index, float x, float y, int width, int height);

        public abstract void removeTag(int index);

        public abstract void startUpload(String styleJson);
    }
}
