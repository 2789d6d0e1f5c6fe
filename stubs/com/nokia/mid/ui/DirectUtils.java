/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which no registry serves: hands the
 * game a DirectGraphics that draws through MIDP's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics() {
            // manipulation and format are ignored, so pixels are always read as ARGB 4444 and
            // drawn unflipped; Nokia's DirectGraphics applies both.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format)
            {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int p = pixels[offset + row * scanlength + column];
                        // Each 4-bit channel moves to the low half of its byte; * 0x11 then turns
                        // every nibble n into the byte nn.
                        rgb[row * width + column] = ((p & 0xF000) << 12 | (p & 0xF00) << 8
                                | (p & 0xF0) << 4 | p & 0xF) * 0x11;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
