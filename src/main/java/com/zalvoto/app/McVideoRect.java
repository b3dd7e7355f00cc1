/*
 * Clips a rectangle to a viewport anchored at the origin. It returns null when any input is
 * non-finite, when a size is not positive, or when the visible part is under 8 units in width or
 * height.
 */
package com.zalvoto.app;

final class McVideoRect {
    final double x;
    final double y;
    final double width;
    final double height;

    private McVideoRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    static McVideoRect clip(
        double x,
        double y,
        double width,
        double height,
        double viewportWidth,
        double viewportHeight
    ) {
        for (double value : new double[]{
            x, y, width, height, viewportWidth, viewportHeight
        }) {
            if (!Double.isFinite(value)) return null;
        }
        if (width <= 0 || height <= 0 || viewportWidth <= 0 || viewportHeight <= 0) {
            return null;
        }
        double left = Math.max(0, x);
        double top = Math.max(0, y);
        double right = Math.min(viewportWidth, x + width);
        double bottom = Math.min(viewportHeight, y + height);
        double clippedWidth = right - left;
        double clippedHeight = bottom - top;
        // This also catches rectangles lying wholly outside the viewport, whose clipped size is
        // negative. Example: x -10 with width 15 in a 100-wide viewport leaves 0 to 5, a width of
        // 5, so the result is null.
        if (clippedWidth < 8 || clippedHeight < 8) return null;
        return new McVideoRect(left, top, clippedWidth, clippedHeight);
    }
}
