package com.appspot.feedcontents;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * This class is for rendering a rippled image on a mesh of 16 pixel tiles.
 */
public final class RippleMesh {

    /**
     * All state is static, so there is one ripple mesh per process; setup must run before step,
     * disturb or drawMesh.
     */
    private static int screenWidth;
    private static int screenHeight;

    // Number of 16 pixel tiles across and down the screen
    static int cols;
    static int rows;

    private static short[] heightMap;
    private static float[] vertices;

    private static int currentOffset;
    private static int previousOffset;

    // Radius of influence
    private static int radius = 1;
    private static int strength = 250;

    /**
     * Models ripples in buffer.
     */
    public static void step() {
        // Shift buffers
        int temp = currentOffset;
        // Swapping makes the older buffer the write target for this step, while the newer one is
        // read.
        currentOffset = previousOffset;
        previousOffset = temp;

        // The offset into the data array
        int heightOffset = 0;
        // Reads start one padding row into the current buffer, so offset - cols and offset + cols
        // stay inside the array on the first and last rows.
        int offset = currentOffset;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Half the sum of the neighbouring cells
                short value = (short) ((heightMap[offset - cols] + heightMap[offset + cols]
                        + heightMap[offset - 1] + heightMap[offset + 1]) >> 1);

                // Subtract the previous height of this cell
                value -= heightMap[previousOffset + heightOffset];

                // Damp the wave
                short delta = (short) (value - (value >> 5));
                // The damped value removes 1/32 of the height: value 64 gives 64 - 2 = 62.
                heightMap[previousOffset + heightOffset] = delta;
                float dgoalx;
                float dgoaly;

                // Put it in the vertices array, each mesh row has cols + 1 vertices
                int vertoffset = (y * (cols + 1) + x) * 2;
                // Pixel origin of the tile: x = 3 gives dx = 48.
                int dx = x << 4;
                int dy = y << 4;
                // A positive height pushes all four corners of the tile outward by delta / 10 in
                // integer division: 25 gives 2.
                if (delta > 0) {
                    // for top left corner
                    dgoalx = dx - delta / 10;
                    dgoaly = dy - delta / 10;
                    vertices[vertoffset] = dgoalx;
                    vertices[vertoffset + 1] = dgoaly;
                    vertoffset += 2;

                    // for top right corner
                    dgoalx = dx + 16 + delta / 10;
                    vertices[vertoffset] = dgoalx;
                    vertices[vertoffset + 1] = dgoaly;

                    // for bottom right corner
                    vertoffset += (cols + 1) * 2;
                    dgoalx = dx + 16 + delta / 10;
                    dgoaly = dy + 16 + delta / 10;
                    vertices[vertoffset] = dgoalx;
                    vertices[vertoffset + 1] = dgoaly;

                    // for bottom left corner
                    vertoffset -= 2;
                    dgoalx = dx - delta / 10;
                    dgoaly = dy + 16 + delta / 10;
                    vertices[vertoffset] = dgoalx;
                    vertices[vertoffset + 1] = dgoaly;
                } else {

                    // Edge checks leave border vertices where setup pinned them, so the mesh keeps
                    // covering the screen edges.
                    if (x > 0)
                        vertices[vertoffset] = dx - delta / 10;
                    if (y > 0)
                        vertices[vertoffset + 1] = dy - delta / 10;
                    vertoffset += 2;

                    if (x < cols - 1)
                        vertices[vertoffset] = dx + 16 + delta / 10;
                    if (y > 0)
                        vertices[vertoffset + 1] = dy - delta / 10;

                    vertoffset += (cols + 1) * 2;

                    if (x < cols - 1)
                        vertices[vertoffset] = dx + 16 + delta / 10;
                    if (y < rows - 1)
                        vertices[vertoffset + 1] = dy + 16 + delta / 10;

                    vertoffset -= 2;

                    if (x > 0)
                        vertices[vertoffset] = dx - delta / 10;
                    if (y < rows - 1)
                        vertices[vertoffset + 1] = dy + 16 + delta / 10;
                }

                // Vertices shared by neighbouring tiles are overwritten by whichever tile is
                // processed last.
                heightOffset++;
                offset++;

            }
        }

    } // end step

    /**
     * We disturb the buffer at x, y by incrementing the height of the buffer
     * cell by strength. This will result in normal waves. x,y values are in
     * screen coordinates, i.e. can be bigger than the size of the buffer.
     * 
     * @param x
     * @param y
     */
    public static void disturb(int x, int y) {
        // Converts screen pixels to tile indices: 100 becomes 6.
        x = x >> 4;
        y = y >> 4;

        // The range is y - radius to y + radius - 1, so radius 1 touches a 2 by 2 block; cells off
        // the grid are skipped.
        for (int j = y - radius; j < y + radius; j++)
            for (int k = x - radius; k < x + radius; k++) {
                if (j >= 0 && j < rows && k >= 0 && k < cols) {

                    heightMap[currentOffset + k + cols * j] += strength;
                }

            }
    }

    /**
     * Draw the waves
     * 
     * @param c
     * @param bitmap
     */
    public static void drawMesh(Canvas c, Bitmap bitmap) {
        // drawBitmapMesh needs (cols + 1) * (rows + 1) vertex pairs, matching the array built in
        // setup.
        c.drawBitmapMesh(bitmap, cols, rows, vertices, 0, null, 0, null);
    }

    public static void setup(int screenWidth, int screenHeight, int radius) {
        RippleMesh.screenWidth = screenWidth;
        RippleMesh.screenHeight = screenHeight;

        // Sizes are cut to whole tiles: 330 pixels gives 20 columns.
        cols = RippleMesh.screenWidth >> 4;
        rows = RippleMesh.screenHeight >> 4;
        RippleMesh.radius = radius;
        // After setup the strength is always 50, whatever it held before.
        strength = 50;

        // Two buffers of cols * (rows + 2) cells, each with one padding row above and below. For
        // 320 by 480 that is 20 columns, 30 rows and 1280 cells; the first real rows start at 20
        // and 660.
        heightMap = new short[2 * cols * (rows + 2)];

        currentOffset = cols;
        previousOffset = cols * (rows + 3);

        vertices = new float[(cols + 1) * (rows + 1) * 2];
        // Pins the left and right column of vertices to the screen edges.
        for (int i = 0; i <= rows; i++) {
            vertices[(cols + 1) * i * 2] = 0;
            vertices[(cols + 1) * i * 2 + 1] = i << 4;

            vertices[(cols + 1) * i * 2 + (cols) * 2] = cols << 4;
            vertices[(cols + 1) * i * 2 + (cols) * 2 + 1] = i << 4;
        }
        // Pins the top and bottom row of vertices to the screen edges.
        for (int i = 0; i <= cols; i++) {
            vertices[i * 2] = i << 4;
            vertices[i * 2 + 1] = 0;

            vertices[i * 2 + (rows) * (cols + 1) * 2] = i << 4;
            vertices[i * 2 + (rows) * (cols + 1) * 2 + 1] = rows << 4;
        }

    }

}
