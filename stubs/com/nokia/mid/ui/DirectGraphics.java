/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which no registry serves: only the
 * pixel drawing that the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
    /**
     * Draws width x height 16-bit ARGB 4444 pixels (format 4444) at x, y; row r starts at
     * offset + r * scanlength. Without transparency the alpha nibble is ignored.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
