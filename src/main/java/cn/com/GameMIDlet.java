/*
 * Runs the game's lifecycle: the first startApp loads the save, preloads the sounds, builds the
 * GameContext canvas and runs its loop on a new thread; destroyApp writes the save back. The
 * static instance lets other classes read the application properties.
 */
package cn.com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import cn.com.brironor.GameContext;
import cn.com.brironor.SaveData;
import cn.com.brironor.SoundPlayer;

/**
 * The MIDlet. instance is set in the constructor, before anything loads SmsSender, whose static
 * initializer reads the application properties through it.
 */
public class GameMIDlet extends MIDlet {

    //~ Static fields/initializers ----------------------------------------------

    public static GameMIDlet instance;

    //~ Instance fields --------------------------------------------------------

    private GameContext game = null;

    //~ Constructors -----------------------------------------------------------

    public GameMIDlet() {
        instance = this;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * The first call loads the save, preloads the sounds, shows the game canvas and starts its
     * loop; a call after pauseApp only shows the canvas again.
     */
    protected void startApp() {
        // game is null only before the first start, so a resume does not reload the save or start
        // a second loop thread.
        if ( this.game == null ) {
            SaveData.loadData();
            new SoundPlayer();
            this.game = new GameContext();
            new Thread( this.game ).start();
        }

        Display.getDisplay( this ).setCurrent( this.game );
    }

    protected void pauseApp() {
    }

    protected void destroyApp( boolean unconditional ) {
        // pauseApp writes nothing; the save is written here, when the MIDlet is destroyed.
        SaveData.saveData();
    }
}
