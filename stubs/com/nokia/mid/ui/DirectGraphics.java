// Stand-in for the Nokia UI API's DirectGraphics: draws an image as is (manipulation 0) or
// mirrored left to right (manipulation 8192) through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if (manipulation == 8192) {
            this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            this.graphics.drawImage(image, x, y, anchor);
        }
    }
}
