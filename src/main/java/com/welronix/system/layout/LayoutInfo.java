/*
 * Scores how closely a layout of a given width and height fills a screen; the layout selector
 * compares these scores, and a lower error wins.
 */
package com.welronix.system.layout;

import com.welronix.util.Size;

class LayoutInfo {
    final Layout layout;
    final Size screenSize;
    int error;

    public LayoutInfo(Layout layout, int width, int height, Size screenSize) {
        this.layout = layout;
        this.screenSize = screenSize;

        int xError = Math.max((int) screenSize.width - width, 0);
        int yError = Math.max((int) screenSize.height - height, 0);
        // Screen 800x600 and layout 640x600 give xError 160, yError 0, error 25600; a layout
        // bigger than the screen adds zero on that axis.
        error = xError * xError + yError * yError;
    }
}
