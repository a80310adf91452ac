/*
 * Runs a full-screen canvas whose constructor builds the language catalog, restores a saved
 * choice, starts the music and launches a background thread. That thread repaints every 50 ms,
 * stops the music while the static paused flag is set, restarts it once when resumed is raised,
 * and ends the MIDlet after keyPressed sets quit. Key handling and painting both branch on whether
 * TrackCatalog has a current language: without one they drive the menu, and with one they show the
 * title and the two soft-key labels.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: a menu of the catalog's languages until one is chosen, then its title and the
 * labels of the two soft keys (sound off/on on the left, quit on the right), over looping music.
 */
public class GameCanvas extends FullCn implements Runnable {
    // Set by Init: paused while the MIDlet is paused, resumed once when it starts again.
    public static boolean paused;
    public static boolean resumed;
    
    private static final String LANGUAGE_RECORD = "language";
    
    private final Init midlet;
    private final Layout layout = new Layout();
    private final AudioPlayer audio = new AudioPlayer(1);
    private final int music;
    /**
     * Menu row under the cursor, kept between 0 and the language count minus one by keyPressed.
     */
    private int highlight;
    /**
     * Read by the run loop, which then stops the music and destroys the MIDlet.
     */
    private boolean quit;
    
    public GameCanvas(Init midlet, Display display) {
        this.midlet = midlet;
        GraphicsHelper.setCanvas(this);
        KeyState.init(this);
        // Built for its side effect: it fills TrackCatalog's static language list and default,
        // which the lines below read.
        new TrackCatalog("lang");
        
        byte[] saved = GraphicsHelper.loadRecord(LANGUAGE_RECORD);
        // A stored name is selected straight away, so getCurrentName is no longer null and the
        // menu is skipped.
        if (saved != null) {
            TrackCatalog.selectLanguage(new String(saved));
        }
        highlight = TrackCatalog.defaultLanguage;
        
        music = audio.addSource("music.mid");
        audio.playTrack(music, 0);
        display.setCurrent(this);
        new Thread(this).start();
    }
    
    public void run() {
        while (!quit) {
            // While paused, stop is called again on each 50 ms pass and nothing is repainted.
            if (paused) {
                audio.stop();
            } else {
                if (resumed) {
                    resumed = false;
                    audio.playTrack(music, 0);
                }
                repaint();
            }
            
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }
        
        audio.stop();
        midlet.destroyApp(true);
    }
    
    protected void keyPressed(int keyCode) {
        int held = KeyState.keyState;
        // KeyState.keyPressed returns the full held set; masking out the bits held before keeps
        // only the newly set ones, so a key already down does not act twice.
        int pressed = KeyState.keyPressed(keyCode) & ~held;
        
        if (TrackCatalog.getCurrentName() == null) {
            if ((pressed & 1) != 0 && highlight > 0) {
                --highlight;
            } else if ((pressed & 2) != 0 && highlight < TrackCatalog.getLanguageCount() - 1) {
                ++highlight;
            } else if ((pressed & 1 << 4) != 0) {
                String name = (String) TrackCatalog.getLanguageNames().elementAt(highlight);
                TrackCatalog.selectLanguage(name);
                GraphicsHelper.saveRecord(LANGUAGE_RECORD, name.getBytes());
            }
        } else if ((pressed & 1 << 17) != 0) {
            audio.setMuted(!audio.muted);
            // Restarts the track after toggling; while muted, playTrack stays silent, as
            // EngineTest checks.
            audio.playTrack(music, 0);
        } else if ((pressed & 1 << 18) != 0) {
            quit = true;
        }
    }
    
    protected void keyReleased(int keyCode) {
        KeyState.keyReleased(keyCode);
    }
    
    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        GraphicsHelper.setColor(g, 0x000000);
        GraphicsHelper.fillRectangle(g, 0, 0, width, height);
        // drawPanel overwrites layout for this screen size before the frame below uses it; at 176
        // by 220 it gives edges 8, 8, 168, 212 and corner 0.
        GraphicsHelper.drawPanel(layout, width, height);
        GraphicsHelper.setColor(g, 0x203060);
        GraphicsHelper.fillRoundedFrame(g, layout.left, layout.top, layout.right - layout.left,
                                        layout.bottom - layout.top, layout.corner, layout.corner);
        
        Font font = GraphicsHelper.getCurrentFont(g);
        int lineHeight = GraphicsHelper.getFontHeight(font);
        
        if (TrackCatalog.getCurrentName() == null) {
            Vector names = TrackCatalog.getLanguageNames();
            // Centres the list vertically: with two names, 15-pixel lines and height 220, y starts
            // at (220 - 30) / 2 = 95.
            int y = (height - names.size() * lineHeight) / 2;
            
            for (int i = 0; i < names.size(); ++i) {
                GraphicsHelper.setColor(g, i == highlight ? 0xFFD040 : 0xFFFFFF);
                GraphicsHelper.drawAlignedString(g, (String) names.elementAt(i), 0, y, 1 | 128);
                y += lineHeight;
            }
        } else {
            GraphicsHelper.setColor(g, 0xFFFFFF);
            GraphicsHelper.drawAlignedString(g, TrackCatalog.getText("title"), 0, 0, 3 | 128);
            
            int y = layout.bottom - lineHeight - 2;
            String sound = TrackCatalog.getText(audio.muted ? "soundOn" : "soundOff");
            GraphicsHelper.drawAlignedString(g, sound, layout.left + 2, y, 0);
            String exit = TrackCatalog.getText("quit");
            // Right-aligns the quit label 2 pixels inside the panel: with right at 168 and a
            // 24-pixel label, x is 142.
            GraphicsHelper.drawAlignedString(g, exit,
                                             layout.right - 2 - GraphicsHelper.stringWidth(font, exit), y, 0);
        }
    }
}
