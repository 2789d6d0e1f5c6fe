package quanovio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class QuanoVio extends MIDlet {
    Display display = Display.getDisplay ( this );
    /**
     * Relies on display being initialized above; reordering these fields would pass null.
     */
    GameCanvas game = new GameCanvas ( this.display, this );
    Thread gameThread;

    public void startApp() {
        this.gameThread = new Thread ( game );
        display.setCurrent ( game );
        gameThread.start();
    }

    public void pauseApp() {}

    public void destroyApp ( boolean unconditional ) {
        // In state 1 a save happens only with progress; other states always save the level.
        if ( game.gameState == 1 ) {
            if ( game.hasProgress == true ) {
                game.saveGameState();
            }
        } else {
            game.saveLevel();
        }
        notifyDestroyed();
    }
}
