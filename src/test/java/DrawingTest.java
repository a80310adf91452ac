/*
 * Checks GraphicsHelper's drawing by rendering each case into an offscreen image and comparing
 * pixels, either with plain MIDP calls drawn on a second image or with fixed colours at chosen
 * points. The MIDlet runs in the emulator once before the tests, and the anchor-3 cases expect the
 * centre of a WIDTH by HEIGHT screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {
    private static final int WIDTH = 176;
    private static final int HEIGHT = 220;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    /** Draws in black on a white image of the screen's size and reads the pixels back. */
    private static int[] drawn(Consumer<Graphics> drawing) {
        // A new mutable image starts white, so any pixel left undrawn reads 0xFFFFFF; the alpha
        // byte is masked off so only RGB is compared.
        Image image = Image.createImage(WIDTH, HEIGHT);
        Graphics g = image.getGraphics();
        g.setColor(0);
        drawing.accept(g);
        int[] pixels = new int[WIDTH * HEIGHT];
        image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    private static int at(int[] pixels, int x, int y) {
        return pixels[y * WIDTH + x];
    }

    @Test
    public void textIsPlacedByItsAnchorAndShadowedWithBit128() {
        Font font = Font.getDefaultFont();
        int width = font.stringWidth("Hi");
        int height = font.getHeight();
        assertEquals(width, GraphicsHelper.stringWidth(font, "Hi"));
        assertEquals(height, GraphicsHelper.getFontHeight(font));

        // Anchor 3 ignores the given 10, 20 and centres the text on the screen.
        assertArrayEquals(drawn(g -> g.drawString("Hi", WIDTH / 2 - width / 2, HEIGHT / 2 - height / 2, 0)),
                          drawn(g -> GraphicsHelper.drawAlignedString(g, "Hi", 10, 20, 3)));
        // Anchor 7 centres the text on the given point: 40 - width / 2 across, 30 - height / 2
        // down.
        assertArrayEquals(drawn(g -> g.drawString("Hi", 40 - width / 2, 30 - height / 2, 0)),
                          drawn(g -> GraphicsHelper.drawAlignedString(g, "Hi", 40, 30, 7)));
        // Bit 128 adds a 0x606060 copy one pixel up and to the left, then draws the text in the
        // colour that was set.
        assertArrayEquals(drawn(g -> {
                              g.setColor(0x606060);
                              g.drawString("Hi", 9, 19, 0);
                              g.setColor(0);
                              g.drawString("Hi", 10, 20, 0);
                          }),
                          drawn(g -> GraphicsHelper.drawAlignedString(g, "Hi", 10, 20, 128)));
    }

    @Test
    public void shapesCoverTheirArea() {
        int[] pixels = drawn(g -> {
            GraphicsHelper.drawFrame(g, 2, 2, 4, 3);
            GraphicsHelper.fillRectangle(g, 10, 10, 2, 2);
            GraphicsHelper.fillRoundedFrame(g, 20, 10, 3, 3, 0, 0);
            GraphicsHelper.drawLineSegment(g, 30, 10, 33, 10);
        });
        // drawFrame(2, 2, 4, 3) reaches x 5 and y 4, so width and height count the end pixels, and
        // the inside stays white.
        assertEquals(0, at(pixels, 5, 4));
        assertEquals(0xFFFFFF, at(pixels, 6, 4));
        assertEquals(0xFFFFFF, at(pixels, 3, 3));
        // fillRectangle covers exactly its width: x 10 and 11, but not 12.
        assertEquals(0, at(pixels, 11, 11));
        assertEquals(0xFFFFFF, at(pixels, 12, 11));
        assertEquals(0, at(pixels, 22, 12));
        assertEquals(0, at(pixels, 33, 10));
        assertEquals(0xFFFFFF, at(pixels, 34, 10));
    }

    @Test
    public void bitmapFontMeasuresAndDrawsItsGlyphs() {
        // Enabling before any font has loaded has no effect, and loading pal.png as a font fails
        // with -1.
        GraphicsHelper.setCustomFontEnabled(true);
        assertFalse(GraphicsHelper.isCustomFontEnabled());
        assertEquals(-1, GraphicsHelper.loadFont("/pal.png"));

        assertEquals(0, GraphicsHelper.loadFont("/font.png"));
        GraphicsHelper.setCustomFontEnabled(true);
        try {
            // A failed load after a good one leaves the loaded font in use.
            assertEquals(-1, GraphicsHelper.loadFont("/pal.png"));
            assertTrue(GraphicsHelper.isCustomFontEnabled());
            assertEquals(3, GraphicsHelper.getFontHeight(null));
            assertEquals(6, GraphicsHelper.stringWidth(null, "AB"));
            assertEquals(8, GraphicsHelper.stringWidth(null, "A?"));
            int[] pixels = drawn(g -> GraphicsHelper.drawAlignedString(g, "AB", 10, 20, 0));
            // Glyphs keep their own red and green pixels instead of the black set on the Graphics.
            assertEquals(0xFF0000, at(pixels, 11, 22));
            assertEquals(0xFFFFFF, at(pixels, 12, 20));
            assertEquals(0x00FF00, at(pixels, 13, 20));
            assertEquals(0xFFFFFF, at(pixels, 15, 20));
        } finally {
            // The flag is static, so it is switched back off for the other tests.
            GraphicsHelper.setCustomFontEnabled(false);
        }
    }

    @Test
    public void imagesLoadWithoutTheirExtensionAndArePlacedByTheirAnchor() {
        Image image = GraphicsHelper.loadImage("/pal");
        assertNotNull(image);
        int[] pixels = drawn(g -> {
            GraphicsHelper.drawAlignedImage(g, image, 10, 20, 0);
            GraphicsHelper.drawAlignedImage(g, image, 0, 0, 3);
            GraphicsHelper.drawAlignedImage(g, image, 40, 50, 7);
        });
        // At anchor 0 the image is two pixels wide: (10, 20) and (11, 21) are red, and (12, 20) is
        // white.
        assertEquals(0xFF0000, at(pixels, 10, 20));
        assertEquals(0xFF0000, at(pixels, 11, 21));
        assertEquals(0xFFFFFF, at(pixels, 12, 20));
        assertEquals(0xFF0000, at(pixels, WIDTH / 2 - 1, HEIGHT / 2 - 1));
        assertEquals(0xFFFFFF, at(pixels, WIDTH / 2 + 1, HEIGHT / 2));
        // Anchor 7 puts the image's centre at (40, 50), so its top-left pixel lands at (39, 49).
        assertEquals(0xFF0000, at(pixels, 39, 49));
        assertEquals(0xFFFFFF, at(pixels, 41, 50));
    }

    @Test
    public void recolouringSwapsPaletteColoursAndLeavesTruecolourImagesAsTheyAre() {
        // The six shorts pair a colour to replace, 255, 0, 0, with its replacement, 0, 0, 255, as
        // red, green and blue.
        short[] redToBlue = {255, 0, 0, 0, 0, 255};
        Image palette = GraphicsHelper.loadRecoloredImage("/pal.png", redToBlue);
        Image truecolour = GraphicsHelper.loadRecoloredImage("/rgb.png", redToBlue);
        int[] pixels = drawn(g -> {
            g.drawImage(palette, 0, 0, 0);
            g.drawImage(truecolour, 10, 0, 0);
        });
        assertEquals(0x0000FF, at(pixels, 0, 0));
        assertEquals(0xFF0000, at(pixels, 10, 0));
    }

    @Test
    public void panelAreaFollowsTheSizeTiers() {
        // Each row is a screen width and height, followed by the expected left, top, right, bottom
        // and corner.
        int[][] cases = {
            {100, 300, 0, 0, 92, 299, 8}, {120, 120, 8, 8, 112, 112, 8}, {176, 220, 8, 8, 168, 212, 0},
            {240, 231, 8, 8, 232, 223, 16}, {240, 200, 8, 8, 232, 192, 0},
        };
        Layout layout = new Layout();
        for (int[] size : cases) {
            GraphicsHelper.drawPanel(layout, size[0], size[1]);
            assertArrayEquals(new int[] {size[2], size[3], size[4], size[5], size[6]},
                              new int[] {layout.left, layout.top, layout.right, layout.bottom, layout.corner});
        }
    }
}
