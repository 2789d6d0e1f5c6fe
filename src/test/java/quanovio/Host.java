/*
 * Runs the game for the tests. start boots the MIDlet headless with an in-memory record store and
 * waits for its GameCanvas to reach the title. The other helpers then drive that canvas by calling
 * its key handlers, gameTick and paint directly, and by writing its row arrays, all without
 * locking, so they belong on one thread once start has returned.
 */
package quanovio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts QuanoVio in MicroEmulator's Headless runner and hands the tests the GameCanvas that the
 * MIDlet made, stopped on the title so that they tick it themselves.
 */
class Host
{
    static GameCanvas start() throws Exception
    {
        // The resizable device is set to 128 by 128 pixels, the screen size that StartTest
        // expects.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "128", "128", "quanovio.QuanoVio" });
        // Polls every 50 ms for up to 30 seconds, because the canvas appears and reaches its title
        // only after the MIDlet has started and loaded.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof GameCanvas && ((GameCanvas) current).gameState == GameCanvas.SCENE_TITLE) {
                GameCanvas game = (GameCanvas) current;
                // Hidden, the canvas gets no more ticks from its own thread.
                game.hideNotify();
                Thread.sleep(300);
                return game;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the title never came");
    }

    /** From the title to the main menu, as a player's first key does. */
    static GameCanvas menu() throws Exception
    {
        GameCanvas game = start();
        // 13 ticks pass the 12 that the title waits before a key counts, even from frame 0.
        ticks(game, 13);
        game.keyPressed(Canvas.KEY_NUM1);
        return game;
    }

    static void ticks(GameCanvas game, int count)
    {
        for (int i = 0; i < count; i++) {
            game.gameTick();
        }
    }

    /** Presses the key that the host maps to this game action. */
    static void action(GameCanvas game, int gameAction)
    {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    /** Opens the menu entry with this label with the "Select" soft key. */
    static void select(GameCanvas game, String label)
    {
        int index = java.util.Arrays.asList(game.currentMenu).indexOf(label);
        if (index < 0) {
            throw new AssertionError(label + " is not in the menu");
        }
        while (game.menuIndex != index) {
            action(game, game.menuIndex < index ? Canvas.DOWN : Canvas.UP);
        }
        // -7 is the right soft key.
        game.keyPressed(-7);
    }

    /** Puts the cloud after the one the angel stands on, standing still, dx px beside it. */
    static void nextCloudAt(GameCanvas game, int dx)
    {
        // Setting the row arrays directly makes the outcome of a jump depend only on dx: in
        // PlayTest, 0 or 6 lands and 7 or 30 misses.
        int next = game.currentRow + 1;
        game.rowX[next] = game.rowX[game.currentRow] + dx;
        game.rowMoveType[next] = GameCanvas.MOVE_STATIC;
        game.rowSpeed[next] = 0;
    }

    /** FIRE, then ticks until the angel stands again. */
    static void jump(GameCanvas game)
    {
        action(game, Canvas.FIRE);
        // Allows up to 60 ticks for one jump; if jumping is still 1 after that, the helper fails.
        for (int i = 0; i < 60 && game.jumping == 1; i++) {
            game.gameTick();
        }
        if (game.jumping != 0) {
            throw new AssertionError("the angel never stood again");
        }
    }

    /** Paints the current scene as the host would, on an offscreen 128x128 image. */
    static void paint(GameCanvas game)
    {
        game.paint(Image.createImage(128, 128).getGraphics());
    }

    /** The next start on the same record store: the canvas that QuanoVio's field makes, past its title. */
    static GameCanvas restart(GameCanvas last)
    {
        QuanoVio midlet = last.midlet;
        // A new canvas on the same MIDlet and Display stands for a second start, so it loads
        // whatever the last one saved; setting SCENE_MENU skips the title and its ticks.
        midlet.game = new GameCanvas(midlet.display, midlet);
        midlet.game.gameState = GameCanvas.SCENE_MENU;
        return midlet.game;
    }
}
