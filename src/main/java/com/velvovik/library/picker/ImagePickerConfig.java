/*
 * Holds the options of one image pick in a single process-wide object. Callers set the options
 * through the setters or through their alias names. Each alias writes the same field as its
 * counterpart, so the two names cannot disagree. The image loader is created lazily on first
 * request and dropped again by clear().
 */
package com.velvovik.library.picker;

import com.velvovik.library.loader.ImagePickerLoader;

/**
 * The options of the next image pick, set by the caller before ImageGridActivity starts. It is
 * shared, so callers clear it first.
 */
public class ImagePickerConfig {

    /**
     * Created on the first getInstance() and never replaced, so every caller shares the same
     * options.
     */
    private static ImagePickerConfig instance;

    private ImagePickerLoader imageLoader;
    private boolean multiMode;
    private int selectLimit;
    private boolean showCamera;
    private boolean showVideo;
    private boolean showOriginal;
    private boolean crop;
    private boolean saveRectangle;
    private boolean square;
    private boolean preview;

    /**
     * Private, so getInstance() is the only way in; it starts from the same defaults that clear()
     * sets.
     */
    private ImagePickerConfig() {
        clear();
    }

    /**
     * synchronized, so two threads asking at the same first moment do not create two instances;
     * the setters are not synchronized.
     */
    public static synchronized ImagePickerConfig getInstance() {
        if (instance == null) {
            instance = new ImagePickerConfig();
        }
        return instance;
    }

    /**
     * Back to the defaults: several images, no limit, camera offered, preview on, everything else
     * off.
     */
    public void clear() {
        // With the loader dropped, the next getImageLoader() builds a new default one.
        imageLoader = null;
        multiMode = true;
        selectLimit = 0;
        showCamera = true;
        showVideo = false;
        showOriginal = false;
        crop = false;
        saveRectangle = false;
        square = false;
        preview = true;
    }

    /**
     * Same effect as clear().
     */
    public void reset() {
        clear();
    }

    /**
     * Never returns null: a loader is made on demand when none was set, or after clear().
     */
    public ImagePickerLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImagePickerLoader();
        }
        return imageLoader;
    }

    public void setImageLoader(ImagePickerLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    /**
     * setMultiSelect, setMaxCount, setOriginal, setCropEnabled and setKeepRectangle are alternate
     * names that forward to the matching setter.
     */
    public void setMultiSelect(boolean multiSelect) {
        setMultiMode(multiSelect);
    }

    /**
     * How many images a multiple pick may hold; 0 for no limit.
     */
    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public void setMaxCount(int maxCount) {
        setSelectLimit(maxCount);
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public boolean isShowVideo() {
        return showVideo;
    }

    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
    }

    /**
     * Whether the person may choose to send the originals instead of compressed copies.
     */
    public boolean isShowOriginal() {
        return showOriginal;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    public void setOriginal(boolean original) {
        setShowOriginal(original);
    }

    /**
     * Whether a single picked image is cropped before it is returned.
     */
    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setCropEnabled(boolean cropEnabled) {
        setCrop(cropEnabled);
    }

    /**
     * Whether the crop keeps the whole image's proportions instead of cutting a square.
     */
    public boolean isSaveRectangle() {
        return saveRectangle;
    }

    public void setSaveRectangle(boolean saveRectangle) {
        this.saveRectangle = saveRectangle;
    }

    public void setKeepRectangle(boolean keepRectangle) {
        setSaveRectangle(keepRectangle);
    }

    public boolean isSquare() {
        return square;
    }

    public void setSquare(boolean square) {
        this.square = square;
    }

    /**
     * Whether a tap on an image shows it large; otherwise a tap picks it.
     */
    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }
}
