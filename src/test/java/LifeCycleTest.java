/*
 * Drives the MIDlet through pause, resume and quit, watching the canvas's private AudioPlayer,
 * which is read by reflection.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifeCycleTest {
    @Test
    public void pauseStopsTheMusicResumeRestartsItAndTheRightSoftKeyEndsTheMidlet() throws Exception {
        final Init midlet = Emulator.start();
        final GameCanvas canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        final AudioPlayer music = (AudioPlayer) Emulator.field(canvas, "audio");
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        Emulator.waitFor(() -> Emulator.playing(music));
        assertTrue(Emulator.playing(music));

        access.pauseApp();
        Emulator.waitFor(() -> !Emulator.playing(music));
        // pauseApp sets GameCanvas.paused, and the canvas thread then stops the music within about
        // 50 ms.
        assertTrue(GameCanvas.paused);
        assertFalse(Emulator.playing(music));

        access.startApp();
        Emulator.waitFor(() -> Emulator.playing(music));
        assertFalse(GameCanvas.paused);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertTrue(Emulator.playing(music));

        // Fire picks a language if the menu is showing and does nothing otherwise, so the right
        // soft key then reaches the quit branch.
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        // Once the run loop ends it destroys the MIDlet, which drops its context.
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertFalse(Emulator.playing(music));
    }
}
