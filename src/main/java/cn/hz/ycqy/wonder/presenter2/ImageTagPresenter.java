/*
 * Callers add tags and get list positions back, move and remove tags by those positions, and call
 * showTag to open the editor. startUpload flattens every live tag's brand and store into plain
 * fields and queues one entry per certificate path. uploadNextReceipt then works through that
 * queue one upload at a time and hands the JSON to onSubmitted. receiptTags and receiptPaths are
 * parallel queues, so each path's tag sits at the same place in receiptTags. A single OssUploader
 * is made on first need and reused.
 */
package cn.hz.ycqy.wonder.presenter2;

import cn.hz.ycqy.wonder.bean.ImageTagInfo;
import cn.hz.ycqy.wonder.bean.ShowUploadBean;
import cn.hz.ycqy.wonder.bean.TagBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.OssUploader;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.ImageTagApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.Subscription;

/**
 * The tags of one picture. The store's default tag is fetched the first time a new tag is shown.
 * On upload each tag's certificate pictures are uploaded one by one and become its receipts; the
 * tags and style ids are then written with an Expose-only Gson.
 */
public class ImageTagPresenter extends ImageTagContract.ImageTagPresenterBase {
    private int storeId;
    private ImageTagContract.ImageTagView view;
    private RetrofitProvider apiProvider;

    /**
     * Removed tags leave a null, so the indexes handed out by addTag stay valid.
     */
    private List<ImageTagInfo> tags = new ArrayList<>();
    /**
     * Cached after the first successful fetch, so later new tags are shown this same instance. A
     * failed fetch caches nothing, and the next showTag asks the server again.
     */
    private ImageTagInfo defaultInfo;

    /**
     * Built anew by each startUpload and serialised once the receipt queue runs dry.
     */
    private ShowUploadBean upload;
    /**
     * receiptPaths loses its head when an upload starts and receiptTags when it ends. Meanwhile
     * the head of receiptTags is the tag that owns the path being uploaded.
     */
    private LinkedList<ImageTagInfo> receiptTags;
    private LinkedList<String> receiptPaths;
    /**
     * Created lazily and kept. Its callback reads the receiptTags field when it runs, so a later
     * startUpload works with the new queues.
     */
    private OssUploader uploader;

    /**
     * storeId Integer.MAX_VALUE means no store: the default tag is then asked for without one.
     */
    public ImageTagPresenter(int storeId, ImageTagContract.ImageTagView view, RetrofitProvider provider) {
        this.storeId = storeId;
        this.view = view;
        apiProvider = provider;
    }

    @Override
    public void showTag(int index) {
        // An existing index shows the stored tag, which is null if that tag was removed. An index
        // outside the list throws.
        if (index != Integer.MIN_VALUE) {
            view.onTagShown(index, tags.get(index));
        } else if (defaultInfo != null) {
            view.onTagShown(index, defaultInfo);
        } else {
            // Both outcomes below open the editor with Integer.MIN_VALUE, the index of a tag not
            // yet added.
            Subscription subscription = apiProvider.getRetrofit()
                    .create(ImageTagApi.class)
                    .defaultInfo(storeId == Integer.MAX_VALUE ? null : storeId)
                    .compose(RxHelper.<ImageTagInfo>resultTransformer())
                    .subscribe(new ApiSubscriber<ImageTagInfo>() {
                        @Override
                        public void onNext(ImageTagInfo info) {
                            defaultInfo = info;
                            view.onTagShown(Integer.MIN_VALUE, info);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // the editor still opens, without defaults
                            view.onTagShown(Integer.MIN_VALUE, new ImageTagInfo());
                        }
                    });
            subscriptions.add(subscription);
        }
    }

    /**
     * Null for Integer.MIN_VALUE, the index of a tag not added yet.
     */
    @Override
    public ImageTagInfo getTag(int index) {
        // A removed index also gives null, and one outside the list throws.
        return index == Integer.MIN_VALUE ? null : tags.get(index);
    }

    @Override
    public int addTag(ImageTagInfo info) {
        // Indexes are never reused, because removed slots stay in the list. After adding three
        // tags and removing index 1, the next addTag still returns 3.
        tags.add(info);
        return tags.size() - 1;
    }

    @Override
    public boolean isTagListEmpty() {
        // Skips removed slots, so a list holding only nulls counts as empty.
        for (ImageTagInfo tag : tags) {
            if (tag != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void updateTagPosition(int index, float x, float y, int width, int height) {
        // The index must name a live tag, since a removed one holds null.
        tags.get(index).updatePercent(x, y, width, height);
    }

    @Override
    public void removeTag(int index) {
        // Only clears the slot. The list never shrinks, so every later index keeps its meaning.
        tags.set(index, null);
    }

    /**
     * styleJson is the JSON list of the chosen style TagBeans.
     */
    @Override
    public void startUpload(String styleJson) {
        // styleJson must hold a JSON array of TagBean, and only each style's id is kept.
        List<TagBean> styles = new Gson().fromJson(styleJson, new TypeToken<List<TagBean>>() {
        }.getType());
        upload = new ShowUploadBean();
        upload.tags = new ArrayList<>();
        upload.styleIds = new ArrayList<>();
        for (TagBean style : styles) {
            upload.styleIds.add(style.id);
        }
        receiptTags = new LinkedList<>();
        receiptPaths = new LinkedList<>();
        for (ImageTagInfo tag : tags) {
            if (tag == null) {
                continue;
            }
            // Copies brand and store into flat id and name fields, which are null when the object
            // is missing.
            tag.brandId = tag.brand == null ? null : tag.brand.id;
            tag.brandName = tag.brand == null ? null : tag.brand.name;
            tag.storeId = tag.store == null ? null : tag.store.id;
            tag.storeName = tag.store == null ? null : tag.store.name;
            // Starts each tag's receipts empty, so a second startUpload does not keep the URLs of
            // an earlier run.
            tag.receipts = new ArrayList<>();
            // One queue entry per path. Tag T with paths p1 and p2 gives receiptTags [T, T] and
            // receiptPaths [p1, p2].
            if (tag.pathList != null) {
                for (String path : tag.pathList) {
                    receiptTags.add(tag);
                    receiptPaths.add(path);
                }
            }
            // Removed tags were skipped above, so the upload lists the live tags in index order
            // with no gaps.
            upload.tags.add(tag);
        }
        // With no paths queued, this submits at once.
        uploadNextReceipt();
    }

    private void uploadNextReceipt() {
        // Entered first from startUpload and then once from each upload callback. The JSON is
        // written only after the last upload has reported, or at once if nothing was queued.
        if (receiptPaths.isEmpty()) {
            view.onSubmitted(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(upload));
            return;
        }
        if (uploader == null) {
            uploader = new OssUploader(apiProvider, new OssUploader.UploadCallback() {
                @Override
                public void onSuccess(String url) {
                    // The URL goes to the tag that queued this path. With receiptTags [T, T], the
                    // first success adds to T's receipts and leaves [T].
                    receiptTags.removeFirst().receipts.add(url);
                    uploadNextReceipt();
                }

                @Override
                public void onError(Throwable throwable) {
                    // the tag goes without this certificate
                    receiptTags.removeFirst();
                    uploadNextReceipt();
                }
            });
        }
        // The path leaves the queue before the upload starts, and the next upload starts only from
        // a callback, so one upload is in flight at a time.
        uploader.uploadImage(receiptPaths.removeFirst());
    }
}
