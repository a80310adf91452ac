/*
 * Starts the MIDlet, checks that it opens on the language menu, then checks that fire loads
 * English and stores it in the language record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheLanguageMenuAndFireLoadsTheHighlightedLanguage() throws Exception {
        Init midlet = Emulator.start();

        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        assertEquals(Arrays.asList("English", "Deutsch"), TrackCatalog.getLanguageNames());
        assertNull(TrackCatalog.getCurrentName());

        // Fire loads the highlighted row, which here is English.
        Emulator.press(-5);

        assertEquals("English", TrackCatalog.getCurrentName());
        assertEquals("Welcome", TrackCatalog.getText("title"));
        // The name is stored as bytes under the record that the constructor reads back on the next
        // start.
        assertArrayEquals("English".getBytes(), GraphicsHelper.loadRecord("language"));
    }
}
