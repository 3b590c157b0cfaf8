import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable
{
  // TILE METRICS
  private int tileStep = 16;
  private int tileWidth = 32;
  private int tileHeight = 32;
  private int cellWidth = 16;
  private int cellHeight = 16;
  private int tileShift = 4;   // fixed-point shift for item and enemy positions

  // STRING TABLES
  public String[] strings = null;
  public String title = null;

  // INITIAL GAME STATE
  public  byte mode;
  private int  screenWidth;
  private int  screenHeight;
  private int  panelHeight;
  private int  phase;

  // DISPLAY / SCREEN STATE

  private String language = "EN";
  public  boolean paused          = false;
  public  boolean exitRequested     = false;

  // INPUT STATE
  private boolean upPressed;
  private boolean downPressed;
  private boolean fireReleased;
  private boolean fireHeld;
  private boolean backPending;
  private boolean backPressed;

  // ANIMATION STATE
  private int     animationTick;
  private boolean blinkState;

  public int sharedCounter;
  public int sharedIndex;
  public int sharedOffset;
  public int sharedLimit;
  public int sharedTotal;
  public int sharedCode;

  // TIMER STATE
  public boolean  gameOver;
  public long     elapsedTime;
  public long     elapsedMs;

  // MAP DATA TABLES (loaded from level file)
  private boolean mapDirty;
  private int     cameraX;
  private int     cameraY;
  private int     checkCount;
  private boolean loadingNext;
  private byte    nextScreen;
  private byte[][] cellGrid;
  private long[]   occupancy;
  private int      spriteCount;
  private byte[]   blockTypes;         // tile type ID
  private byte[]   blockKinds;         // sub-type
  private byte[]   blockVariants;
  private byte[]   cellCol;
  private byte[]   cellFlags;
  private int[]    blockX;             // pixel x position
  private int[]    blockY;             // pixel y position

  private byte[]   drawOrder;
  private byte[]   activeIds;
  private int      dirtyCount;
  private int      activeCount;
  private int      doorCount;
  private byte[]   doorTypes;
  private byte[]   cellFlags2;
  private int[]    cellCosts;
  private int[]    cellRefs;
  private int      itemCount;      // items loaded
  private byte[]   boxTypes;        // tile ID
  private byte[]   boxFrames;       // animation frame index
  private byte[]   boxDx;
  private byte[]   boxDy;
  private byte[]   boxStates;
  private short[]  boxFlags;           // 16-bit flags
  private int[]    itemX;            // pixel x, fixed-point
  private int[]    itemY;            // pixel y, fixed-point
  private int      enemyCount;      // active enemies
  private byte[]   enemyKind;
  private int[]    enemyX;
  private int[]    enemyY;

  private byte[]   activeIds2;
  private int      activeCount2;
  private byte[]   markerOrder;
  private int      markerCount;

  // EXIT STATE
  private int      exitCol;                          // exit x in pixels
  private int      exitRow;                       // exit y in pixels
  private long     timeLimitMs;
  private int      hoverSlot;
  private byte     gameFlags;
  private int[]    bestTimes     = new int[8];
  private int[]    bestScores    = new int[8];


  // VIEWPORT / BUFFER GEOMETRY
  private int      mapCols;
  private int      mapRows;
  private int      viewWidth;
  private int      viewHeight;
  private int      dirtyLeft;
  private int      dirtyTop;
  private int      bufferWidth;
  private int      bufferHeight;
  private int      bufferTilesX;
  private int      bufferTilesY;

  // SCROLLING BUFFER / TILE CACHE
  private boolean     initialized;
  private byte[][]    bufferTileIds;
  private Image       buffer;
  private Graphics    backBuffer;
  private Image       background;

  // TRANSITION / FADE EFFECT
  private int         delayTicks;
  private byte        fadeStep;
  private byte        fadeDirection;

  // SPEED / ANIMATION TIMING TABLE
  private final short[] speedTable =
  {
      0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256 // transition speed (fixed point x256)
  };

  // UI / MENU
  private boolean   busyFlag                    = false;
  private boolean  needsRedraw               = false;     // needs full redraw flag
  private boolean  commandPending            = false;
  private String[] menuItems;
  private byte[]   menuActions;
  private byte     menuFocus;
  private byte     menuSelected;
  private byte     itemCount2;       // item count
  private byte     menuVisibleRows;       // visible rows
  private byte     columnWidth;  // scroll offset
  private int levelWidth;
  private int itemWidth;

  // -----------------------------------------------------------------------
  // Level loader — opens /l.pak (or /hs.dat for index -1) and reads the entry at the given index
  // -----------------------------------------------------------------------
  private final void loadLevel( int levelIndex, boolean panelOrHighscore )
  {
    try
    {
      int    entryIndex = levelIndex;
      DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( levelIndex != -1 ? "/l.pak" : "/hs.dat" ) );

      // skip to entry index
      for ( int idx2 = 0; idx2 < entryIndex; idx2++ )
	    {
	      // Each entry is prefixed by its length as a short. skipBytes may skip fewer bytes than
	      // asked, so it loops until the whole entry is passed. For index -1 no entry is skipped,
	      // and the first entry of /hs.dat is read.
	      int skip = dis.readShort();
	      int skipped;

	      while ( ( skipped = dis.skipBytes( skip ) ) < skip )
	      {
	        skip -= skipped;
	      }
	    }

      dis.readShort();    // entry length
      mapCols = dis.readShort();
      mapRows = dis.readByte();
      hoverSlot = dis.readInt();
      // Converts the stored limit from seconds to milliseconds.
      timeLimitMs = dis.readShort()*1000;
      cellGrid = new byte[ mapRows ][ mapCols ];

      for ( int idx = 0; idx < mapRows; idx++ )
	    {
	      dis.readFully( cellGrid[idx] );
	    }

      // One long bit mask per cell column, and two cell columns per tile column. Bit n marks cell
      // row n as occupied.
      occupancy = new long[ mapCols << 1 ];

      for ( int idx = 0; idx < ( mapCols << 1 ); idx++ ) occupancy[idx] = dis.readLong();

      if ( !panelOrHighscore )
	    {
	      exitCol = dis.readShort()*tileWidth;
	      exitRow = dis.readByte()*tileHeight;
	      itemCount = dis.readByte();
	      boxTypes = new byte[ itemCount ];
	      boxFlags = new short[ itemCount ];
	      boxFrames = new byte[ itemCount ];
	      boxDx =new byte[ itemCount ];
	      boxDy =new byte[ itemCount ];
	      boxStates =new byte[ itemCount ];
	      itemX =new int[ itemCount ];
	      itemY =new int[ itemCount ];

	      for ( int idx = 0; idx < itemCount; idx++ )
	      {
	        byte tileType = dis.readByte();
	        int x = dis.readShort();
	        int y = dis.readByte();
	        // Tile coordinates become pixels here. setPieceTile then applies the fixed-point
	        // shift, so tile x 3 ends up at 96 << 4 = 1536.
	        setPieceTile( idx, tileType, x*tileWidth, y*tileHeight, true );
	      }

	      spriteCount = dis.readByte();
	      // These arrays are sized for sprites plus items, but only the first spriteCount entries
	      // are filled here.
	      blockTypes = new byte[ spriteCount + itemCount ];
	      blockKinds =new byte[ spriteCount + itemCount ];
	      blockVariants =new byte[ spriteCount + itemCount ];
	      cellCol =new byte[ spriteCount + itemCount ];
	      cellFlags =new byte[ spriteCount + itemCount ];
	      blockX =new int[ spriteCount + itemCount ];
	      blockY =new int[ spriteCount + itemCount ];

	      for ( int idx = 0; idx < spriteCount; idx++ )
	      {
	        blockTypes[idx] = dis.readByte();
	        blockKinds[idx] = 0;
	        blockVariants[idx] = 0;
	        cellFlags[idx] = -1;
	        blockX[idx] = dis.readShort()*tileWidth;
	        blockY[idx] = dis.readByte()*tileHeight;
	      }
    }
    else
	    {
	      // The exit, item and sprite sections are read and discarded so the stream stays aligned
	      // with the door section. Each record is a byte, a short and a byte.
	      dis.readShort();

	      dis.readByte();
	      int var = dis.readByte();

	      for ( int idx = 0; idx < var; idx++ )
	      {
	        dis.readByte();
	        dis.readShort();
	        dis.readByte();
	      }

	      var = dis.readByte();

	      for ( int idx = 0; idx < var; idx++ )
	      {
	        dis.readByte();
	        dis.readShort();
	        dis.readByte();
	      }
	    }

      doorCount = dis.readByte();
      doorTypes = new byte[ doorCount ];
      cellFlags2 =new byte[ doorCount ];
      cellCosts =new int[ doorCount ];
      cellRefs =new int[ doorCount ];

      for ( int idx = 0; idx < doorCount; idx++ )
	    {
	      doorTypes[idx] = dis.readByte();
	      cellCosts[idx] = dis.readShort();
	      cellRefs[idx] =dis.readByte();

	      // Type 14 keeps its raw values. Every other door type is converted from tiles to pixels.
	      if ( doorTypes[idx] != 14 ) {
		      cellCosts[idx] *= tileWidth;
		      cellRefs[idx] *= tileHeight;
        }

	      cellFlags2[idx] = dis.readByte();
	    }

      if ( !panelOrHighscore )
	    {
	      enemyCount = dis.readByte();
	      enemyKind =new byte[ enemyCount ];
	      enemyX =new int[ enemyCount ];
	      enemyY =new int[ enemyCount ];

	      for ( int idx = 0; idx < enemyCount; idx++ )
	      {
	        enemyKind[idx] = dis.readByte();
	        // (tiles * 32) << 4. For example, tile 2 gives 1024.
	        enemyX[idx] = dis.readShort()*tileWidth << tileShift;
	        enemyY[idx] = dis.readByte()*tileHeight << tileShift;
	      }
    }
    else
	    {
	      byte count = dis.readByte();

	      for ( int idx = 0; idx < count; idx++ )
	      {
	        dis.readByte();
	        dis.readShort();
	        dis.readByte();
	      }
	    }

      // Entries start at index 2, so gameFlags is the count plus 2. bestTimes holds 8 values,
      // which limits the count to 6.
      gameFlags = (byte) ( dis.readByte() + 2 );

      for ( int idx = 2; idx < gameFlags; idx++ )
	    {
	      bestTimes[idx] = dis.readShort()*tileWidth;
	      bestScores[idx] = dis.readByte()*tileHeight;
	    }

      if ( !panelOrHighscore )
	    {
	      // Slots 0 and 1 are not read from the file and are marked unused with -1.
	      bestTimes[1] = -1;
	      bestTimes[0] = -1;
	    }

      dis.close();
      dis = null;
    }
    catch ( Exception e )
    {
      showErrorAndExit();
    }

    if ( !panelOrHighscore )
	  {
	    drawOrder =new byte[ spriteCount + itemCount ];
	    dirtyCount = 0;
	    activeIds2 =new byte[ itemCount ];
	    activeCount2 = 0;
	    markerOrder =new byte[ enemyCount ];
	    markerCount = 0;
	    activeIds =new byte[ spriteCount + itemCount ];
	    activeCount = 0;
	    mapDirty = true;
	  }

    for ( int idx = 0; idx < spriteCount; idx++ )
	  {
	    int x = blockX[idx];
	    int y = blockY[idx];
	    // Each tile covers two 16-pixel cells in each direction, so a block sets two adjacent
	    // column masks and two row bits (3L). For example, a block at tile (3, 5) is at pixel (96,
	    // 160), which sets bits 10 and 11 of occupancy[6] and occupancy[7]. The map must therefore
	    // have at most 32 tile rows to fit in a long.
	    occupancy[x / cellWidth] |= 3L << y /
	                                     cellHeight;
	    occupancy[x / cellWidth + 1] |= 3L << y /
					      cellHeight;

	    if ( panelOrHighscore && ( blockKinds[idx] == 2 || blockKinds[idx] == 3 ) )
        occupancy[x / cellWidth + 2] |= 3L << y / cellHeight;
	  }
  }

  // -----------------------------------------------------------------------
  // Place one level item into the piece array
  // -----------------------------------------------------------------------
  private final void setPieceTile( int index, byte tileType,int x, int y, boolean byHand )
  {
    boxTypes[index] = tileType;
    // Bit 16 is always set, and bit 32 is set only when byHand.
    boxFlags[index] = (short) ( 0 | ( byHand ? 32 : 0 ) | 16 );
    itemX[index] = x << tileShift;
    itemY[index] = y << tileShift;
    boxDx[index] = 0;
    boxDy[index] = 0;
    boxStates[index] = 0;
    byte frame = 0;

    switch ( tileType )
	  {
      case 20:
        frame = (byte) ( byHand ? 0 : 3 );
        break;

      case 21:
        frame = (byte) ( byHand ? 7 : 11 );
        break;

      case 22:
        frame = (byte) ( byHand ? 40 : 43 );
        break;

      case 23:
        frame = (byte) ( byHand ? 46 : 46 );
        break;

      case 24:
        frame = (byte) ( byHand ? 26 : 29 );
        break;

      case 25:
        frame = (byte) ( byHand ? 54 : 57 );
        break;

      case 26:
        frame = (byte) ( byHand ? 64 : 69 );
        break;

      case 27:
        // Uses pixel coordinates, before the fixed-point shift. Types not listed keep frame 0.
        frame = (byte) ( isHazardAt( x, y ) ? ( byHand ? 80 : 83 ) : ( byHand ? 74 : 77 ) );
        break;
	  }

    boxFrames[index] = frame;
  }

  // -----------------------------------------------------------------------
  // Compute visible tile counts and buffer size from viewport size
  // -----------------------------------------------------------------------
  private final void setViewport( int width, int height, boolean initialized )
  {
    viewWidth = width;
    viewHeight = height;
    this.initialized = initialized;
    // Rounds up, so a partly visible tile counts. For example, a 176-pixel view gives 6 tiles.
    dirtyLeft = ( viewWidth + tileWidth - 1 ) / tileWidth;
    dirtyTop = ( viewHeight + tileHeight - 1 ) / tileHeight;
    int margin;

    if ( !this.initialized )
      margin = 3;
    else
      margin = 1;

    // For example, a 176x208 view uses 6x7 tiles, plus margin 3 gives 9x10 tiles, which is a
    // 288x320-pixel buffer.
    bufferTilesX = dirtyLeft + margin;
    bufferTilesY = dirtyTop + margin;
    bufferWidth = bufferTilesX * tileWidth;
    bufferHeight = bufferTilesY * tileHeight;
  }

  // -----------------------------------------------------------------------
  // Allocate and initialize the tile cache buffer
  // -----------------------------------------------------------------------
  private final void createBuffer()
  {
    backBuffer = null;
    buffer = null;
    buffer = Image.createImage( bufferWidth, bufferHeight );
    backBuffer = buffer.getGraphics();
    bufferTileIds = (byte[][]) null;
    // Every slot starts as -1, so the first update draws each tile.
    bufferTileIds = new byte[ bufferTilesY ][ bufferTilesX ];

    for ( int idx = 0; idx < bufferTilesY; idx++ )
	  {
	    for ( int idx2 = 0; idx2 < bufferTilesX; idx2++ )
        bufferTileIds[idx][idx2] = -1;
	  }
  }

  // -----------------------------------------------------------------------
  // Invalidate all tile cache entries
  // -----------------------------------------------------------------------
  private final void clearBuffer()
  {
    backBuffer.setColor( 0 );
    backBuffer.setClip( 0, 0, bufferWidth, bufferHeight );
    // Blanks the pixels and forgets every cached id, so the next redraw repaints every slot.
    backBuffer.fillRect( 0, 0, bufferWidth, bufferHeight );

    for ( int idx = 0; idx < bufferTilesY; idx++ )
	  {
	    for ( int idx2 = 0; idx2 < bufferTilesX; idx2++ )
        bufferTileIds[idx][idx2] = -1;
	  }
  }

  // -----------------------------------------------------------------------
  // Resync tile cache for tiles visible from pixel scroll offsets (x, y)
  // -----------------------------------------------------------------------
  private final void redrawArea( int x,int y )
  {
    int margin;

    if ( !initialized )
      margin = 1;
    else
      margin = 0;

    int startCol =x / tileWidth - margin;
    int startRow = y / tileHeight - margin;
    // The range is inclusive, so it spans dirtyLeft + margin + 1 tiles. This is one more than the
    // visible count, because an unaligned scroll offset shows part of an extra tile. The buffer is
    // sized with room for this, so two map columns never share a slot.
    int endCol = startCol + dirtyLeft + margin;
    int endRow = startRow + dirtyTop + margin;

    if ( startCol < 0 )
      startCol = 0;

    if ( endCol >= mapCols )
      endCol = mapCols - 1;

    if ( startRow < 0 )
      startRow = 0;

    if ( endRow >= mapRows )
      endRow = mapRows - 1;

    int firstBufCol = startCol % bufferTilesX;
    // The ring-buffer slot is always the map index modulo the buffer size. Taking the modulo after
    // clamping keeps a map tile in the same slot on every frame.
    int bufRow = startRow % bufferTilesY;

    for ( int row = startRow; row <= endRow; row++ )
	  {
	    int bufCol = firstBufCol;

	    for ( int col = startCol; col <= endCol; col++ )
	    {
        updateBufferTile( col, row, bufCol, bufRow );
	      bufCol++;

	      if ( bufCol >= bufferTilesX )
	        bufCol = 0;
	    }

	    bufRow++;

	    if ( bufRow >= bufferTilesY )
	      bufRow = 0;
	  }
  }

  // -----------------------------------------------------------------------
  // Redraw only the border tiles of the visible rect (used after scroll)
  // -----------------------------------------------------------------------
  private final void redrawBorderTiles( int x, int y )
  {
    int margin;

    if ( !initialized )
      margin = 1;
    else
      margin = 0;

    int startCol = x / tileWidth - margin;
    int startRow = y / tileHeight - margin;
    int endCol = startCol + dirtyLeft + margin;
    int endRow = startRow + dirtyTop + margin;
    int firstCol = startCol >= 0 ?
		   startCol : 0;
    int lastCol = endCol < mapCols ? endCol : mapCols - 1;
    // When startRow or startCol is negative, these modulo results are negative. They are used only
    // under the guards below.
    int rowBuf0 = startRow % bufferTilesY;
    int rowBuf1 = endRow % bufferTilesY;
    int colBuf = firstCol % bufferTilesX;

    // Only the outer rows and columns of the range are refreshed. Interior tiles must already be
    // cached, so a scroll jump of more than one tile between calls needs redrawArea instead.
    for ( int col = firstCol; col <= lastCol; col++ )
	  {
	    if ( startRow >= 0 )
      {
        updateBufferTile( col, startRow, colBuf, rowBuf0 );
	    }

	    if ( endRow < mapRows )
	    {
        updateBufferTile( col, endRow, colBuf, rowBuf1 );
	    }

	    colBuf++;

	    if ( colBuf >= bufferTilesX )
	      colBuf = 0;
	  }

    int firstRow = startRow >= 0 ? startRow : 0;
    int lastRow = endRow < mapRows ? endRow : mapRows - 1;
    int colBuf0 = startCol % bufferTilesX;
    int colBuf1 = endCol % bufferTilesX;

    int rowBuf = firstRow % bufferTilesY;

    for ( int row = firstRow; row <= lastRow; row++ )
	  {
      if ( startCol >= 0 )
	    {
        updateBufferTile( startCol, row, colBuf0, rowBuf );
	    }

	    if ( endCol < mapCols )
	    {
        updateBufferTile( endCol, row, colBuf1, rowBuf );
	    }

	    rowBuf++;

      if ( rowBuf >= bufferTilesY )
	      rowBuf = 0;
	  }
  }

  // -----------------------------------------------------------------------
  // Forced repaint of all cached tiles of a specific type
  // -----------------------------------------------------------------------
  private final boolean repaintTileType( short tile )
  {
    boolean changed = false;

    for ( int row= 0; row < bufferTilesY; row++ )
	  {
      for ( int col = 0; col < bufferTilesX; col++ )
	    {
        // Compares unsigned ids. Matching slots are redrawn in place and keep their id. Returns
        // whether anything was drawn.
        if ( ( bufferTileIds[row][col] & 0xff ) == tile )
		    {
          drawGlyph( tile, col * tileWidth, row * tileHeight );
	        changed = true;
		    }
	    }
	  }

    return changed;
  }

  // -----------------------------------------------------------------------
  // Update a single tile in the cache if its tile-type differs
  // -----------------------------------------------------------------------
  private final void updateBufferTile( int col, int row, int bufCol, int bufRow )
  {
    byte value = cellGrid[row][col];

    // The buffer holds -1 to mark a slot as unknown. A map cell whose byte is -1 (tile 255)
    // compares equal to that marker and is never drawn into an empty slot.
    if ( bufferTileIds[bufRow][bufCol] == value ) return;

    bufferTileIds[bufRow][bufCol] = value;
    drawGlyph( (short) (value & 0xff), bufCol * tileWidth,
               bufRow * tileHeight );
  }

  // -----------------------------------------------------------------------
  // Draw the wrapping tile cache to screen with scroll offsets
  // -----------------------------------------------------------------------
  private final void drawWrappedBuffer( Graphics graphics, int x, int y )
  {
    if ( buffer != null )
	  {
	    boolean bHasRightEdge = false;
	    boolean bHasBottomEdge = false;
      int horizontalOffset = x % bufferWidth;
	    int verticalOffset = y % bufferHeight;

	    // The buffer is a ring, so a view that runs past its right or bottom edge is finished by
	    // drawing the buffer again, shifted by one buffer size. This takes up to four copies.
	    // Anchor 20 is TOP|LEFT. For example, with a 288-pixel buffer, a 176-pixel view and x =
	    // 200, the second copy is drawn at 88.
	    if ( horizontalOffset + viewWidth > bufferWidth )
	      bHasRightEdge = true;

	    if ( verticalOffset + viewHeight > bufferHeight )
	      bHasBottomEdge = true;

	    graphics.drawImage( buffer, -horizontalOffset, -verticalOffset, 20 );

	    if ( bHasRightEdge )
        graphics.drawImage( buffer, bufferWidth - horizontalOffset, -verticalOffset, 20
	                        );

	    if ( bHasBottomEdge )
        graphics.drawImage( buffer, -horizontalOffset, bufferHeight - verticalOffset, 20
	                        );

      if ( bHasRightEdge && bHasBottomEdge )
        graphics.drawImage( buffer, bufferWidth - horizontalOffset, bufferHeight - verticalOffset,
	                          20 );
	  }
  }

  private final void setMenuActive( boolean active )
  {
    commandPending = active;
  }

  // -----------------------------------------------------------------------
  // Switch to title screen: load and draw splash image
  // -----------------------------------------------------------------------
  private final void showTitle()
  {
    forceRepaint();
    unloadAllImages();
    cameraY = cameraX = 0;
    background = loadImageIfNull( background, "/title.png" );
    backBuffer.setClip( 0, 0, bufferWidth, bufferHeight );
    // Anchor 3 is HCENTER|VCENTER. The image is released after drawing, and the title survives
    // only in the back buffer.
    backBuffer.drawImage( background, screenWidth >> 1, screenHeight >> 1, 3 );
    background = null;
    animationTick = 0;
    blinkState = false;
    setPhase( true );
    phase = 3;
    setMenuActive( true );

    if ( mode == 1 )
      playSound( "/title.mid", 1, true );
  }

  // -----------------------------------------------------------------------
  // Advance title-screen blinking and open the main menu on the back key
  // -----------------------------------------------------------------------
  private final boolean tickTitle()
  {
    if ( nextScreen == 0 )
	  {
      if ( commandPending && backPressed )
	    {
	      backPressed = false;
        showMenu( (byte) 0 );
	      return true;
	    }

      animationTick++;

      // Toggles the blink every 32 ticks and returns true only when the screen must be redrawn.
      if ( animationTick >= 32 )
	    {
	      animationTick = 0;
	      blinkState = !blinkState;
	      return true;
	    }
	  }
    else
	  {
      // Blinking stops and resets while a screen change is pending.
      animationTick = 0;
	    blinkState = false;
	  }

    return false;
  }

  // -----------------------------------------------------------------------
  // Return value scaled by current transition speed factor
  // -----------------------------------------------------------------------
  private final int scaleTransition( int value )
  {
    switch ( fadeStep )
	  {
      case 0:
        return 0;

      case 1:
        // Fading in walks the table from index 18 down to 0, so the factor falls from 256 to 0.
        // Fading out reads it from 0 up to 256. delayTicks must stay within 0..18. For example,
        // with value 100 and delayTicks 9, the result is 31*100 >> 8 = 12.
        return ( speedTable[delayTicks] * value ) >> 8;

      default:
        return ( speedTable[ 18 - delayTicks ] * value ) >> 8;
	  }
  }

  // -----------------------------------------------------------------------
  // Start the menu transition in or out
  // -----------------------------------------------------------------------
  private final void startTransition( boolean phase, int mode )
  {
    fadeStep = (byte) ( phase ? 1 : 2 );
    fadeDirection = (byte) mode;
    // 18 is the last table index, so the first tick uses the full factor.
    delayTicks = 18;
  }

  // -----------------------------------------------------------------------
  // Open menu with given focus. Populates menuItems, menuActions, counts.
  // -----------------------------------------------------------------------
  private final void showMenu( byte focus )
  {
    int n = 0;
    this.menuFocus = focus;

    if ( !busyFlag )
    {
      // The clock is paused only when busyFlag is clear.
      pauseClock();
    }

    setMenuActive( false );
    needsRedraw = true;
    // Ten slots is the capacity, and focus 0 can add nine items.
    menuItems =new String[ 10 ];
    menuActions = new byte[ 10 ];
    columnWidth = (byte) ( menuSelected = 0 );

    switch ( focus )
	  {
      case 0:
        if ( hasSaveRecord() )
        {
          menuItems[n] = strings[1];
          menuActions[n++] = 1;
        }

        menuItems[n] = strings[6];
        menuActions[n++] = 13;
        menuItems[n] = strings[0];
        menuActions[n++] = 0;
        menuItems[n] = strings[2];
        menuActions[n++] = 9;
        menuItems[n] = strings[7];
        menuActions[n++] = 10;
        menuItems[n] = strings[ mode == 1 ? 3 : 4 ];
        menuActions[ n++ ] = 11;
        menuItems[n] = strings[5];
        menuActions[n++] = 12;
        menuItems[n] = strings[8];
        menuActions[n++] = 3;
        menuItems[n] = strings[10];
        menuActions[n++] = 4;
        break;

      case 1:
        menuItems[n] = strings[ busyFlag ? 12 : 11 ];
        menuActions[n++] = 5;
        menuItems[n] = strings[15];
        menuActions[n++] = 6;

        if ( checkCount != 0 )
		    {
	        menuItems[n] = strings[13];
	        menuActions[n++] = 7;

	        if ( !loadingNext )
	        {
	          menuItems[n] = strings[14];
	          menuActions[n++] = 14;
	        }
		    }

        menuItems[n] = strings[7];
        menuActions[n++] = 10;
        menuItems[n] = strings[ mode == 1 ? 3 : 4 ];
        menuActions[ n++ ] = 11;
        menuItems[n] = strings[9];
        menuActions[n++] = 8;
        break;

      case 2:
		    // Counts the ';' (59) terminators, so n is the number of NAME=CODE entries.
		    for ( int idx2 = 0, idx = 0; ( idx2 = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;"
	              .indexOf( 59, idx ) ) != -1; idx = idx2 + 1 )
	      n++;

			int idx = 0;

 			for ( int idx2 = 0; idx2 < n; idx2++ )
		  {
		    int pos = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;".indexOf(
		                61, idx );
		    menuItems[idx2] =
    			"ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;".substring( idx, pos );
	      idx = pos + 1;
      	// Stores the offset of the language code within the list string, not a list index.
      	menuActions[idx2] = (byte) idx;
        pos = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;".indexOf( 59, idx );

        if ( language.compareTo(
		                "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;".substring( idx,
		                    pos ) ) == 0
		       )
      	  menuSelected = (byte) idx2;

	      idx = pos + 1;
  		}

    }

    itemCount2 = (byte) n;
    // Shift binds looser than minus, so this is (panelHeight - rows*25) / 2, the top margin that
    // centres rows 25 pixels high. For example, panelHeight 200 with 4 rows gives 50.
    levelWidth = panelHeight - ( Math.min( menuVisibleRows, n ) * 25 ) >> 1;

    // Keeps the selection within the list. columnWidth is the first visible row, and it is moved
    // so the selection stays on screen.
    if ( menuSelected >= n )
      menuSelected = (byte) ( n - 1 );

    if ( columnWidth > menuSelected )
      columnWidth = menuSelected;

    if ( menuSelected >= columnWidth + menuVisibleRows )
      columnWidth = (byte) ( ( menuSelected - menuVisibleRows +
	                               1 ) );

    itemWidth = 0;

    for ( int idx = 0; idx < n; idx++ )
	  {
      int n2 = menuItems[idx].length();

      if ( n2 > itemWidth )
	      itemWidth = n2;
	  }

    // Allows 9 pixels per character plus padding, but never less than two thirds of the screen
    // width. For example, a longest item of 10 characters gives 107, which a 176-pixel screen
    // raises to 117.
    itemWidth = ( itemWidth + 1 ) * 9 + 8;
    itemWidth =
	    Math.max(
	      ( screenWidth << 1 ) / 3, itemWidth );
    startTransition( true, -1 );
  }

  // -----------------------------------------------------------------------
  // Handle menu input and advance its transition. Returns true if repaint needed.
  // -----------------------------------------------------------------------
  private final boolean updateMenu()
  {
    boolean changed = false;

    // Input is ignored while a transition runs.
    if ( fadeStep == 0 )
	  {
      if ( upPressed )
	    {
        upPressed = false;

	      if ( menuSelected > 0 )
		    {
	        menuSelected--;
		    }
	      else
		    {
          menuSelected = (byte) ( itemCount2 - 1 );
		    }

        if ( menuSelected < columnWidth )
		    {
          columnWidth = menuSelected;
		    }
	      else if ( menuSelected >= columnWidth + menuVisibleRows )
		    {
          columnWidth = (byte) ( menuSelected - menuVisibleRows +
	                                     1 );
		    }

	      changed = true;
	    }
      else if ( downPressed )
	    {
        // Moving down also discards a pending fire release.
        fireReleased = false;
	      downPressed = false;

        if ( menuSelected < itemCount2 - 1 )
		    {
	        menuSelected++;
		    }
	      else
		    {
	        menuSelected = 0;
		    }

        if ( menuSelected < columnWidth )
		    {
          columnWidth = menuSelected;
		    }
	      else if ( menuSelected >= columnWidth + menuVisibleRows )
		    {
          columnWidth = (byte) ( menuSelected - menuVisibleRows +
	                                     1 );
		    }

	      changed = true;
	    }
      else if ( backPending || fireHeld )
	    {
        fireHeld = false;
	      backPending = false;
		  byte action = menuActions[menuSelected];

		  // Action 11 is handled at once, without a closing transition, except in the language
		  // list (focus 2).
		  if ( menuFocus != 2 && action == 11 )
		    changed = processMenuAction();
		  else
		    {
		      if ( ( menuFocus == 0 && action != 12 ) || ( menuFocus == 1 && ( action == 6 || action == 8 || action == 10 || action == 14
	            ) ) )
		        setPhase( false );

		      // Direction 0 makes processMenuAction run when the fade-out ends.
		      startTransition( false, 0 );
		    }
	    }
      else if ( backPressed )
	    {
	      backPressed = false;

        if ( phase != 12 )
		    {
	        // Direction 1 makes handleBackKey run when the fade-out ends. In phase 12 the back key
	        // is consumed and does nothing.
	        startTransition( false, 1 );
		    }
	    }
	  }
    else
	  {
	    delayTicks--;

      if ( delayTicks < 0 )
	    {
	      delayTicks = 0;

	      // While nextScreen is positive, fadeStep stays non-zero, so menu input remains blocked.
	      if ( nextScreen <= 0 )
		    {
          if ( fadeStep == 2 )
		      {
	          fadeStep = 0;

	          switch ( fadeDirection )
		        {
              case 0:
                processMenuAction();
		            break;

              case 1:
                handleBackKey();
		            break;
		        }
		      }
          else
		        fadeStep = 0;
		    }
	    }

	  // Every transition tick changes the animation, so a repaint is always requested.
	  changed = true;
	}

    return changed;
  }

}
