/*
 * Checks saving in the record store across starts. Each test builds fresh canvases on the shared
 * MIDlet with Host.restart, so a game saved by one canvas is loaded by the next, and records left
 * by earlier tests stay in the in-memory store.
 */
package quanovio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The record store "angel" across starts: saved games, Exit and the high scores. */
public class SaveTest
{
    static GameCanvas started;

    @BeforeClass
    public static void start() throws Exception
    {
        started = Host.menu();
    }

    /** Plays a new game to score 1 with 6 lives, then pauses it. */
    static void playAndPause(GameCanvas game)
    {
        // The first jump lands for score 1, and the second, 40 px off, misses and costs a life, so
        // the paused game differs from a new one.
        Host.select(game, "New game");
        Host.nextCloudAt(game, 0);
        Host.jump(game);
        Host.nextCloudAt(game, 40);
        Host.jump(game);
        assertEquals(1, game.score);
        assertEquals(6, game.lives);
        game.keyPressed(-7);
    }

    @Test
    public void exitSavesAGameInProgressAndTheNextStartContinuesIt()
    {
        GameCanvas game = Host.restart(started);
        playAndPause(game);
        // The cloud x positions are copied before Exit so the continued game can be compared with
        // them.
        int[] rowX = game.rowX.clone();
        Host.select(game, "Exit");
        // Exit from the menu ends the MIDlet, so the bridge's current MIDlet is no longer this
        // one.
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());

        GameCanvas next = Host.restart(game);
        assertEquals("Continue", next.currentMenu[0]);
        Host.select(next, "Continue");
        assertEquals(GameCanvas.SCENE_PRESS_ANY, next.gameState);
        next.keyPressed(49);
        assertEquals(GameCanvas.SCENE_PLAY, next.gameState);
        assertEquals(1, next.score);
        assertEquals(6, next.lives);
        assertEquals(1, next.currentRow);
        assertArrayEquals(rowX, next.rowX);
    }

    @Test
    public void aStartThatOnlyExitsKeepsTheGameAndAGameOverLeavesNothingToContinue()
    {
        GameCanvas game = Host.restart(started);
        playAndPause(game);
        Host.select(game, "Exit");
        // A start that only exits must not overwrite the saved game, since the next start still
        // offers Continue.
        Host.select(Host.restart(game), "Exit");

        GameCanvas next = Host.restart(game);
        Host.select(next, "Continue");
        next.keyPressed(49);
        next.score = 42;
        next.lives = 1;
        Host.nextCloudAt(next, 40);
        Host.jump(next);
        assertEquals(GameCanvas.SCENE_GAME_OVER, next.gameState);
        Host.ticks(next, 5);
        next.keyPressed(49);
        assertEquals(GameCanvas.SCENE_MENU, next.gameState);
        Host.select(next, "Exit");

        GameCanvas last = Host.restart(next);
        // After a game over and Exit, the next start shows plain menuItems, with nothing to
        // continue, and 42 heads the high scores.
        assertSame(last.menuItems, last.currentMenu);
        assertEquals(42, last.savedScores[0]);
    }

    @Test
    public void theSavedBlockReadsBackAsItWasWritten()
    {
        GameCanvas game = Host.restart(started);
        game.initLevel();
        game.score = 300;
        game.lives = 4;
        // 300 and 157 exceed a signed byte and -10 is negative, so the round trip covers more than
        // small positive values.
        game.itemX = -10;
        game.rowX[1] = 157;
        game.scrollOffset = 70;
        game.speedSetting = 2;
        game.continueMarker = 1;
        game.saveGameState();

        game.initLevel();
        game.speedSetting = 0;
        game.continueMarker = 0;
        // hasContinueData sets continueMarker from the stored block, so the 0 set just before
        // becomes 1 again.
        assertTrue(game.hasContinueData());
        assertEquals(1, game.continueMarker);
        game.loadGameState();
        assertEquals(300, game.score);
        assertEquals(4, game.lives);
        assertEquals(-10, game.itemX);
        assertEquals(157, game.rowX[1]);
        assertEquals(70, game.scrollOffset);
        assertEquals(2, game.speedSetting);

        game.saveLevel();
        assertFalse(game.hasContinueData());
    }
}
