/*
 * Static drawing helpers for HUD and menu screens, built on images that loadImages reads once; it
 * must run before any method that draws those images. Panels and the frame are pieced together
 * from filled rectangles, outlines and tiled edge images. Numbers are cut from digit strips, one
 * strip per size. Text goes through TextRenderer by id or as short arrays, and is wrapped at 20 px
 * per line when it is wider than the space given.
 */
package com.jaldania.pvz;

public final class Hud implements Renderable
{
    /**
     * Eight frame pieces: corners at indexes 0, 2, 5 and 7, and tiled edges at 1, 3, 4 and 6.
     */
    private static javax.microedition.lcdui.Image[] picImages = new javax.microedition.lcdui.Image[8];
    private static javax.microedition.lcdui.Image[] proImages = new javax.microedition.lcdui.Image[3];
    private static javax.microedition.lcdui.Image[] numImages = new javax.microedition.lcdui.Image[6];
    private static javax.microedition.lcdui.Image[] arrImages = new javax.microedition.lcdui.Image[2];
    private static javax.microedition.lcdui.Image textImage;
    /**
     * Glyph width and height for each numImages size. Each strip holds the digits 0 to 9 followed
     * by one extra glyph at cell 10.
     */
    private static int[][] numberSizes = new int[][]{
        {7, 10},
        {5, 7},
        {8, 10},
        {10, 12},
        {12, 12},
        {5, 7}};

    public static void loadImages()
    {
        for (int i = 0; i < picImages.length; i++)
            picImages[i] = com.jaldania.engine.Util.loadImage("pic" + i + ".png");
        for (int i = 0; i < proImages.length; i++)
            proImages[i] = com.jaldania.engine.Util.loadImage("pro" + i + ".png");
        for (int i = 0; i < numImages.length; i++)
            numImages[i] = com.jaldania.engine.Util.loadImage("num" + i + ".png");
        for (int i = 0; i < arrImages.length; i++)
            arrImages[i] = com.jaldania.engine.Util.loadImage("arr" + i + ".png");
        com.jaldania.engine.Util.createShade(20, 20, 0, 50);
        textImage = com.jaldania.engine.Util.loadImage("text.png");
    }

    public static void drawTextLine(javax.microedition.lcdui.Graphics g, int index, int x,int y, int i)
    {
        com.jaldania.engine.Painter.drawRegion(g, textImage, 0, index * 19, 77, 19, 88, 104, 3);
        return;
    }

    public static void drawPanel(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h)
    {
        // A filled box with two outlines, the second inset by one pixel on every side.
        com.jaldania.engine.Painter.fillRect(g, x, y, w, h, 13469273);
        com.jaldania.engine.Painter.drawRect(g, x, y, w - 1, h - 1, 16769725);
        com.jaldania.engine.Painter.drawRect(g, x + 1, y + 1, w - 3, h - 3, 8665111);
    }

