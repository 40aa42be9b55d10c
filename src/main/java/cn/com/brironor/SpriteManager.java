/*
 * Queues draw commands for a frame and later draws them, and loads images on demand. Each add
 * method first culls against a 240x320 screen offset by GameState.cameraX and cameraY, then writes
 * one slot of the parallel arrays at writeIndex. enqueue appends that slot number to spriteQueue,
 * and drawEntry renders one slot in camera space. Image ids index imageNames and are cached in
 * imageCache until released. Ids from 200 come from map images read out of a packed resource by
 * loadMapImages.
 */
package cn.com.brironor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteManager
{
   /**
    * An image id is its position in this array, so inserting or reordering names changes which
    * picture every numeric id refers to.
    */
   private static String[] imageNames =
   {
      "airattack", "aireft", "airice", "back", "bar", "bigdragon", "bigdragonsd", "bighole", "boat", "bow", "box", "button",
      "catface", "cp", "danceeff", "diswall", "door", "dragon", "dragonsd", "eddy", "enemy0", "enemy0e", "enemy1", "expression", "floatgrass",
      "fly", "flyboat", "food", "foodji", "foot",
      "game2dragon", "game2floor", "game2fog", "game2like", "game2rice", "game2shandow", "game2ui", "game2word", "game3bg", "game3dragon", "game3pour", "game4samllhole", "game4wave", "gamebg", "gamebone", "gamefloor1", "gamefloor2", "gamegrass", "gamemontine", "gameno1", "gameno2", "gameover", "gamepress", "gamerole", "gameshadow", "gamestone1", "gamestone2", "gametree",
      "grass", "hititemeft", "horse",
      "iceside", "img1", "img2", "img3", "item", "itemdivison", "itemgif0", "itemgif1", "itemname", "itemselcet", "itemUI",
      "loadcat", "loadmouse",
      "mapbg", "menuarrow", "menubg", "menucat", "midtree", "monternet", "msgbox", "msghelp",
      "name", "npc0e",
      "number", "numberbutton",
      "openbg1", "openbg2", "openimg1", "openimg10", "openimg11", "openimg12", "openimg13", "openimg14", "openimg15", "openimg16", "openimg17", "openimg18", "openimg19", "openimg2", "openimg20", "openimg21", "openimg22", "openimg23", "openimg24", "openimg25", "openimg26", "openimg3", "openimg4", "openimg5", "openimg6", "openimg7", "openimg8", "openimg9", "openword", "openinfo",
      "otherdragon", "overword",
      "pass", "pressdeft",
      "ring", "role0", "role0attack", "role0e", "role1", "role1e", "role2", "role2e", "role3", "role3e", "role4", "role4e",
      "score", "scorpion", "seastone", "shadow", "smalldragon", "smallhole", "smallsd", "snail", "snail2", "sp", "stonewall", "thron", "timeji", "tree", "treeshandow",
      "uiitem",
      "wall", "wave", "wave1", "wood",
      "monternet2", "monternet3", "monternet5"
     };

   public static byte flag;
   /**
    * Each row holds a single slot, so releaseImage can swap in a fresh empty row and getImage can
    * still test slot 0.
    */
   private static Image[][] imageCache = new Image[imageNames.length][1];
   private static Image[] extraImages = new Image[imageNames.length];
   /**
    * drawImageRegion resolves ids 200..399 to mapImages[1][id - 200], and loadMapImages fills row
    * 1.
    */
   private static Image[][] mapImages = new Image[2][];
   
   /**
    * Next free slot in the parallel arrays below; it wraps from 299 to 0, so a slot is overwritten
    * after 300 more entries.
    */
   private static int writeIndex = 0;
   /**
    * Slot numbers in the order they were queued; queueCount is only ever incremented here, so the
    * caller must reset it before it reaches 300.
    */
   public static int[] spriteQueue = new int[300];
   public static short queueCount = 0;
   private static short[] srcX = new short[300];
   private static short[] srcY = new short[300];
   private static short[] srcWidth = new short[300];
   private static short[] srcHeight = new short[300];
   private static short[] posX = new short[300];
   private static short[] posY = new short[300];
   private static short[] width = new short[300];
   private static short[] height = new short[300];
   private static short[] arcWidth = new short[300];
   private static short[] arcHeight = new short[300];
   static short[] depth = new short[300];
   private static short[] imageId = new short[300];
   private static int[] anchorMode = new int[300];
   private static byte[] transform = new byte[300];
   private static boolean[] filled = new boolean[300];
   private static int[] color = new int[300];
   private static String[] text = new String[300];
   /**
    * Entry kind read by drawEntry: 0 round rect, 1 rect, 2 arc, 3 line, 4 text, 5 image region.
    */
   private static byte[] type = new byte[300];

   /**
    * Cycles through 0..4; e and bol are not used. Example: 4 gives 0, 2 gives 3.
    */
   public static int nextIndex(int i, int e, boolean bol)
   {
        if(++ i >= 5){
           i = 0;
        }
        return i;
   }

   /**
    * Reverse of nextIndex over 0..4: 0 gives 4, 3 gives 2.
    */
   public static int prevIndex(int i, int e, boolean bol)
   {
        if(-- i < 0){
           i = 4;
        }
        return i;
   }
  
   
   /**
    * Returns the width of image id 13 whatever d is; getBarHeight likewise gives its height.
    */
   public static final int getBarWidth( int d)
   {
      return SpriteManager.getImage(13).getWidth();
   }
  
   public static final int getBarHeight( int d)
   {
      return SpriteManager.getImage(13).getHeight();
   }
  
   public static final int measureText( Font f, String s)
   {
      return f.stringWidth(s);
   }

   /**
    * Example of the fold: -1 becomes 128 and -5 becomes 132.
    */
   public static Image getImage(int imgIndex)
	{
		// negative indices are folded into the range above 127
		int idx = imgIndex >= 0 ? imgIndex : 127 - imgIndex;
	    // A failed load leaves the slot null, so every later call tries again and keeps returning
	    // null until the file loads.
	    if (imageCache[idx][0] == null)
	    {
	       imageCache[idx][0] = loadImage(imageNames[idx]);
	    }
	    return imageCache[idx][0];
	}
   
/**
 * Resolves the name to /images/<name>.png on the classpath; on any error it prints the name and
 * stack trace and returns null.
 */
private static Image loadImage( String imgName)
	{

		try
		{
			return  Image.createImage("/images/" + imgName + ".png");
		}
		catch (Exception e)
		{
			System.out.println("imgName:" + imgName);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses the same negative-id fold as getImage, so both address the same row.
	 */
	public static void releaseImage(int idx)
	{
      int index = idx >= 0 ? idx : 127 - idx;
      
      imageCache[index] = null;
      
      // The row must never stay null, because getImage reads imageCache[idx][0] before it checks
      // anything; the new empty row makes the next getImage reload from disk.
      imageCache[index] = new Image[1];
	}	
   
   /**
    * Releases every cached image whose id is not listed; ids are compared as row indices. Example:
    * {3, 13} keeps images 3 and 13 and empties every other row.
    */
   public static void releaseUnused(int[] exclusions)
	{
    for (int i = 0; i < imageCache.length; i++)
    {
		boolean release = true;
      for (int j = 0; j < exclusions.length; j++)
      {
         if (exclusions[j] == i)
         {
            release = false;
				break;
         }
      }
	   if (release)
	   {
         releaseImage(i);
	   }
   }
   }   
   

  
   /**
    * Unlike the shape and image adders, text is never culled: it is always queued.
    */
   public static void addText( byte p, String text, int x, int y, int anchor, int color, int depth)
   {
      SpriteManager.text[writeIndex] = text;
      type[writeIndex] = (byte)4;
      posX[writeIndex] = (short)x;
      posY[writeIndex] = (short)y;
      anchorMode[writeIndex] = anchor;
      SpriteManager.color[writeIndex] = color;
      SpriteManager.depth[writeIndex] = (short) depth;
      enqueue();
   }
   /**
    * Both the visibility test and the stored anchor use Graphics.TOP | Graphics.LEFT whatever
    * anchor is passed. drawEntry hands arcW and arcH to drawArc and fillArc as start angle and arc
    * angle.
    */
   public static void addArc( byte p, int x, int y, int w, int h, int arcW, int arcH, boolean filled, int anchor, int color, int depth)
   {
      if (isVisible(x, y, w, h, Graphics.TOP | Graphics.LEFT))
      {
         type[writeIndex] = (byte)2;
         posX[writeIndex] = (short)x;
         posY[writeIndex] = (short)y;
         width[writeIndex] = (short)w;
         height[writeIndex] = (short)h;
         arcWidth[writeIndex] = (short)arcW;
         arcHeight[writeIndex] = (short)arcH;
         SpriteManager.filled[writeIndex] = filled;
         anchorMode[writeIndex] = Graphics.TOP | Graphics.LEFT;
         SpriteManager.color[writeIndex] = color;
         SpriteManager.depth[writeIndex] = (short)depth;
         enqueue();
      }
   }
   /**
    * Any anchor other than Graphics.TOP | Graphics.LEFT or Graphics.BOTTOM | Graphics.LEFT fails
    * isVisible, so nothing is queued.
    */
   public static void addRect( byte p, int x, int y, int w, int h, boolean filled, int anchor, int color, int depth)
   {
      if (isVisible(x, y, w, h, anchor))
      {
         type[writeIndex] = (byte)1;
         posX[writeIndex] = (short)x;
         posY[writeIndex] = (short)y;
         width[writeIndex] = (short)w;
         height[writeIndex] = (short)h;
         anchorMode[writeIndex] = anchor;
         SpriteManager.color[writeIndex] = color;
         SpriteManager.filled[writeIndex] = filled;
         SpriteManager.depth[writeIndex] = (short)depth;
         enqueue();
      }
   }
   /**
    * The end point is stored in the width and height slots, and drawEntry subtracts the camera
    * from it as well; isVisible receives x2 and y2 in its width and height places.
    */
   public static void addLine( byte p, int x, int y, int x2, int y2, int anchor, int color, int depth)
   {
      if (isVisible(x, y, x2, y2, anchor))
      {
         type[writeIndex] = (byte)3;
         posX[writeIndex] = (short)x;
         posY[writeIndex] = (short)y;
         width[writeIndex] = (short)x2;
         height[writeIndex] = (short)y2;
         anchorMode[writeIndex] = anchor;
         SpriteManager.color[writeIndex] = color;
         SpriteManager.depth[writeIndex] = (short)depth;
         enqueue();
      }
   }
   public static void addTextShadow( byte p, String text, int x, int y, int anchor, int color, int shadowColor, int depth)
   {
      // two offset copies in color, then the text at its own position in shadowColor
      SpriteManager.text[writeIndex] = text;
      type[writeIndex] = (byte)4;
      posX[writeIndex] = (short)(x + 1);
      posY[writeIndex] = (short)y;
      anchorMode[writeIndex] = anchor;
      SpriteManager.color[writeIndex] = color;
      SpriteManager.depth[writeIndex] = (short)depth;
      enqueue();
      SpriteManager.text[writeIndex] = text;
      type[writeIndex] = (byte)4;
      posX[writeIndex] = (short)(x + 1);
      posY[writeIndex] = (short)(y - 1);
      anchorMode[writeIndex] = anchor;
      SpriteManager.color[writeIndex] = color;
      SpriteManager.depth[writeIndex] = (short)depth;
      enqueue();
      SpriteManager.text[writeIndex] = text;
      type[writeIndex] = (byte)4;
      posX[writeIndex] = (short)x;
      posY[writeIndex] = (short)y;
      anchorMode[writeIndex] = anchor;
      SpriteManager.color[writeIndex] = shadowColor;
      SpriteManager.depth[writeIndex] = (short)depth;
      // Each call uses three queue slots, so queued text with a shadow costs three times as much
      // of the 300-entry buffers.
      enqueue();
   }
   /**
    * srcRect holds x, y, w, h as signed bytes, each -128..127. The anchor is always
    * Graphics.BOTTOM | Graphics.LEFT, so y is the bottom edge.
    */
   public static void addImageFromBytes( int img, int x, int y, byte[] srcRect, int anchor, byte transformMode, int depth)
   {
      // srcRect[2] and srcRect[3] serve both as the size for culling and as the source region
      // size.
      if (isVisible(x, y, srcRect[2], srcRect[3], Graphics.BOTTOM | Graphics.LEFT))
	  {
	  	imageId[writeIndex] = (short) img;
	  	posX[writeIndex] = (short) x;
	  	posY[writeIndex] = (short) y;
	  	srcX[writeIndex] = srcRect[0];
	  	srcY[writeIndex] = srcRect[1];
	  	srcWidth[writeIndex] = srcRect[2];
	  	srcHeight[writeIndex] = srcRect[3];
	  	anchorMode[writeIndex] = Graphics.BOTTOM | Graphics.LEFT;
	  	transform[writeIndex] = transformMode;
	  	SpriteManager.depth[writeIndex] = (short) depth;
      type[writeIndex] = (byte)5;
	  	enqueue();
	  }
   }

   
   /**
    * Same as addImageFromBytes, but with short source values; the anchor is still fixed at
    * Graphics.BOTTOM | Graphics.LEFT.
    */
   public static void addImageFromShorts( int img, int x, int y, short[] srcRect, int anchor, byte transform, int depth)
   {
      if (isVisible(x, y, srcRect[2], srcRect[3], Graphics.BOTTOM | Graphics.LEFT))
      {
         imageId[writeIndex] = (short)img;
         posX[writeIndex] = (short)x;
         posY[writeIndex] = (short)y;
         srcX[writeIndex] = srcRect[0];
         srcY[writeIndex] = srcRect[1];
         srcWidth[writeIndex] = srcRect[2];
         srcHeight[writeIndex] = srcRect[3];
         anchorMode[writeIndex] = Graphics.BOTTOM | Graphics.LEFT;
         SpriteManager.transform[writeIndex] = transform;
         SpriteManager.depth[writeIndex] = (short)depth;
         type[writeIndex] = (byte)5;
         enqueue();
      }
   }
   /**
    * The caller's anchor is used for both culling and drawing, so an anchor such as HCENTER |
    * VCENTER fails isVisible and is never queued. The image is fetched four times, loading it on
    * the first call if needed.
    */
   public static void addImage( int img, int x, int y, int anchor, byte transformMode, int depth)
   {
      if (isVisible(x, y, SpriteManager.getImage(img).getWidth(), SpriteManager.getImage(img).getHeight(), anchor))
      {
         imageId[writeIndex] = (short)img;
         posX[writeIndex] = (short)x;
         posY[writeIndex] = (short)y;
         srcX[writeIndex] = (short)0;
         srcY[writeIndex] = (short)0;
         srcWidth[writeIndex] = (short)SpriteManager.getImage(img).getWidth();
         srcHeight[writeIndex] = (short)SpriteManager.getImage(img).getHeight();
         anchorMode[writeIndex] = anchor;
         transform[writeIndex] = transformMode;
         SpriteManager.depth[writeIndex] = (short)depth;
         type[writeIndex] = (byte)5;
         enqueue();
      }
   }
   /**
    * The anchor argument is ignored in favour of Graphics.BOTTOM | Graphics.LEFT, so y is the
    * bottom edge.
    */
   public static void addImageRegion( int img, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transformMode, int depth)
   {
      if (isVisible(x, y, w, h, Graphics.BOTTOM | Graphics.LEFT))
      {
         imageId[writeIndex] = (short)img;
         posX[writeIndex] = (short)x;
         posY[writeIndex] = (short)y;
         SpriteManager.srcX[writeIndex] = (short)srcX;
         SpriteManager.srcY[writeIndex] = (short)srcY;
         srcWidth[writeIndex] = (short)w;
         srcHeight[writeIndex] = (short)h;
         SpriteManager.anchorMode[writeIndex] = Graphics.BOTTOM | Graphics.LEFT;
         transform[writeIndex] = transformMode;
         SpriteManager.depth[writeIndex] = (short)depth;
         type[writeIndex] = (byte)5;
         enqueue();
      }
   }
   /**
    * The screen is 240x320 in camera space. For Graphics.TOP | Graphics.LEFT, y is the top edge.
    * For Graphics.BOTTOM | Graphics.LEFT, y is the bottom edge: it must be below the screen top,
    * and y - h must be above 320. Every other anchor counts as not visible.
    */
   private static boolean isVisible( int x, int y, int w, int h, int anchor)
   {
      switch (anchor)
      {
         case Graphics.TOP | Graphics.LEFT:
            return x - GameState.cameraX > -w && x - GameState.cameraX < 240
               && y - GameState.cameraY > -h && y - GameState.cameraY < 320;
         case Graphics.BOTTOM | Graphics.LEFT:
            // Example with the camera at 0,0 and h = 40: y = 350 passes because 350 < 360, and the
            // image spans 310..350, so its top 10 pixels show.
            return x - GameState.cameraX > -w && x - GameState.cameraX < 240
               && y - GameState.cameraY > 0 && y - GameState.cameraY < h + 320;
      }
      return false;
   }   
   public static void drawImageRegion( Graphics g, int img, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int anchor, int trans)
   {
      Image source;
      int transform = 0;
      // ids from 200 address map images, ids from 1000 the extra images
      if (img >= 200)
      {
         if (img < 1000)
         {
            // Example: id 250 gives mapImages[1][50].
            source = mapImages[img / 200][img % 200];
         }
         else
			{
				// Example: id 1005 gives extraImages[5].
				source = extraImages[img % 1000];
			}
      }
      else
      {
         source = SpriteManager.getImage(img);
      }
      // translate the game's flip codes into drawRegion transforms
      switch (trans)
      {
         // any other code draws untransformed
         case 1:
            transform = Sprite.TRANS_MIRROR;
            break;
         case 2:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
         case 3:
            transform = Sprite.TRANS_ROT180;
            break;
      }
      // An empty or negative-origin source rectangle draws nothing, so drawRegion never sees such
      // bounds.
      if (srcWidth <= 0 || srcHeight <= 0 || srcX < 0 || srcY < 0)
			return;
       // Clamps the region to the image's edge. Example: image width 100, srcX 80, srcWidth 40
       // gives srcWidth 20.
       if (srcX + srcWidth > source.getWidth())
       {
         srcWidth = source.getWidth() - srcX;
       }
       if (srcY + srcHeight > source.getHeight())
       {
         srcHeight = source.getHeight() - srcY;
       }
	   // The stored anchor goes straight to drawRegion, which applies the transform to the region
	   // before placing it.
	   g.drawRegion( source, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
    	}	

    /**
     * Takes y as each box's bottom edge, as with the BOTTOM | LEFT anchor used for images, so top
     * = y - height. Touching edges count as overlap: (0,10,5,5) and (5,10,5,5) meet at x = 5 and
     * return true.
     */
    public static boolean intersects(int x1, int y1, int width1,
			int height1, int x2, int y2, int width2, int height2) {
		int top1 = y1 - height1, top2 = y2 - height2;
		 return (x1 <= x2 + width2 && x2 <= x1 + width1 && top1 <= top2 + height2 && top2 <= top1 + height1);
	}


   /**
    * Records the slot just filled, then advances writeIndex; add methods must fill every field
    * they need before calling this.
    */
   private static void enqueue()
   {
      spriteQueue[queueCount++] = writeIndex;
      ++writeIndex;
      if (writeIndex == 300)
      {
         writeIndex = 0;
      }
   }
   /**
    * Converts world coordinates to screen coordinates by subtracting the camera. Every type except
    * lines resets the clip to the full screen. For shapes, an anchor other than
    * Graphics.TOP | Graphics.LEFT treats y as the bottom and moves it up by height.
    */
   public static void drawEntry( Graphics g, int i)
   {
      int screen_x = posX[i] - GameState.cameraX;
      int screen_y = posY[i] - GameState.cameraY;
      switch (type[i])
      {
         // Round rectangle, drawn like type 1 but with arcWidth and arcHeight as corner arc sizes.
         case 0:
            g.setClip(0, 0, 240, 320);
            int y = screen_y;
            if (anchorMode[i] != (Graphics.TOP | Graphics.LEFT))
            {
               // Example: screen_y 100 with height 20 draws from y 80, so y becomes the bottom
               // edge.
               y -= height[i];
            }
            g.setColor(color[i]);
            if (filled[i])
            {
               g.fillRoundRect(screen_x, y, width[i], height[i], arcWidth[i], arcHeight[i]);
            }
            else
            {
               g.drawRoundRect(screen_x, y, width[i], height[i], arcWidth[i], arcHeight[i]);
            }
            return;
         case 1:
            g.setClip(0, 0, 240, 320);
            y = screen_y;
            if (anchorMode[i] != (Graphics.TOP | Graphics.LEFT))
            {
               y -= height[i];
            }
            g.setColor(color[i]);
            if (filled[i])
            {
               g.fillRect(screen_x, y, width[i], height[i]);
            }
            else
            {
               g.drawRect(screen_x, y, width[i], height[i]);
            }
            return;
         case 2:
            g.setClip(0, 0, 240, 320);
            y = screen_y;
            if (anchorMode[i] != (Graphics.TOP | Graphics.LEFT))
            {
               y -= height[i];
            }
            g.setColor(color[i]);
            if (filled[i])
            {
               g.fillArc(screen_x, y, width[i], height[i], arcWidth[i], arcHeight[i]);
            }
            else
            {
               g.drawArc(screen_x, y, width[i], height[i], arcWidth[i], arcHeight[i]);
            }
            return;
         case 3:
            g.setColor(color[i]);
            // The end point is moved into camera space as well, and this case leaves the clip as
            // it was.
            g.drawLine(screen_x, screen_y, width[i] - GameState.cameraX, height[i] - GameState.cameraY);
            return;
         case 4:
            g.setClip(0, 0, 240, 320);
            g.setColor(color[i]);
            g.drawString(text[i], screen_x, screen_y, anchorMode[i]);
            // Drops the reference once drawn; the slot is reused anyway when writeIndex wraps.
            text[i] = null;
            return;
         case 5:
            g.setClip(0, 0, 240, 320);
            // The stored transform is a game flip code, 0..3, which drawImageRegion converts into
            // a Sprite transform.
            drawImageRegion(g, imageId[i], screen_x, screen_y, srcX[i], srcY[i], srcWidth[i], srcHeight[i], anchorMode[i], transform[i]);
            return;
      }
   }
   /**
    * Reads a byte as 0..255: -1 gives 255, 127 stays 127.
    */
   public static int toUnsigned(byte b)
   {
      int n = b;
      if (b < 0)
         n += 256;
      return n;
   }
   /**
    * Example: value 5 (binary 101) is true for bit 2 and false for bit 1.
    */
   public static boolean testBit( short value, byte bitPosition)
   {
      return (value >> bitPosition & 1) == 1;
   }
   /**
    * Package layout, read big-endian: a short that must equal 'A', a short count, count names each
    * as a length byte plus UTF-8 bytes, then count pairs of unsigned start and end offsets, then
    * the image bytes. Offsets count from the end of the offset table. Only the listed file names
    * are decoded, into mapImages[1] in the same order as fileNames; size is not read.
    */
   public static void loadMapImages( String[] fileNames, int size)
   {
      DataInputStream stream = new DataInputStream(SpriteManager.class.getResourceAsStream("/imgMapPackage.dat"));
      String[] nameArray = null;
      short count = 0;
      try
      {
         if (readShort(stream) != 'A')
         {
            System.out.println("map file format error");
            return;
         }
         count = readShort(stream);
         nameArray = new String[count];
         for (int i = 0; i < nameArray.length; ++i)
         {
            int len = stream.read();
            byte[] nameBytes = new byte[len];
            stream.readFully(nameBytes);
            nameArray[i] = new String(nameBytes, "UTF-8");
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      // Replaces the whole row, so images from an earlier call are dropped even when a name
      // repeats.
      mapImages[1] = null;
      mapImages[1] = new Image[fileNames.length];
      int[] sortedIds = new int[fileNames.length];
      int[] mappingArray = new int[fileNames.length];
      // A file name missing from the package keeps mapping 0 and so resolves to the package's
      // first entry.
      for (int i = 0; i < fileNames.length; ++i)
      {
         for (int j = 0; j < nameArray.length; ++j)
         {
            if (fileNames[i].equals(nameArray[j]))
            {
               mappingArray[i] = j;
               sortedIds[i] = j;
            }
         }
      }
      // sort ascending so the package can be read forward only
      for (int i = 0; i < sortedIds.length; ++i)
      {
         for (int j = i + 1; j < sortedIds.length; ++j)
         {
            if (sortedIds[i] > sortedIds[j])
            {
               // XOR swap of two distinct elements, since j is always greater than i.
               sortedIds[i] = sortedIds[i] ^ sortedIds[j];
               sortedIds[j] = sortedIds[i] ^ sortedIds[j];
               sortedIds[i] = sortedIds[i] ^ sortedIds[j];
            }
         }
      }
      try
      {
         // Two offsets per package entry: start at 2k, end at 2k + 1.
         int[] offsets = new int[count << 1];
         for (int i = 0; i < offsets.length; ++i)
         {
            offsets[i] = readShort(stream);
            if (offsets[i] < 0)
            {
               // Reads offsets as unsigned 16-bit values: -1 becomes 65535, so offsets reach 65535
               // at most.
               offsets[i] += 65536;
            }
         }
         int lastEnd = 0;
         for (int i = 0; i < sortedIds.length; ++i)
         {
            int startOffset = offsets[sortedIds[i] << 1];
            int endOffset = offsets[(sortedIds[i] << 1) + 1];
            int length = endOffset - startOffset;
            // The stream only moves forward, so it skips the gap after the previous image.
            // Example: entry A spans 100..300 and entry B 500..700; skip 100, read 200, then skip
            // 200, read 200.
            int skipBytes = startOffset - lastEnd;
            byte[] imageData = new byte[length];
            stream.skipBytes(skipBytes);
            stream.readFully(imageData, 0, length);
            // Stores the bytes under the first fileNames index that asked for this entry; break
            // stops it from filling a second index with the same name.
            for (int j = 0; j < mappingArray.length; ++j)
            {
               if (mappingArray[j] != sortedIds[i])
               {
                  continue;
               }
               mapImages[1][j] = Image.createImage(imageData, 0, imageData.length);
               break;
            }
            lastEnd = endOffset;
         }
         stream.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
      
   /**
    * Joins two bytes high first: 0x01 then 0x02 gives 258.
    */
   private static short readShort(InputStream st) throws IOException{
		return (short)(st.read() << 8 | st.read());
  }    

}
