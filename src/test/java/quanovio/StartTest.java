package quanovio;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startReachesTheTitleWithEverythingLoaded() throws Exception
    {
        GameCanvas game = Host.start();
        assertEquals(128, game.width);
        assertEquals(128, game.height);
        // The loading bar grew while loadImages ran.
        assertTrue(game.timerBarFill > 0);
        assertEquals(16384, game.bgPixels[0].length);
        assertNotNull(game.bgPixels[1]);
        Object[][] loaded = { game.angelImages, game.cloudBgImages, game.evilImages, game.evilRevImages,
                game.itemImages, game.smokeImages, { game.titleImages[0], game.titleImages[1] },
                { game.cloudImage, game.disCloudImage, game.gameOverImage, game.heartImage, game.snowImage },
                { game.introSound, game.successSound, game.fallSound, game.endSound, game.menuSound } };
        for (Object[] group : loaded) {
            for (Object each : group) {
                assertNotNull(each);
            }
        }
        assertNotNull(game.directGraphics);
        Host.paint(game);
        // "Press any key" only after 12 ticks, and keys do nothing before.
        Host.ticks(game, 12 - game.frameCounter);
        game.keyPressed(49);
        assertEquals(GameCanvas.SCENE_TITLE, game.gameState);
        Host.ticks(game, 1);
        game.keyPressed(49);
        assertEquals(GameCanvas.SCENE_MENU, game.gameState);
        // A resume after pauseApp (an incoming call) runs startApp again, but no second game loop.
        int loops = gameLoops();
        game.game.pauseApp();
        game.game.startApp();
        Thread.sleep(300);
        game.hideNotify();
        assertEquals(loops, gameLoops());
    }

    static int gameLoops()
    {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        return loops;
    }
}