    public static void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y,  int r, int b)
    {
        // splices frame together from png
        com.jaldania.engine.Painter.fillRect(g, x + 9, 60, 113, 138, 12482904);
        // The frame is 131 px wide with 9 px borders. The top edge runs between the corners from x
        // + 9 at y 30, the side edges cover y 60 to 198, and the bottom edge sits at y 198.
        com.jaldania.engine.Painter.fillTiled(g, x + 9, 30, 113, 30, picImages[1], true);
        com.jaldania.engine.Painter.fillTiled(g, x , 60, 9, 138, picImages[3], true);
        com.jaldania.engine.Painter.fillTiled(g, x + 131 - 9, 60, 9, 138, picImages[4], true);
        com.jaldania.engine.Painter.fillTiled(g, x + 9, 198, 113, 9, picImages[6], true);
        com.jaldania.engine.Painter.drawImage(g, picImages[0], x, 30, 0);
        com.jaldania.engine.Painter.drawImage(g, picImages[2], x + 131 - 9, 30, 0);
        com.jaldania.engine.Painter.drawImage(g, picImages[5], x, 198, 0);
        com.jaldania.engine.Painter.drawImage(g, picImages[7], x + 131 - 9, 198, 0);

    }

    public static void drawProgressBar(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h)
    {
        com.jaldania.engine.Painter.fillRect(g, 41, 201, 94, 1, 16316664);
        com.jaldania.engine.Painter.fillRect(g, 41, 205, 94, 1, 16316664);
        // End caps sit at x 40 and, right-anchored, at x 136, around the 94 px middle that is
        // tiled from the second image.
        com.jaldania.engine.Painter.drawImage(g, proImages[0], 40, 201, 0);
        com.jaldania.engine.Painter.drawImage(g, proImages[2], 136, 201, 24);
        com.jaldania.engine.Painter.fillTiled(g, 41, 201, 94, 5, proImages[1], true);
    }

    /**
     * side == 0 puts the 28 by 16 box at the left edge, otherwise at x 148. Label text id is state
     * + 176, bottom-centred on the box (0 + 14 or 148 + 14).
     */
    public static void drawStatusBox(javax.microedition.lcdui.Graphics g, byte state, byte side)
    {
        int x;
        if (side == 0)
            x = 0;
        else
            x = 148;
        int y = 192;
        int w = 28;
        int h = 16;
        com.jaldania.engine.Painter.fillRect(g, x, y, w, h, 16438676);
        com.jaldania.engine.Painter.drawRect(g, x, y, w, h - 1, 12862008);
        com.jaldania.text.TextRenderer.drawTextId(g, state + 176, (side == 0 ? 14 : 162), 206, 33);
        return;
    }

    public static void drawArrowImage(javax.microedition.lcdui.Graphics g, byte arrow, int x, int y, int anchor)
    {
        com.jaldania.engine.Painter.drawImage(g, arrImages[arrow], x, y, anchor);
        return;
    }
    public static void drawNumber(javax.microedition.lcdui.Graphics g, int number, int x, int y, int anchor, byte size)
    {
        // draws the digits from right to left; -1 draws the extra glyph after the digits
        int w = numberSizes[size][0]; int h = numberSizes[size][1];
        // The threshold chain counts decimal digits, so 305 gives 3; -1 is forced to a single
        // glyph.
        int digits = 0;
        int tmp = number;
        if (tmp > 999999999) digits = 10;
        else if (tmp > 99999999) digits = 9;
        else if (tmp > 9999999) digits = 8;
        else if (tmp > 999999) digits = 7;
        else if (tmp > 99999) digits = 6;
        else if (tmp > 9999) digits = 5;
        else if (tmp > 999) digits = 4;
        else if (tmp > 99) digits = 3;
        else if (tmp > 9) digits = 2;
        else digits = 1;
        if (number == -1) digits = 1;
        int nw = digits * w;
        // Anchor bits as in Graphics: 1 centres and 8 right-aligns horizontally, while 2 centres
        // and 32 bottom-aligns vertically; otherwise x, y is the top-left corner.
        if ((anchor & 1) != 0)
            x -= (nw >> 1);
        else if ((anchor & 8) != 0)
            x -= nw;
        if ((anchor & 2) != 0)
            y -= (h >> 1);
        else if ((anchor &32) != 0)
            y -= h;
        // Drawing starts in the rightmost cell and steps left one glyph per digit. For example,
        // 305 at size 1 with anchor 40 moves x back by 15 and y by 7, then draws 5, 0 and 3 at nx,
        // nx - 5 and nx - 10.
        int nx = x + nw - w;
        if (number == -1)
            com.jaldania.engine.Painter.drawRegion(g, numImages[size], w * 10, 0, w, h, nx, y, 0);
        else
        {
            for (int i = 0; i < digits; i++)
            {
                int digit = number % 10;
                com.jaldania.engine.Painter.drawRegion(g, numImages[size], digit * w, 0, w, h, nx, y, 0);
                nx -= w;
                number /= 10;
            }
        }
    }

    public static void drawTitledPanel(javax.microedition.lcdui.Graphics g, int x,int y, int w, int h, int text, boolean anim)
    {
        // The panel spans x 10 to 166, so the title at x 88 with anchor 3 is centred both ways in
        // it.
        drawPanel(g, 10, y, 156, h);
        com.jaldania.text.TextRenderer.drawTextId(g, text,  88, y + (h >> 1), 3);
        if (anim) {
            UiAssets.effectAnim.draw(g, 45, y + (h >> 1) + 5);
        }
    }

    public static void drawSavedList(javax.microedition.lcdui.Graphics g, int key)
    {
        drawPanel(g, 20, 44, 136, 120);
        // Text wider than the 116 px inside the 136 px panel is wrapped. lines[0] holds the line
        // count, and each line's range to draw is at (i << 1) + 1 and (i << 1) + 2, with lines
        // spaced 20 px apart.
        if (com.jaldania.text.TextRenderer.measureText(key) > 116)
        {
            short[] text = com.jaldania.text.TextRenderer.getText(key);
            short[] lines = com.jaldania.text.TextRenderer.wrapLines(text, 116);
            for (int i = 0; i < lines[0]; i++)
                com.jaldania.text.TextRenderer.drawTextRange(g, text, 88, 74 + i * 20, lines[(i << 1) + 1], lines[(i << 1) + 2], 17);
        }
        else
            com.jaldania.text.TextRenderer.drawTextId(g, key, 88, 74, 17);
        UiAssets.effectAnim.draw(g, 50, 140);
    }

    public static void drawBlock(javax.microedition.lcdui.Graphics g, int x, int y, int maxWidth, int anchor, int text)
    {
        drawRows(g, x, y, maxWidth, 0, com.jaldania.text.TextRenderer.getText(text));
    }

    /**
     * Returns the height used at 20 px per line. Data measuring no more than maxWidth is drawn on
     * one line and returns 20.
     */
    public static int drawRows(javax.microedition.lcdui.Graphics g, int x, int y, int maxWidth, int anchor, short[] data)
    {
        // When wrapped, the height is lines[0] * 20, so three lines give 60.
        if (com.jaldania.text.TextRenderer.measureChars(data) > maxWidth)
        {
            short[] lines = com.jaldania.text.TextRenderer.wrapLines(data, maxWidth);
            for (int i = 0; i < lines[0]; i++)
                com.jaldania.text.TextRenderer.drawTextRange(g, data, x, y + i * 20, lines[(i << 1) + 1], lines[(i << 1) + 2], anchor);
            return lines[0] * 20;
        }
        com.jaldania.text.TextRenderer.drawText(g, data, x, y, anchor);
        return 20;
    }
}
