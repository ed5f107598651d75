// Stand-in for the Nokia UI API's DirectGraphics: draws an image as is (manipulation 0) or
// mirrored left to right (FLIP_HORIZONTAL) through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Any other manipulation, such as a vertical flip or a rotation, is drawn unchanged here,
        // unlike Nokia's DirectGraphics, which applies it.
        if (manipulation == DirectGraphics.FLIP_HORIZONTAL) {
            this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            this.graphics.drawImage(image, x, y, anchor);
        }
    }
}
