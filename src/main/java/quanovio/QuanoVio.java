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
        display.setCurrent ( game );
        // startApp runs again when the MIDlet resumes from pauseApp; the game thread is started once.
        if ( this.gameThread == null ) {
            this.gameThread = new Thread ( game );
            gameThread.start();
        }
    }

    public void pauseApp() {}

    public void destroyApp ( boolean unconditional ) {
        // With a game to continue (continueMarker 1) it is saved only once started here, so a start
        // that only exits keeps the saved one; without one the level block is cleared.
        if ( game.continueMarker == 1 ) {
            if ( game.gameStarted == true ) {
                game.saveGameState();
            }
        } else {
            game.saveLevel();
        }
        notifyDestroyed();
    }
}
