/*
 * Holds a game object's shared state as plain fields with no behaviour: size, frame, layer, tile,
 * flags, health and frame data.
 */
package cn.com.brironor;

public abstract class Entity
{
    public byte kind;
    public int lastUpdateTime;
    public int width;
    public int height;
    public int frame;
    byte layer;
    public short tileIndex;
    public short tileOffset;
    public boolean visible;
    public boolean active;
    public boolean solid;
    public byte state;
    boolean flipped;
    public int health;
    public byte[] data;
    public byte[][] frames;
    public byte phase;
}
