package com.stickers;

/**** A sticker placed on the preview and its index ****/
public class AFPStickerData {
    /**
     * Pairs a sticker view with its index. Both fields are public and mutable.
     */
    public AFPSingleFingerView singlefview;
    public int index;

    public AFPStickerData(AFPSingleFingerView singlefview, int index) {
        this.singlefview = singlefview;
        this.index = index;
    }
}
