package com.garvevik.crying;

/**
 * The XML attributes of the app's own views.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /** fit (width = 1, height = 2), heightRatio, parentId, widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
