/*
 * Checks start-up: the screen size, that every image, sound and background array is loaded, that
 * the title ignores keys until its 12th tick, and that a pause and resume start no second game
 * loop. A second test reloads GameCanvas through a class loader whose streams return at most 1024
 * bytes per read, to show that the background is still read whole.
 */
package quanovio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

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
        assertTrue(game.loadingBarFill > 0);
        // 16384 shorts are 128 by 128, one for each pixel of the screen.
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
        game.midlet.pauseApp();
        game.midlet.startApp();
        Thread.sleep(300);
        game.hideNotify();
        assertEquals(loops, gameLoops());
    }

    /**
     * Counts GameCanvas.run frames across all live threads, one for each thread that runs the game
     * loop.
     */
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

    @Test
    public void theBackgroundIsReadWholeFromAStreamThatGivesItInParts() throws Exception
    {
        GameCanvas game = Host.start();
        final ClassLoader parent = GameCanvas.class.getClassLoader();
        // The game's own classes, again, from a loader whose resource streams give 1024 bytes a read.
        ClassLoader loader = new ClassLoader(parent) {
            // Loads quanovio classes child first, so the copies are defined here and their
            // resource reads come through getResourceAsStream below; all other classes come from
            // the parent.
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                if (!name.startsWith("quanovio.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        // The class bytes are read through the parent's own stream, which this
                        // loader's 1024-byte cap does not touch.
                        byte[] bytes = readAll(parent.getResourceAsStream(name.replace('.', '/') + ".class"));
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }

            public InputStream getResourceAsStream(String name)
            {
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException
                    {
                        return super.read(b, off, Math.min(len, 1024));
                    }
                };
            }
        };
        Class<?> canvasClass = loader.loadClass(GameCanvas.class.getName());
        // The constructor takes a Display and the copied QuanoVio class, which differs from the
        // test's own; null is passed for the QuanoVio.
        Constructor<?> create = canvasClass.getConstructor(Display.class, loader.loadClass(QuanoVio.class.getName()));
        Method loadShortArray = canvasClass.getMethod("loadShortArray", String.class, int.class);
        create.setAccessible(true);
        loadShortArray.setAccessible(true);
        Object canvas = create.newInstance(game.display, null);
        // 32768 bytes at 1024 per read take 32 reads, so the last of the 16384 pixels matches the
        // expected value only when every part was gathered.
        short[] pixels = (short[]) loadShortArray.invoke(canvas, "bg0.bin", 32768);
        assertEquals(pixels[0], pixels[16383]);
        assertEquals((short) 0xF8CF, pixels[16383]);
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int got; (got = in.read(buffer)) > 0;) {
            out.write(buffer, 0, got);
        }
        in.close();
        return out.toByteArray();
    }
}
