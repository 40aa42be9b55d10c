/*
 * Paints into a fresh 240x320 mutable image and reads single pixels back to check where, and in
 * what order, things were drawn. Queue tests lock the running canvas so its own loop can't paint
 * and empty the queue meanwhile. The last map test loads a second copy of SpriteManager in its own
 * class loader, whose resource streams return short reads. Static camera and state values are
 * reset where a later test would see them.
 */
package cn.com.brironor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The sprite queue as GameContext paints it, the image cache, the map package and the helpers,
 * with the placeholder art (every image 24x16 grey; map0 red, map1 green, map2 blue, 32x20).
 */
public class SpriteManagerTest {
    private GameContext game;
    private Image screen;

    @Before
    public void start() throws Exception {
        this.game = Phone.start();
        // A new mutable image per test, so no earlier drawing is read back.
        this.screen = Image.createImage( 240, 320 );
    }

    private int rgb( int x, int y ) {
        int[] px = new int[1];
        this.screen.getRGB( px, 0, 1, x, y, 1, 1 );
        // Drops alpha so colours compare as 0xRRGGBB.
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void paintDrawsTheQueueInDepthOrderAgainstTheCamera() {
        synchronized ( this.game ) {
            // -1 keeps the MessageScreen from drawing over the sprites.
            MessageScreen.state = -1;
            GameState.cameraX = 10;
            GameState.cameraY = 5;
            // Camera (10, 5) moves this red 40x40 rect at depth 5 to 20..59, 25..64, so pixel (20,
            // 25) is red and (19, 25) black.
            SpriteManager.addRect( (byte) 0, 30, 30, 40, 40, true, 20, 0xFF0000, 5 );
            // This green rect lands at 40..79, 45..84; the overlap at (50, 55) is red because
            // depth 5 draws after depth 1, and (70, 75), outside the red, stays green.
            SpriteManager.addRect( (byte) 0, 50, 50, 40, 40, true, 20, 0x00FF00, 1 );
            SpriteManager.addText( (byte) 0, "Ok", 150, 20, 20, 0xFFFFFF, 0 );
            // Image 13 at (110, 200) lands at (100, 195), so that pixel is grey and (99, 195)
            // black.
            SpriteManager.addImage( 13, 110, 200, 20, (byte) 0, 0 );
            assertEquals( 4, SpriteManager.queueCount );
            // x 250 minus the camera's 10 starts at 240, past the screen, so this rect is not
            // queued; neither is the next one, with 3 in place of 20.
            SpriteManager.addRect( (byte) 0, 250, 30, 10, 10, true, 20, 0xFFFFFF, 0 );
            SpriteManager.addRect( (byte) 0, 30, 30, 10, 10, true, 3, 0xFFFFFF, 0 );
            assertEquals( 4, SpriteManager.queueCount );

            // paint empties the queue; the camera goes back to 0 so other tests draw unshifted.
            this.game.paint( this.screen.getGraphics() );
            assertEquals( 0, SpriteManager.queueCount );
            GameState.cameraX = 0;
            GameState.cameraY = 0;
        }

        assertEquals( 0xFF0000, this.rgb( 50, 55 ) );
        assertEquals( 0x00FF00, this.rgb( 70, 75 ) );
        assertEquals( 0xFF0000, this.rgb( 20, 25 ) );
        assertEquals( 0, this.rgb( 19, 25 ) );
        assertEquals( 0x808080, this.rgb( 100, 195 ) );
        assertEquals( 0, this.rgb( 99, 195 ) );
        boolean text = false;
        for ( int x = 140; x < 160; x++ ) {
            for ( int y = 15; y < 30; y++ ) {
                text |= this.rgb( x, y ) == 0xFFFFFF;
            }
        }
        assertTrue( text );
    }

    @Test
    public void imageCacheLoadsOnceReleasesAndFoldsNegativeIds() {
        Image cp = SpriteManager.getImage( 13 );
        Image other = SpriteManager.getImage( 14 );
        assertNotNull( cp );
        // Repeated requests return the cached object.
        assertSame( cp, SpriteManager.getImage( 13 ) );

        // Keeps only the listed id 13; 14 is dropped and comes back as a new object.
        SpriteManager.releaseUnused( new int[] { 13 } );
        assertSame( cp, SpriteManager.getImage( 13 ) );
        assertNotSame( other, SpriteManager.getImage( 14 ) );

        // As asserted, -1 and 128 share one cache entry, and releasing -1 drops it for 128 too.
        Image folded = SpriteManager.getImage( -1 );
        assertSame( folded, SpriteManager.getImage( 128 ) );
        SpriteManager.releaseImage( -1 );
        assertNotSame( folded, SpriteManager.getImage( 128 ) );

        // 24 and 16 are the placeholder image's size.
        assertEquals( 24, SpriteManager.getBarWidth( 0 ) );
        assertEquals( 16, SpriteManager.getBarHeight( 0 ) );
    }

    @Test
    public void mapPackageFillsIdsFrom200InTheOrderAsked() {
        // map2 becomes id 200 and map0 id 201, in the order of the names.
        SpriteManager.loadMapImages( new String[] { "map2", "map0" }, 2 );
        // The whole blue map2 at (0, 0): its corner pixel (31, 19) is 0x0000C8.
        SpriteManager.drawImageRegion( this.screen.getGraphics(), 200, 0, 0, 0, 0, 32, 20, 20, 0 );
        // From map0's x 30, 10 wide, drawn at (40, 0): dest 41 takes source 31, red; dest 42 would
        // be source 32, past the 32-pixel image, so the mutable image's white shows.
        SpriteManager.drawImageRegion( this.screen.getGraphics(), 201, 40, 0, 30, 0, 10, 20, 20, 0 );

        assertEquals( 0x0000C8, this.rgb( 31, 19 ) );
        assertEquals( 0xC80000, this.rgb( 41, 5 ) );
        assertEquals( 0xFFFFFF, this.rgb( 42, 5 ) );
    }

    @Test
    public void mapPackageLoadsFromAStreamThatReadsFewerBytes() throws Exception {
        final ClassLoader parent = SpriteManager.class.getClassLoader();
        // Defines its own copy of SpriteManager, so that copy's resource reads go through
        // getResourceAsStream below; every other class comes from the parent.
        ClassLoader device = new ClassLoader( parent ) {
            protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException {
                if ( !name.equals( SpriteManager.class.getName() ) ) {
                    return super.loadClass( name, resolve );
                }
                Class<?> loaded = this.findLoadedClass( name );
                if ( loaded != null ) {
                    return loaded;
                }
                try {
                    byte[] code = Files.readAllBytes( Paths.get( parent.getResource( "cn/com/brironor/SpriteManager.class" ).toURI() ) );
                    return this.defineClass( name, code, 0, code.length );
                } catch ( Exception e ) {
                    throw new ClassNotFoundException( name, e );
                }
            }

            // Each read gives at most 16 bytes, as a phone's resource stream may.
            public InputStream getResourceAsStream( String name ) {
                return new FilterInputStream( parent.getResourceAsStream( name ) ) {
                    public int read( byte[] b, int off, int len ) throws IOException {
                        return super.read( b, off, Math.min( len, 16 ) );
                    }
                };
            }
        };
        // Initialized at once, so the copy runs its static setup in this loader.
        Class<?> sprites = Class.forName( SpriteManager.class.getName(), true, device );
        sprites.getMethod( "loadMapImages", String[].class, int.class ).invoke( null, new String[] { "map1" }, 1 );
        Field mapImages = sprites.getDeclaredField( "mapImages" );
        mapImages.setAccessible( true );

        // Row 1 and entry 0, matching the 1 and the single name passed to loadMapImages.
        Image map = ((Image[][]) mapImages.get( null ))[1][0];
        int[] px = new int[1];
        map.getRGB( px, 0, 1, 31, 19, 1, 1 );
        // The bottom-right pixel is green only if all of map1 was read despite the 16-byte reads.
        assertEquals( 0x00C800, px[0] & 0xFFFFFF );
    }

    @Test
    public void helpers() {
        // Rects whose edges meet, at x 10 or y 20, intersect; a 1-pixel gap, at 11 or 21, does
        // not.
        assertTrue( SpriteManager.intersects( 0, 10, 10, 10, 10, 10, 10, 10 ) );
        assertFalse( SpriteManager.intersects( 0, 10, 10, 10, 11, 10, 10, 10 ) );
        assertTrue( SpriteManager.intersects( 0, 10, 10, 10, 0, 20, 10, 10 ) );
        assertFalse( SpriteManager.intersects( 0, 10, 10, 10, 0, 21, 10, 10 ) );

        // Bytes read as 0 to 255: -1 is 255 and -128 is 128.
        assertEquals( 255, SpriteManager.toUnsigned( (byte) -1 ) );
        assertEquals( 128, SpriteManager.toUnsigned( (byte) -128 ) );
        assertEquals( 127, SpriteManager.toUnsigned( (byte) 127 ) );
        // 5 is binary 101, so bit 2 is set and bit 1 is not; -1 reads as set even at bit 20.
        assertTrue( SpriteManager.testBit( (short) 5, (byte) 2 ) );
        assertFalse( SpriteManager.testBit( (short) 5, (byte) 1 ) );
        assertTrue( SpriteManager.testBit( (short) -1, (byte) 20 ) );

        // With 0 and false the index wraps within 0 to 4: next after 4 is 0, and previous before 0
        // is 4.
        assertEquals( 0, SpriteManager.nextIndex( 4, 0, false ) );
        assertEquals( 1, SpriteManager.nextIndex( 0, 0, false ) );
        assertEquals( 4, SpriteManager.prevIndex( 0, 0, false ) );
        assertEquals( 2, SpriteManager.prevIndex( 3, 0, false ) );

        // Width grows with the text: "OkOk" measures wider than "Ok".
        assertTrue( SpriteManager.measureText( Fonts.font, "OkOk" ) > SpriteManager.measureText( Fonts.font, "Ok" ) );
    }
}
