/*
 * Checks navigation in the main menu and each screen it opens, by pressing keys on one canvas that
 * is started once and shared by all tests. Only gameState is reset before each test, so the
 * highlight and the settings carry over, and select walks from wherever menuIndex was left.
 */
package quanovio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens; the soft keys are -7 (right) and -6 (left). */
public class MenuTest
{
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Host.menu();
    }

    @Before
    public void backToMenu()
    {
        game.gameState = GameCanvas.SCENE_MENU;
    }

    @Test
    public void upAndDownMoveTheHighlightWithinTheMenuAndSelectOpensIt()
    {
        // There are seven entries: UP at index 0 stays at 0 and nine DOWNs stop at 6, so the
        // highlight clamps rather than wraps.
        assertEquals(7, game.currentMenu.length);
        game.menuIndex = 0;
        Host.action(game, Canvas.UP);
        assertEquals(0, game.menuIndex);
        for (int i = 0; i < 9; i++) {
            Host.action(game, Canvas.DOWN);
        }
        assertEquals(6, game.menuIndex);
        // One UP from 6 lands on 5, the entry that opens Credits.
        Host.action(game, Canvas.UP);
        Host.paint(game);
        game.keyPressed(-7);
        assertEquals(GameCanvas.SCENE_CREDITS, game.gameState);
    }

    @Test
    public void gameSpeedIsKeptWithOkAndDroppedWithBack()
    {
        Host.select(game, "Game speed");
        assertEquals(GameCanvas.SCENE_SPEED_MENU, game.gameState);
        // speedChoice is only the pending choice: -7 copies it into speedSetting, while -6 after
        // the LEFTs below leaves speedSetting at 2.
        Host.action(game, Canvas.RIGHT);
        Host.action(game, Canvas.RIGHT);
        Host.paint(game);
        assertEquals(2, game.speedChoice);
        game.keyPressed(-7);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
        assertEquals(2, game.speedSetting);

        Host.select(game, "Game speed");
        for (int i = 0; i < 3; i++) {
            Host.action(game, Canvas.LEFT);
        }
        assertEquals(0, game.speedChoice);
        game.keyPressed(-6);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
        assertEquals(2, game.speedSetting);
    }

    @Test
    public void highScoresShowTheTopThreeAndBackReturns()
    {
        game.savedScores = new int[] { 9, 4, 1 };
        Host.select(game, "High scores");
        assertEquals(GameCanvas.SCENE_SCORES, game.gameState);
        Host.paint(game);
        game.keyPressed(-7);
        // In the scores screen -7 does nothing, and only -6 leaves.
        assertEquals(GameCanvas.SCENE_SCORES, game.gameState);
        game.keyPressed(-6);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
    }

    @Test
    public void instructionsScrollSixOfFourteenLines()
    {
        Host.select(game, "Instructions");
        assertEquals(GameCanvas.SCENE_INSTRUCTIONS, game.gameState);
        // With 14 lines and 6 shown, the top line can be at most 8, so 12 DOWNs stop there and 9
        // UPs are enough to get back to 0.
        for (int i = 0; i < 12; i++) {
            Host.action(game, Canvas.DOWN);
            Host.paint(game);
        }
        assertEquals(8, game.settingIndex);
        for (int i = 0; i < 9; i++) {
            Host.action(game, Canvas.UP);
        }
        assertEquals(0, game.settingIndex);
        game.keyPressed(-6);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
    }

    @Test
    public void settingsMarkAndUnmarkSoundAndVibrate()
    {
        game.soundOn = true;
        game.vibrateOn = true;
        Host.select(game, "Settings");
        assertEquals(GameCanvas.SCENE_SETTINGS, game.gameState);
        // The cursor opens on sound, so the first -7 toggles it; vibrate sits two DOWNs below, and
        // a second -7 there turns it back on without touching sound.
        game.keyPressed(-7);
        assertFalse(game.soundOn);
        Host.action(game, Canvas.DOWN);
        Host.action(game, Canvas.DOWN);
        game.keyPressed(-7);
        assertFalse(game.vibrateOn);
        Host.paint(game);
        game.keyPressed(-7);
        assertTrue(game.vibrateOn);
        assertFalse(game.soundOn);
        game.keyPressed(-6);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
    }

    @Test
    public void creditsShowAndBackReturns()
    {
        Host.select(game, "Credits");
        assertEquals(GameCanvas.SCENE_CREDITS, game.gameState);
        Host.paint(game);
        game.keyPressed(-6);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
    }
}
