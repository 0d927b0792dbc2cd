/*
 * Stand-in for the support library's RenderScript ScriptIntrinsicBlur. Written for this project:
 * a box blur of the given radius in plain Java, a horizontal pass and then a vertical one.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private int radius = 5;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /** Nothing native is held here, so there is nothing to release. */
    public void destroy() {
    }

    public void setRadius(float radius) {
        // Truncates to an int and accepts any value, whereas the library keeps the float and
        // rejects radii outside 0 < r <= 25.
        this.radius = (int) radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Unlike the library's Gaussian blur, weights are equal and the window shrinks at the edges:
     * with radius 5, x = 0 averages 6 pixels.
     */
    public void forEach(Allocation output) {
        int[] rows = new int[input.pixels.length];
        blur(input.pixels, rows, input.width, input.height, 1, input.width);
        blur(rows, output.pixels, input.height, input.width, input.width, 1);
    }

    /** Averages each channel over the 2 * radius + 1 pixels around each pixel of every line. */
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius), to = Math.min(length - 1, i + radius);
                int[] sum = new int[4];
                for (int j = from; j <= to; j++) {
                    int pixel = in[line * lineStep + j * step];
                    for (int c = 0; c < 4; c++) {
                        sum[c] += (pixel >>> (c * 8)) & 0xFF;
                    }
                }
                int pixel = 0;
                for (int c = 0; c < 4; c++) {
                    pixel |= (sum[c] / (to - from + 1)) << (c * 8);
                }
                out[line * lineStep + i * step] = pixel;
            }
        }
    }
}
