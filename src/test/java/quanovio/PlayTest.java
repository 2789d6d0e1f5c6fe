/*
 * Checks the rules of play on one canvas that is started once and shared. Before each test,
 * newGame returns to the menu, clears the cheat and picks New game, which must leave the scene at
 * SCENE_PLAY. Tests then press keys, tick, or write fields and call single steps such as
 * checkLanding, applyItem and insertScore directly.
 */
package quanovio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play, pause and the cheat code, and the rules they rest on; each test starts a new game. */
public class PlayTest
{
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Host.menu();
    }

    @Before
    public void newGame()
    {
        game.gameState = GameCanvas.SCENE_MENU;
        // A test may leave the cheat on, and while it is on a missed jump costs no life.
        game.cheatOn = false;
        Host.select(game, "New game");
        assertEquals(GameCanvas.SCENE_PLAY, game.gameState);
    }

    @Test
    public void aJumpThatLandsScoresAStep()
    {
        Host.nextCloudAt(game, 0);
        Host.action(game, Canvas.FIRE);
        game.gameTick();
        // A frame in mid-jump; jump() then goes on with it.
        Host.paint(game);
        Host.jump(game);
        assertEquals(1, game.score);
        assertEquals(1, game.currentRow);
        // On landing, the foot rests 17 px above the cloud's row y; a new game starts with 7
        // lives.
        assertEquals(game.rowY[1] - 17, game.footY);
        assertEquals(7, game.lives);
    }

    @Test
    public void aMissedJumpFallsBackAndCostsALifeUnlessTheCheatIsOn()
    {
        // 30 px beside the cloud is far past the 6 px that a landing allows, so the angel drops
        // back onto cloud 0 at its x and 7 lives become 6.
        Host.nextCloudAt(game, 30);
        Host.jump(game);
        assertEquals(6, game.lives);
        assertEquals(0, game.score);
        assertEquals(game.rowY[0] - 17, game.footY);
        assertEquals(game.rowX[0], game.angelX);
        game.cheatOn = true;
        Host.jump(game);
        assertEquals(6, game.lives);
    }

    @Test
    public void reachingTheTopRowScrollsTheRowsDownWithNewClouds()
    {
        int topPattern = game.rowPattern[3];
        for (int row = 1; row <= 3; row++) {
            Host.nextCloudAt(game, 0);
            Host.jump(game);
        }
        assertEquals(3, game.score);
        // Scrolling under the angel: no jump until the rows have come down.
        Host.action(game, Canvas.FIRE);
        assertEquals(0, game.jumping);
        // 60 ticks let the scroll finish: afterwards levelPhase is 2, the angel's row plus
        // scrollOffset is back at groundY, and the new top pattern is the old top plus 3.
        Host.ticks(game, 60);
        assertEquals(2, game.levelPhase);
        assertEquals(game.groundY, game.rowY[game.currentRow] + game.scrollOffset);
        assertEquals(topPattern + 3, game.rowPattern[3]);
    }

    @Test
    public void landingNeedsTheAngelWithinSixPxOfTheNextCloudOrFiveInRainOrSnow()
    {
        // Traced from the asserts: weather 0 lands at dx 6 and -6 but not at 7, weather 1 lands at
        // 5 but not at 6, and weather 2 fails at 6.
        assertTrue(lands(0, 6, 20));
        assertTrue(lands(0, -6, 20));
        assertFalse(lands(0, 7, 20));
        assertTrue(lands(1, 5, 20));
        assertFalse(lands(1, 6, 20));
        assertFalse(lands(2, 6, 20));
        // The foot must be 19 to 26 px above the cloud's top.
        assertTrue(lands(0, 0, 19));
        assertTrue(lands(0, 0, 26));
        assertFalse(lands(0, 0, 18));
        assertFalse(lands(0, 0, 27));
    }

    static boolean lands(int weather, int dx, int above)
    {
        game.initLevel();
        game.weather = weather;
        game.jumping = 1;
        game.angelX = game.rowX[1] + dx;
        game.footY = game.rowY[1] - above;
        game.checkLanding();
        // A landing both ends the jump and snaps the foot to 17 px above row 1, so a foot left
        // anywhere else counts as a miss.
        return game.jumping == 0 && game.footY == game.rowY[1] - 17;
    }

    @Test
    public void itemsAreCaughtOnlyWhileJumpingAndTakeEffectOnLanding()
    {
        // Item 5, placed at the angel's x and 17 px below its foot, is within reach, yet
        // checkItemHit takes it only once jumping is 1; it then waits in pendingItem until
        // applyItem runs.
        game.itemType = 5;
        game.itemX = game.angelX;
        game.itemY = game.footY + 17;
        game.checkItemHit();
        assertEquals(0, game.pendingItem);
        game.jumping = 1;
        game.checkItemHit();
        assertEquals(5, game.pendingItem);
        assertEquals(1, game.itemActive);

        // 1 lifts the angel to the top row and scores two steps.
        game.initLevel();
        game.pendingItem = 1;
        game.applyItem();
        assertEquals(game.rowY[3] - 17, game.footY);
        assertEquals(2, game.score);
        // 2 freezes the next two rows and stacks the upper one above the lower.
        game.initLevel();
        game.pendingItem = 2;
        // ropeFlag is set to 1 before item 2 applies; the stacked row 2 then sits 34 px above row
        // 1, twice the 17 px foot offset, at the same x.
        game.ropeFlag = 1;
        game.applyItem();
        assertEquals(0, game.rowSpeed[1] + game.rowSpeed[2] + game.rowMoveType[1] + game.rowMoveType[2]);
        assertEquals(game.rowX[1], game.rowX[2]);
        assertEquals(game.rowY[1] - 34, game.rowY[2]);
        // 3 speeds up the row after the next one, 4 slows it down.
        int[][] speeds = { { 3, 4, 8 }, { 3, 16, 19 }, { 4, 5, 2 } };
        for (int[] each : speeds) {
            game.initLevel();
            game.rowMoveType[2] = GameCanvas.MOVE_FORWARD;
            game.rowSpeed[2] = each[1];
            game.pendingItem = each[0];
            game.applyItem();
            assertEquals(each[2], game.rowSpeed[2]);
        }
        // 5 gives a life, up to 7.
        game.lives = 6;
        for (int i = 0; i < 2; i++) {
            game.pendingItem = 5;
            game.applyItem();
            assertEquals(7, game.lives);
        }
    }

    @Test
    public void theSpeedSetsHowOftenTheCloudsMove()
    {
        // With cycleStep starting at 1, speed 0 moves the clouds on 2 of 6 ticks, speed 1 on 3 and
        // speed 2 on all 6, each move shifting row 1 by its rowSpeed.
        int[] movesInSixTicks = { 2, 3, 6 };
        for (int speed = 0; speed < 3; speed++) {
            game.initLevel();
            game.speedSetting = speed;
            game.cycleStep = 1;
            int x = game.rowX[1];
            Host.ticks(game, 6);
            assertEquals(movesInSixTicks[speed] * game.rowSpeed[1], game.rowX[1] - x);
        }
    }

    @Test
    public void waitingTooLongBringsTheDevilWhoseHitKnocksTheAngelDown()
    {
        // Standing still, the angel is found by the devil and falls.
        boolean devilShown = false;
        // Ticking stops as soon as a life is lost; within 400 ticks evilTimer must pass 100 and
        // the lives must drop from 7 to 6.
        for (int i = 0; i < 400 && game.lives == 7; i++) {
            game.gameTick();
            devilShown |= game.evilTimer > 100;
        }
        assertTrue(devilShown);
        assertEquals(6, game.lives);
        // A hit during a jump cuts it short: the angel falls and loses a life.
        Host.nextCloudAt(game, 0);
        // evilTimer 150, with the devil at the angel's x and 14 px above its foot, makes the first
        // tick of the jump a hit, which leaves jumpTicks at 5.
        game.evilTimer = 150;
        Host.action(game, Canvas.FIRE);
        game.evilX = game.angelX;
        game.evilY = game.footY - 14;
        game.evilDir = 1;
        game.gameTick();
        assertEquals(5, game.jumpTicks);
        Host.jump(game);
        assertEquals(0, game.score);
        assertEquals(5, game.lives);
    }

    @Test
    public void theBackdropFollowsTheScoreAndTheWeatherChanges()
    {
        int[] frames = { 0, 2, 1, 3 };
        for (int i = 0; i < 4; i++) {
            // Scores 0, 18, 36 and 54 give backdrop frames 0, 2, 1 and 3.
            game.score = i * 18;
            Host.paint(game);
            assertEquals(frames[i], game.bgFrame);
        }
        // bgTimer at 449 reads 0 after one paint, so paint advances it and wraps it there.
        game.bgTimer = 449;
        Host.paint(game);
        assertEquals(0, game.bgTimer);
        for (int weather = 1; weather < 3; weather++) {
            game.weather = weather;
            Host.paint(game);
        }
    }

    @Test
    public void atNoLivesTheGameEndsAndTheScoreEntersTheTopThree()
    {
        game.savedScores = new int[] { 50, 30, 10 };
        game.score = 30;
        game.lives = 1;
        // With one life left, a miss ends the game; score 30 ties the second entry of 50, 30, 10,
        // goes in after it and pushes 10 out.
        Host.nextCloudAt(game, 30);
        Host.jump(game);
        assertEquals(GameCanvas.SCENE_GAME_OVER, game.gameState);
        assertArrayEquals(new int[] { 50, 30, 30 }, game.savedScores);
        Host.paint(game);
        // After four ticks the game-over screen still ignores key 1; after a fifth, the key
        // returns to the menu showing menuItems.
        Host.ticks(game, 4);
        game.keyPressed(49);
        assertEquals(GameCanvas.SCENE_GAME_OVER, game.gameState);
        game.gameTick();
        game.keyPressed(49);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
        assertSame(game.menuItems, game.currentMenu);
    }

    @Test
    public void topThreeInsertion()
    {
        game.savedScores = new int[] { 50, 30, 10 };
        // savedScores is not reset between rows: 60 tops 50, 30, 10 and gives 60, 50, 30; 50 ties
        // and goes below the old 50; 40 beats nothing and changes nothing; 55 goes in between 60
        // and 50.
        int[][] expected = { { 60, 60, 50, 30 }, { 50, 60, 50, 50 }, { 40, 60, 50, 50 }, { 55, 60, 55, 50 } };
        for (int[] each : expected) {
            game.score = each[0];
            game.insertScore();
            assertArrayEquals(new int[] { each[1], each[2], each[3] }, game.savedScores);
        }
    }

    @Test
    public void pauseOpensTheMenuWithContinueWhichResumesAfterAKey()
    {
        Host.nextCloudAt(game, 0);
        Host.jump(game);
        // -7 during play pauses to the menu, whose first entry is then Continue; after five ticks
        // and a resume, score and row are still those from before the pause.
        game.keyPressed(-7);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
        assertEquals("Continue", game.currentMenu[0]);
        Host.ticks(game, 5);
        Host.select(game, "Continue");
        assertEquals(GameCanvas.SCENE_PRESS_ANY, game.gameState);
        Host.paint(game);
        game.keyPressed(49);
        assertEquals(GameCanvas.SCENE_PLAY, game.gameState);
        assertEquals(1, game.score);
        assertEquals(1, game.currentRow);
        assertEquals(70, game.frameDelay);
    }

    @Test
    public void theCheatCodeTogglesTheCheatAndAWrongOneFails()
    {
        assertTrue(cheat(new int[] { 2, 6, 4, 3, 5 }));
        assertTrue(game.cheatOn);
        assertTrue(cheat(new int[] { 2, 6, 4, 3, 5 }));
        assertFalse(game.cheatOn);
        assertFalse(cheat(new int[] { 2, 6, 4, 3, 4 }));
        assertFalse(game.cheatOn);
    }

    /** Enters the code with '*', its digits and '#'; gives whether it matched, once play resumed. */
    static boolean cheat(int[] digits)
    {
        // 42, 35 and 48 plus a digit are the MIDP key codes for *, # and the digit keys; a # with
        // no digits leaves cheatEntered false.
        game.keyPressed(42);
        assertEquals(GameCanvas.SCENE_CHEAT, game.gameState);
        game.keyPressed(35);
        assertFalse(game.cheatEntered);
        for (int digit : digits) {
            game.keyPressed(48 + digit);
        }
        Host.paint(game);
        game.keyPressed(35);
        assertTrue(game.cheatEntered);
        Host.paint(game);
        // The result stays on the cheat screen for 10 ticks, and play resumes on the 11th.
        Host.ticks(game, 10);
        assertEquals(GameCanvas.SCENE_CHEAT, game.gameState);
        game.gameTick();
        assertEquals(GameCanvas.SCENE_PLAY, game.gameState);
        return game.cheatResult;
    }
}
