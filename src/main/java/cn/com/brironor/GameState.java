/*
 * Holds shared statics with no locking: the camera offset that SpriteManager subtracts from
 * positions (camera 10, 5 moves a rect at 30, 30 to 20, 25), and a state code any thread may set.
 */
package cn.com.brironor;

/**
 * The game's camera, which SpriteManager culls and draws against, and the game state that
 * SmsSendThread sets after a send: 0 after a sent message, 20 after a failure.
 */
public final class GameState {

    //~ Static fields/initializers ----------------------------------------------

    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int state = 0;

    //~ Methods ----------------------------------------------------------------

    static void setState( int s ) {
        state = s;
    }
}
