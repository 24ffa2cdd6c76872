// Stand-in for Nokia's com.nokia.mid.ui API, written for this project: only what BitmapFont
// calls, so the game compiles and runs under MicroEmulator, which does not serve Nokia's classes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * Wraps a Graphics of MicroEmulator. Its pixels are read from the image it draws on, which
     * MicroEmulator's org.microemu.device.DisplayGraphics.getImage() returns. The call goes by
     * name: the game's class loader has its own copy of that interface, so a cast would fail.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
                Image image;
                try {
                    image = (Image) g.getClass().getMethod("getImage").invoke(g);
                } catch (Exception e) {
                    throw new RuntimeException("no image behind " + g);
                }
                // format is ignored: getRGB always gives ARGB, unlike Nokia's.
                image.getRGB(pixels, offset, scanlength, x, y, width, height);
            }
        };
    }
}
