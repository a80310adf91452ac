/*
 * Tests KeyState's bit mapping, the language catalog, AudioPlayer, the record store and resource
 * lookup against the MIDlet started once in the emulator. KeyState and TrackCatalog keep static
 * state, so the key test releases every key it presses and the catalog test clears the list first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Test
    public void keysSetTheirBitsAndReleaseClearsExactlyThose() {
        int[][] cases = {
            {-1, 1}, {-5, 1 << 4}, {'2', 1 << 7 | 1}, {'5', 1 << 10 | 1 << 4}, {'8', 1 << 13 | 1 << 1},
            {'*', 1 << 15}, {'#', 1 << 16}, {-6, 1 << 17}, {-7, 1 << 18},
        };
        // '9' stays held throughout, so each row checks that a press adds its bits and that the
        // release removes only those.
        int held = KeyState.keyPressed('9');
        assertEquals(1 << 14, held);
        for (int[] key : cases) {
            assertEquals(held | key[1], KeyState.keyPressed(key[0]));
            assertEquals(held, KeyState.keyReleased(key[0]));
        }
        assertEquals(0, KeyState.keyReleased('9'));
    }

    @Test
    public void languageListSkipsMissingFilesKeepsTitleOnlyLinesAndTakesTheLocaleDefault() {
        // The program makes its catalog once; this second one starts from an empty list as well.
        TrackCatalog.getLanguageNames().removeAllElements();
        // With locale de-DE the default index becomes 1, the position of Deutsch; the property is
        // cleared in finally so later catalogs see no locale.
        System.setProperty("microedition.locale", "de-DE");
        try {
            new TrackCatalog("t");
        } finally {
            System.clearProperty("microedition.locale");
        }
        assertEquals(Arrays.asList("English", "Deutsch"), TrackCatalog.getLanguageNames());
        assertEquals(1, TrackCatalog.defaultLanguage);

        TrackCatalog.selectLanguage("Deutsch");
        assertEquals("Deutsch", TrackCatalog.getCurrentName());
        assertEquals("Deutsch", TrackCatalog.getText("title"));
        TrackCatalog.selectLanguage("English");
        assertEquals("a b\\c\nd\te\\qf", TrackCatalog.getText("escaped"));
        // A key with no text gives this fixed message rather than null.
        assertEquals("Text is missing!", TrackCatalog.getText("absent"));
    }

    @Test
    public void soundPlaysRestartsOnTheSamePlayerAndStaysSilentWhileMuted() throws Exception {
        final AudioPlayer audio = new AudioPlayer(1);
        assertEquals(0, audio.addSource("music.mid"));
        // A second source with the same name is refused with -1.
        assertEquals(-1, audio.addSource("music.mid"));

        audio.playTrack(0, 0);
        Emulator.waitFor(() -> Emulator.playing(audio));
        Player player = Emulator.player(audio);
        assertTrue(Emulator.playing(audio));
        audio.playTrack(0, 0);
        // Replaying the track that is already playing reuses its Player instead of creating a new
        // one.
        assertSame(player, Emulator.player(audio));
        assertTrue(Emulator.playing(audio));

        audio.setMuted(true);
        assertFalse(Emulator.playing(audio));
        audio.playTrack(0, 0);
        // waitFor cannot wait for something that must not happen, so a fixed pause gives any
        // playback time to begin.
        Thread.sleep(200);
        assertFalse(Emulator.playing(audio));

        AudioPlayer unknown = new AudioPlayer(1);
        unknown.addSource("music.xm");
        unknown.playTrack(0, 0);
        Thread.sleep(200);
        // A .xm source never gets a Player.
        assertNull(Emulator.player(unknown));
    }

    @Test
    public void aSecondSaveReplacesTheFirstRecord() {
        assertNull(GraphicsHelper.loadRecord("absent"));
        GraphicsHelper.saveRecord("test", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, GraphicsHelper.loadRecord("test"));
        // Saving under the same name replaces the record rather than adding a second one.
        GraphicsHelper.saveRecord("test", new byte[] {4});
        assertArrayEquals(new byte[] {4}, GraphicsHelper.loadRecord("test"));
    }

    @Test
    public void resourcesAreFoundWithOrWithoutTheLeadingSlash() {
        byte[] data = GraphicsHelper.readResource("t2.dat");
        assertArrayEquals(data, GraphicsHelper.readResource("/t2.dat"));
        assertTrue(GraphicsHelper.hasResource("t2.dat"));
        assertTrue(GraphicsHelper.hasResource("/t2.dat"));
        assertNull(GraphicsHelper.readResource("absent.dat"));
        assertFalse(GraphicsHelper.hasResource("/absent.dat"));
        // decodeUtf turns the bytes into the file's text, line break included.
        assertEquals(" title=Deutsch\n", GraphicsHelper.decodeUtf(data));
    }
}
