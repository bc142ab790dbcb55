package com.priravo.preventfraud;

/**
 * The styleables of the app's custom views, made by aapt from res/values/attrs.xml. Each view reads
 * its attributes by index, in the order they are declared there.
 */
public final class AppAttrs {

    private AppAttrs() {
    }

    public static final class ScannerStyleables {
        public static final int[] DrawableTextView = R.styleable.DrawableTextView;
        public static final int[] GradientTextView = R.styleable.GradientTextView;
        public static final int[] RoundColorTextView = R.styleable.RoundColorTextView;
        public static final int[] ScannerView = R.styleable.ScannerView;
        public static final int[] CircleSlideView = R.styleable.CircleSlideView;

        private ScannerStyleables() {
        }
    }
}
