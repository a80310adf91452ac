import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in-process under MicroEmulator with no window, and drives it. */
final class Emulator {
    static Init start() throws Exception {
        // With the system class loader, the MIDlet's static fields, such as GameCanvas.paused and
        // TrackCatalog's state, are the ones the tests read.
        Headless.main(new String[] {"--usesystemclassloader", "Init"});
        final Init midlet = (Init) MIDletBridge.getCurrentMIDlet();
        // Returns once the game canvas is on screen.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        return midlet;
    }

    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Events are handled in turn, so once this one has run the key has been handled.
        final boolean[] handled = {false};
        display.getDisplay().callSerially(() -> handled[0] = true);
        waitFor(() -> handled[0]);
    }

    /** Polls for up to five seconds; the caller asserts afterwards. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 polls of 50 ms each make five seconds. A timeout does not fail by itself.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    static Object field(Object owner, String name) {
        // Reads private fields for assertions; a wrong name fails the test.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static Player player(AudioPlayer audio) {
        return (Player) field(audio, "player");
    }

    static boolean playing(AudioPlayer audio) {
        Player player = player(audio);
        // A null player means none has been made yet.
        return player != null && player.getState() == Player.STARTED;
    }
}
