// Stand-in for Nokia's com.nokia.mid.ui API, written for this project: only what BitmapFont
// calls, so the game compiles and runs under MicroEmulator, which does not serve Nokia's classes.
package com.nokia.mid.ui;

/**
 * Only getPixels; Nokia's interface has many more.
 */
public interface DirectGraphics {

    /** Pixel format: one int per pixel, 0xAARRGGBB. */
    int TYPE_INT_8888_ARGB = 8888;

    /** Copies the pixels of the area (x, y, width, height) into pixels, row by row. */
    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
