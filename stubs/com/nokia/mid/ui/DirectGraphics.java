/*
 * Stand-in for the Nokia phone API, which no package registry serves. Only the members the game
 * uses are here, drawn with MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the image mirrored by the flip bits; a 180 degree turn equals both flips. The anchor
     * places the transformed image, as in Graphics.drawImage. Other turns are not supported.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        int turn = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        if (turn == ROTATE_180) {
            h = !h;
            v = !v;
        } else if (turn != 0) {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        int transform;
        if (h && v) {
            transform = Sprite.TRANS_ROT180;
        } else if (h) {
            transform = Sprite.TRANS_MIRROR;
        } else if (v) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else {
            g.drawImage(img, x, y, anchor);
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the triangle with the colour argb; the alpha byte is ignored. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int old = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }
}
