/*
 * Loads a grid map from a /map/<n>.me resource into static arrays and draws it, with the actors of
 * Actor.grid, onto a MIDP Graphics. There are two ways to draw it. drawMap draws visible tiles
 * straight to the screen each frame. Otherwise the short tiles live in an off-screen image used as
 * a ring buffer: scrollTo patches it one column or row at a time and drawWithBackground copies it
 * out. Tiles taller than a cell are drawn over that, row by row and interleaved with the actors,
 * so lower rows cover upper ones. Nearly all state is static and shared: the constructor fills the
 * tile, sheet and animation tables, initBuffer must run before scrollTo draws into bufferGraphics,
 * and release drops the tables. The class also moves and shakes the camera, fades black bars in
 * and out, and finds four-direction A* paths in which a cell whose byte has the high bit set is
 * impassable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Runnable {

   /**
    * Pixel size of one map cell; scrollTo's (c << 4) + (c << 3) equals c * 24, which matches this
    * size only while it stays 24.
    */
   static int tileWidth = 24, tileHeight = 24, tileHalf = TileMap.tileWidth >> 1;
   /**
    * Text that drawTitle centres in its panel at the top right.
    */
   static String label = "";   
   public static int mapWidth, mapHeight;
   /**
    * Map cells indexed [row][col]; the low 7 bits pick an entry of tileIds, 127 marks a cell with
    * no tile, and the high bit is masked off for drawing but makes findPath treat the cell as
    * blocked.
    */
   static byte[][] tiles;    
   private static Image[][] tileImageCache = null;
   /**
    * One {current frame, frame count, animated tile number} triple per animation, advanced by
    * updateAnimations.
    */
   private static byte[][] animState;
   private static Image[] tileSheets;
   /**
    * Packed draw data per tile number (sheet << 24 | source x << 16 | source y << 8 | height); the
    * last entry is the fallback tile on the extra sheet, and updateAnimations overwrites the
    * entries of animated tiles.
    */
   private static int[] tileIds;
   /**
    * Per animation, the packed ids of its frames, copied from tileIds at load time so that later
    * overwrites of tileIds do not lose them.
    */
   static int[][] animFrames;   
   /**
    * Map column and row of the top-left visible tile, derived from the camera position by
    * scrollTo.
    */
   private static int viewCol, viewRow;
   /**
    * Number of columns and rows drawn and held in the buffer; initBuffer sets them from the screen
    * size, resetState sets them back to 8.
    */
   private static int viewCols = 8, viewRows = 8;
   private static int viewWidth, viewHeight;
   /**
    * Map size in pixels, used to clamp the camera.
    */
   static int pixelWidth, pixelHeight;   
   static DataInputStream mapReader = null;           
   int fallbackTile = -1;
   /**
    * Low byte of each packed id, that is the tile's height in pixels, taken once at construction;
    * a tile is drawn upward from its cell's bottom by this amount.
    */
   private static byte[] tileOffsets;
   /**
    * Screen position of the top-left visible tile, between -23 and 0 after scrollTo with a
    * non-negative camera position.
    */
   private static int offsetY, offsetX;   
   private long lastAnimTime, now;   
   static boolean shaking;
   static int shakeOffset;
   static int shakeIndex = 0;   
   /**
    * Eight per-frame shake offsets; they sum to zero, so when drawWithBackground adds them
    * cumulatively to offsetX and offsetY with no scrollTo in between, the view ends where it
    * started.
    */
   private static int[] shakeTable = {-2, 0, 2, 0, 2, 0, -2, 0};
   public static boolean hideBorders;
   /**
    * Set when a fade-out finishes; drawMap keeps painting the black bars while it is set, until a
    * fade-in clears it.
    */
   private static boolean blackedOut;
   /**
    * Height in pixels of each black bar at the top and bottom of the screen, stepped by 2 in
    * transition.
    */
   private static int borderSize = 0;   
   /**
    * Pixels the camera moves per stepTowardTarget call.
    */
   static int moveSpeed = 4;
   /**
    * Camera position that stepTowardTarget moves toward.
    */
   static int targetX, targetY;   
   /**
    * Off-screen image of bufferWidth by bufferHeight pixels, drawn into through bufferGraphics.
    */
   static Image backgroundImage;
   public static Graphics bufferGraphics = null;
   private static int bufferWidth, bufferHeight;
   /**
    * Pixel position inside the buffer that holds the top-left visible tile; it wraps in both
    * directions, so the buffer is a ring.
    */
   private static int bufferOffsetX, bufferOffsetY;
   /**
    * Last column and row scrollTo handled; -127 is never one step from the column or row of a
    * non-negative camera position, so the next scrollTo redraws the buffer in full.
    */
   private static int lastViewCol = -127, lastViewRow = -127; 

   /**
    * Sets the cell size and view size, opens the map resource, starts GameData.updateTask on a new
    * thread and then reads the map. With useBuffer false the grid and map size are read, but
    * tileSheets, tileIds, animFrames and tileOffsets keep what they held before. An IOException is
    * printed and the constructor returns with whatever had been read.
    */
   TileMap(int mapIndex, GameData engine, boolean useBuffer) {

        try {
            TileMap.tileWidth = 24;
            TileMap.tileHeight = 24;
            TileMap.tileHalf = TileMap.tileWidth >> 1;
            viewWidth = GameScreen.screenWidth;
            viewHeight = GameScreen.screenHeight;
            mapReader = new DataInputStream(engine.getClass().getResourceAsStream("/map/" + mapIndex + ".me"));
            new Thread(GameData.updateTask).start();
            loadMap(useBuffer);
            pixelWidth = mapWidth * TileMap.tileWidth;
            pixelHeight = mapHeight * TileMap.tileHeight;   
            if (useBuffer) {
               // Keeps the low byte of each packed id, the tile height, e.g. 24 for a plain cell;
               // drawing subtracts it from the cell bottom, so taller tiles rise into the row
               // above.
               tileOffsets = new byte[tileIds.length];
               for (int i = 0; i < tileOffsets.length; i++) {
                    tileOffsets[i] = (byte) tileIds[i];
               }
           }
         }          
        catch (IOException e) {
            e.printStackTrace();
            }
    }

    /**
     * Writes a cell only when column and row are inside the map and ignores anything else. The
     * byte is stored as given, so a tileId with the high bit set also blocks the cell for
     * findPath, while drawing uses only its low 7 bits.
     */
    public static void setTile(int targetCol, int targetRow, int tileId) {            
       if ((targetCol >= 0 && targetCol < mapWidth) &&
           (targetRow >= 0 && targetRow < mapHeight)) {
           tiles[targetRow][targetCol] = (byte) tileId;
       }
    }   

    /**
     * Drops the grid, actor grid, tile tables and sheets so they can be collected; drawing or
     * findPath afterwards needs a newly constructed TileMap, since both index these arrays.
     */
    public final void release() {
        System.out.println("Map.destory");
        Actor.grid = null;
        tiles = null;
        tileImageCache = null;
        animState = null;
        tileOffsets = null;   
        animFrames = null;
        tileIds = null;
        tileSheets = null;   
        System.gc();
    }

    /**
     * True when a camera x keeps the whole view inside the map: with pixelWidth 480 and viewWidth
     * 240, x from 0 to 240 passes.
     */
    public static boolean isXInRange(int x) {
        if (x < 0 || (x + viewWidth) > pixelWidth) {
             return false;
        }
        return true;
    }
      
    /**
     * Same test for a camera y against viewHeight and pixelHeight.
     */
    public static boolean isYInRange(int y) {
         if (y < 0 || (y + viewHeight) > pixelHeight) {
              return false;
         }
         return true;
    }

    /**
     * At most every 80 ms, writes each animation's current frame into the tileIds slot of its tile
     * number, then advances the frame, wrapping to 0 at the frame count; an animation with 3
     * frames shows frames 0, 1, 2, 0 on successive ticks. The first call always ticks, since
     * lastAnimTime starts at 0.
     */
    public final void updateAnimations() {
        if (animFrames != null) {
          now = System.currentTimeMillis();
          if (now - lastAnimTime >= 80) {
             int count = animFrames.length;
             for (int i = 0; i < count; i++) {
                byte next = animState[i][0];
                tileIds[animState[i][2]] = animFrames[i][next];
                if ((next = (byte) (next + 1)) >= animState[i][1]) {
                    next = 0;
                }
                animState[i][0] = next;
            }
          lastAnimTime = now;
        }
      }
    }  

    /**
     * Paints only the actors of the visible cells, row by row from the top, skipping cells outside
     * the map; a kind 0 actor found in a row is held back and painted after the row's other
     * actors, so it is drawn over them.
     */
    public static void drawObjects(Graphics g) {                    
                
       Actor flyingAgent = null;
       int endY = viewRow + viewRows;
       if (endY > mapHeight) {
           endY = mapHeight;
       }
       int endX = viewCol + viewCols;
       if (endX > mapWidth) {
           endX = mapWidth;
       }
       for (int y = viewRow; y < endY; y++) {
            if (y < 0) {
                continue;
            }
               for (int x = viewCol; x < endX;  x++) {
                if (x < 0) {
                    continue;
                }
                Actor toDraw = Actor.grid[y][x];
                if (toDraw != null) {
                    if (toDraw.kind == 0) {
                         flyingAgent = toDraw;
                     } else {
                        toDraw.paint(g);
                       }
                   }
               }
              if (flyingAgent != null) {
                  flyingAgent.paint(g);
                  flyingAgent = null;
              }
           }
      }

    /**
     * Draws the visible map straight to g, without the buffer. For each visible row it draws the
     * cells whose tile is animated or taller than a cell, then that row's actors, so later rows
     * cover earlier ones. Afterwards it ticks the animations and, while blackedOut is set and
     * hideBorders is false, paints the black bars.
     */
    public final void drawMap(Graphics g) {                            
                                
        int tileNum, screenX, screenY, count, endY;
        // Here the shake moves only the y of the tiles drawn, one table entry per frame, and stops
        // after 8 frames with shakeIndex back at 0.
        shakeOffset = 0;   
        if (shaking) {
            shakeOffset = shakeTable[shakeIndex];
            shakeIndex++;
            if (shakeIndex >= 8) {
                shakeIndex = 0;
                shaking = false;
            }
        }   
        Actor midAirUnit = null;
        endY = viewRow + viewRows;
        if (endY > mapHeight) {
            endY = mapHeight;
        }  
        int endX = viewCol + viewCols;
        if (endX > mapWidth) {
            endX = mapWidth;
        }            
        // Starts at the bottom edge of the first row, because tiles are drawn upward from there by
        // their height.
        screenY = offsetY + TileMap.tileHeight;
        for (int y = viewRow; y < endY; y++, screenY += TileMap.tileHeight) {
            if (y < 0) {
                continue;
            }
            screenX = offsetX;
            for (int x = viewCol; x < endX; x++, screenX += TileMap.tileWidth) {
                if (x < 0) {
                    continue;
                }
                tileNum = tiles[y][x] & 0x7f;
                if (animFrames != null) {
                    count = animFrames.length;
                    // A cell whose tile number is the first tile of an animation is drawn with the
                    // packed id that updateAnimations last wrote into that slot.
                    for (int i = 0; i < count; i++) {
                        if (animState[i][2] == tileNum) {
                            GameScreen.drawRotatedImage(tileSheets[tileIds[tileNum]>>>24], (tileIds[tileNum]>>16) & 0xff, (tileIds[tileNum]>>8) & 0xff, TileMap.tileWidth, tileIds[tileNum] & 0xff, -1, false, screenX, screenY - tileOffsets[tileNum] + shakeOffset, g);
                        }
                    }
                }
                // tiles taller than a cell are drawn with the actors so they can overlap them
                if (tileNum != 127 && tileOffsets[tileNum] > TileMap.tileHeight) {
                    GameScreen.drawRotatedImage(tileSheets[tileIds[tileNum]>>>24], (tileIds[tileNum]>>16) & 0xff, (tileIds[tileNum]>>8) & 0xff, TileMap.tileWidth, tileIds[tileNum] & 0xff, -1, false, screenX, screenY - tileOffsets[tileNum] + shakeOffset, g);
                }
            }
            // This row's actors are painted after its tiles and before the next row's tiles, so a
            // tall tile in a lower row covers actors standing above it.
            for (int x = viewCol; x < endX; x++) {
                if (x < 0) {
                    continue;
                }            
                Actor grounded = Actor.grid[y][x];
                if (grounded != null) {
                    if (grounded.kind == 0) {
                        midAirUnit = grounded;
                    } else {
                        grounded.paint(g);
                    }
                }
            }
            if (midAirUnit != null) {
                midAirUnit.paint(g);
                midAirUnit = null;
            }
        }
        updateAnimations();
        if (blackedOut && !hideBorders) {                
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, borderSize);
            g.fillRect(0, GameScreen.screenHeight - borderSize, GameScreen.screenWidth, borderSize);
        }
  }

    /**
     * The panel is five CJK character widths wide, right-aligned with a 3 px margin; the label's x
     * is the panel centre, 2.5 widths from its right edge, and anchor 17 is TOP | HCENTER, so the
     * text is centred in the panel.
     */
    static void drawTitle(Graphics g) {
        int panelWidth = (GameScreen.cjkCharWidth << 2) + GameScreen.cjkCharWidth;
        int panelX = GameScreen.screenWidth - 3 - panelWidth;
        UiWidget.drawPanel(g, panelX, 3, panelWidth, GameScreen.fontHeight + 4, true);
        g.setColor(0xffffff);
        g.drawString(label, GameScreen.screenWidth - 3 - (GameScreen.cjkCharWidth << 1) - (GameScreen.cjkCharWidth >> 1), 6, 17);
    }

    /**
     * Paints the actors of the visible cells that are present and whose mode is not -2, in row
     * order; after each one the clip is reset to the view, widened by the current shakeOffset.
     */
    public static void drawOverlays(Graphics g) {
        int endY = viewRow + viewRows;
        if (endY > mapHeight) {
            endY = mapHeight;
        }
        int endX = viewCol + viewCols;
        if (endX > mapWidth) {
            endX = mapWidth;
        }   
        for (int y = viewRow; y < endY; y++) {
            for (int x = viewCol; x < endX; x++) {  
                if (x < 0) {
                      continue;
                }
              if (Actor.grid[y][x] != null && Actor.grid[y][x].present &&
                  Actor.grid[y][x].mode != -2) {
                      Actor.grid[y][x].paint(g);
                      g.setClip(0, 0, viewWidth + shakeOffset, viewHeight);
                  }
              }
           }
      }

    /**
     * Animates the black bars one step per loop, each step drawing them, calling
     * GameScreen.instance.renderFrame and sleeping 20 ms. Fade-out grows borderSize by 2 without
     * redrawing the map until it passes an eighth of the screen height, then sets blackedOut; on a
     * 320 px screen it goes 0, 2, up to 42. Fade-in clears both flags and shrinks borderSize by 2,
     * redrawing the map under the bars each step; it stops below 0, ending at -2.
     */
    public final void transition(Graphics g, boolean fadeIn) {                            
        // Clip to the whole screen so the bars are not cut off by a clip left from earlier
        // drawing.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);       
        while (true) {
            if (fadeIn) {
                hideBorders = false;
                blackedOut = false;
                if (borderSize >= 0) {
                    borderSize -= 2;
                    drawMap(g);
                }
                else { 
                    return;
                }
            }
            else {  
                if (borderSize > (GameScreen.screenHeight >> 3)) {
                    blackedOut = true;
                    return;
                }
                borderSize += 2;
            }
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, borderSize);
                g.fillRect(0, GameScreen.screenHeight - borderSize, GameScreen.screenWidth, borderSize);
                GameScreen.instance.renderFrame();
                GameData.sleepMillis(20);
        }
    }

    /**
     * A* search from (startCol, startRow) to (targetCol, targetRow) over the four orthogonal
     * neighbours, each step costing 10, guided by Manhattan distance times 10. Returns a Vector of
     * byte[]{col, row} from start to target, both included, or an empty Vector if the target is
     * never reached; start equal to target gives one element. Open and closed sets are Hashtables
     * keyed by cell, and the cheapest open node is found by a full scan.
     */
    public static Vector findPath(int startCol, int startRow, int targetCol, int targetRow, boolean respectOccupied) {
        
        Hashtable openSpace = new Hashtable();
        Hashtable closedSpace = new Hashtable();
        Vector bestPath = new Vector();                           
        // Example: from (2,3) to (5,3) the start's estimate is (3 + 0) * 10 = 30.
        PathNode current = new PathNode(startCol, startRow, 0, (Math.abs(targetCol - startCol) + Math.abs(targetRow - startRow)) * 10);
        TileMap.addNode(current, openSpace);
        boolean foundTarget = false;
        // Pairs of (row step, column step): left, up, down, right.
        byte[] directions = {0, -1, -1, 0, 1, 0, 0, 1};
        // The search works on a copy, so marking occupied cells leaves the map unchanged.
        byte[][] candidates = new byte[TileMap.tiles.length][TileMap.tiles[0].length];
        for (int y = 0, len = TileMap.tiles.length; y < len; y++) {
             System.arraycopy(TileMap.tiles[y], 0, candidates[y], 0, candidates[y].length);
         }

         // Each actor listed in Actor.cacheKeys from index 2 up to the value in cacheKeys[0]
         // blocks its cell, unless its kind is 3 or 4, while its state is 0 or 65; a blocked
         // target cell is never entered, so the result is empty unless it is also the start.
         if (respectOccupied) {
             byte highestID = Actor.cacheKeys[0];
             Actor obstacle;    
             for (int i = 2; i <= highestID; i++) {
                    obstacle = Actor.findById(Actor.cacheKeys[i].byteValue());           
                    if (!(obstacle.kind == 3 || obstacle.kind == 4)) {  
                            if (obstacle.state == 0 || obstacle.state == 65) {
                                // the high bit marks the cell as blocked
                                candidates[obstacle.row][obstacle.col] |= 0x80; 
                            }
                    } 
               }
           } 
           // Each pass moves the cheapest open node to the closed set; a closed node is final, so
           // finding the target there ends the search.
           while (openSpace.size() > 0) { 
               current = TileMap.lowestCostNode(openSpace);
               openSpace.remove(new Integer((current.x << 16) + current.y));                          
               TileMap.addNode(current, closedSpace);              
               if (current.x == targetCol && current.y == targetRow) {
                  foundTarget = true;
                  break;
               }   
               for (int i = 0; i < 8; i += 2) {                                  
                   int adjY = current.y + directions[i];
                   if ((adjY < 0) || (adjY >= mapHeight)) {
                        continue;
                   }   
                   int adjX = current.x + directions[i + 1];
                   if ((adjX == current.x) && (adjY == current.y) || (adjX < 0) || (adjX >= mapWidth)) {
                        continue;
                   }   
                  byte thisTile = candidates[adjY][adjX];                             
                  // A neighbour is considered only if its byte is non-negative (high bit clear)
                  // and it is not already closed.
                  if ((thisTile >= 0) && (TileMap.getNode(adjX, adjY, closedSpace) == null)) { 

                         PathNode childNode = TileMap.getNode(adjX, adjY, openSpace);

                                  // A new neighbour gets the current cost plus the step cost and
                                  // points back to the current node; an already open neighbour is
                                  // re-parented only when this route is cheaper, with its total
                                  // recomputed.
                                  if (childNode == null) {
                                          int heuristic = (Math.abs(targetCol - adjX) + Math.abs(targetRow - adjY)) * 10;                       
                                          if ((adjX != current.x) && (adjY != current.y)) { 
                                             childNode = new PathNode(adjX, adjY, current.cost + 14, heuristic); 
                                         } else {  
                                             childNode = new PathNode(adjX, adjY, current.cost + 10, heuristic);
                                             }
                                           childNode.parent = current;
                                           TileMap.addNode(childNode, openSpace);                
                               }
                                 else {
                                         int cost;
                                         boolean isDiagonal = (childNode.x != current.x) && (childNode.y != current.y);                            
                                         if (isDiagonal) {
                                            cost = current.cost + 14; 
                                        } else {              
                                            cost = current.cost + 10;
                                       }
                                        if (childNode.cost > cost) { 
                                             childNode.cost = cost;
                                             childNode.parent = current;
                                             childNode.total = childNode.cost + childNode.heuristic;
                                         }
                                }
                          }
                     }
                }
           Vector reverse = new Vector();
           if(foundTarget) {
               // Walks parent links back from the target to the start, whose parent is null; a
               // path from (2,3) to (4,3) is collected as (4,3), (3,3), (2,3) and then reversed
               // below.
               PathNode node = TileMap.getNode(targetCol, targetRow, closedSpace); 
               while (node != null) {                        
                      reverse.addElement(new byte[]{(byte) node.x, (byte) node.y});
                      node = node.parent;
                   }
           }          
           for (int i = reverse.size() - 1; i >= 0; i--) {                       
                bestPath.addElement(reverse.elementAt(i));
           }
           reverse.removeAllElements(); 
           // Drops the copy's rows and empties the node tables; only bestPath leaves the method.
           for (int i = 0, len = candidates.length; i < len; i++) {
               candidates[i] = null;
           }
           openSpace.clear();
           closedSpace.clear();
           return bestPath; 
    }              
               
    /**
     * The key puts x in the high 16 bits and y in the low ones; loadMap limits both map sizes to
     * 256, so distinct cells never share a key.
     */
    private static void addNode(PathNode node, Hashtable gridNodes) {             
                gridNodes.put(new Integer((node.x << 16) + node.y), node);
    }

    private static PathNode getNode(int x, int y, Hashtable gridNodes) {           
                return (PathNode) gridNodes.get(new Integer((x << 16) + y));
    }

    /**
     * Linear scan for the smallest total (cost plus heuristic); on ties the node enumerated later
     * wins, so which of several equal-cost paths comes back depends on Hashtable enumeration
     * order.
     */
    private static PathNode lowestCostNode(Hashtable gridNodes) {             
                PathNode best = null;                  
                for (Enumeration e = gridNodes.elements(); e.hasMoreElements();) {     
                      PathNode node = (PathNode) e.nextElement();
                       if (best == null) {
                             best = node;
                       } else if (best.total >= node.total) {
                                best = node;
                            }
              }
       return best;
    }

    public final void run() {}

    /**
     * Reads the .me layout: a skipped byte; width - 1 and height - 1 as unsigned bytes; two
     * skipped bytes; the sheet count and tile count; per sheet its tile width, tile height and
     * image name; a signed animation count, each with a first tile and a frame count; then
     * mapHeight rows of mapWidth tile bytes. With useBuffer false every field is still read, so
     * the stream stays in step, but only the grid and map size are kept.
     */
    private void loadMap(boolean useBuffer) throws IOException {
        int setNum, tileCount, count, tilesAcross, tilesDown, width, height, imageNum;
        byte index;
        String imageName;
        mapReader.readByte();
        // Stored minus one, so 0 means 1 cell and 255 means 256.
        mapWidth = DataTable.toUnsignedInt(mapReader.readByte()) + 1;
        mapHeight = DataTable.toUnsignedInt(mapReader.readByte()) + 1;
        mapReader.readByte();
        mapReader.readByte();
        setNum = DataTable.toUnsignedInt(mapReader.readByte());
        tileCount = DataTable.toUnsignedInt(mapReader.readByte());         
        if (useBuffer) {
           // One extra slot in each array holds the fallback sheet and tile added below.
           tileSheets = new Image[setNum + 1];
           tileIds = new int[tileCount + 1];
        }
        index = 0;
        for (int i = 0; i < setNum; i++) {
             width = DataTable.toUnsignedInt(mapReader.readByte());
             height = DataTable.toUnsignedInt(mapReader.readByte());                        
             imageName = mapReader.readUTF();
             if (useBuffer) {
                tileSheets[i] = GameScreen.loadImage("/map/" + imageName);
                imageNum = tileSheets[i].getWidth();
                // Tile numbers run across all sheets in order, row by row within each sheet: a 96
                // by 48 sheet of 24 by 24 tiles gives 4 across and 2 down, 8 numbers.
                tilesDown = tileSheets[i].getHeight() / height;                                             
                tilesAcross = imageNum / width;
                for (int y = 0; y < tilesDown; y++) {
                     for (int x = 0; x < tilesAcross; x++) {
                         // sheet number, source x, source y and tile height packed into one int
                         tileIds[index] = (i << 24) | (x * width << 16) | (y * height << 8) | height;
                         index++;
                     }
                }
             }
        }
        if (useBuffer) {
            // The fallback tile is the top-left of the extra sheet, at sheet number setNum, with
            // height 0x18 = 24, one plain cell.
            imageNum = setNum << 24;
            tileIds[tileIds.length - 1] = imageNum | 0x18;                   
            tileSheets[tileSheets.length - 1] = GameScreen.loadImage("/map/41");
            fallbackTile = tileIds.length - 1;
        }                   
                
        if ((count = mapReader.readByte()) > 0) {                 
            if (useBuffer) {
               animFrames = new int[count][];
               animState = new byte[count][3];
            }
            // Each animation's frames are the consecutive tile numbers starting at its first tile,
            // captured from tileIds before any animation rewrites them.
            for (int i = 0; i < count; i++) {
                 byte firstTile = mapReader.readByte();
                 byte frameCount = mapReader.readByte(); 
                 if (useBuffer) {
                        animState[i][0] = 0;
                        animState[i][1] = frameCount;
                        animState[i][2] = firstTile;
                        animFrames[i] = new int[frameCount];
                        for (int j = 0; j < frameCount; j++) {
                              animFrames[i][j] = tileIds[firstTile + j]; 
                          }
                   }
            }
        }                              
        tiles = null;      
        tiles = new byte[mapHeight][mapWidth];
        for (int i = 0; i < mapHeight; i++) {
            mapReader.readFully(tiles[i]);
        }
        GameData.sleepMillis(200);
        mapReader.close();
        mapReader = null; 
    }

    /**
     * Moves the camera one step of moveSpeed pixels along the straight line to (targetX, targetY)
     * and returns true once it sits on the target. Example: from (0, 0) toward (30, 40), if the
     * distance comes out as 50, the steps are 30 * 4 / 50 = 2 and 40 * 4 / 50 = 3, so the camera
     * moves to (2, 3). A distance of 0 sets the camera to the target through scrollTo.
     */
    static boolean stepTowardTarget() {
        int distance;
        if ((distance = (int) DataTable.integerSqrt((TileMap.targetX - GameData.cameraX) * (TileMap.targetX - GameData.cameraX) + (TileMap.targetY - GameData.cameraY) * (TileMap.targetY - GameData.cameraY))) == 0) {
            TileMap.scrollTo(TileMap.targetX, TileMap.targetY);
            return true;
        }
        // Integer division truncates, so an axis with a small share of a long distance can step 0
        // pixels until the camera gets closer.
        int stepX = (TileMap.targetX - GameData.cameraX) * TileMap.moveSpeed / distance;
        int stepY = (TileMap.targetY - GameData.cameraY) * TileMap.moveSpeed / distance;
        int candidateX = GameData.cameraX + stepX;
        int candidateY = GameData.cameraY + stepY;
        // Each axis is clamped on the side the camera approaches from, so the last step lands
        // exactly on the target instead of passing it.
        if (GameData.cameraX > TileMap.targetX) {
            if (candidateX < TileMap.targetX) {
                candidateX = TileMap.targetX;
            }
        } else if (candidateX > TileMap.targetX) {
            candidateX = TileMap.targetX;
        }
        if (GameData.cameraY > TileMap.targetY) {
            if (candidateY < TileMap.targetY) {
                candidateY = TileMap.targetY;
            }
        } else if (candidateY > TileMap.targetY) {
            candidateY = TileMap.targetY;
        }
        TileMap.scrollTo(candidateX, candidateY);
        if (candidateX == TileMap.targetX && candidateY == TileMap.targetY) {
            return true;
        }
        return false;
    }

    /**
     * Draws a frame from the ring buffer: the background image first, then tiles taller than a
     * cell and the actors, row by row as in drawMap. The shake here shifts offsetX and offsetY
     * themselves, so the whole picture moves; the next scrollTo recomputes both.
     */
    static void drawWithBackground(Graphics g) {

        TileMap.shakeOffset = 0;
        if (TileMap.shaking) {
            TileMap.offsetX += TileMap.shakeTable[TileMap.shakeIndex];
            TileMap.offsetY += TileMap.shakeTable[TileMap.shakeIndex];
            TileMap.shakeIndex++;
            if (TileMap.shakeIndex >= 8) {
                TileMap.shakeIndex = 0;
                TileMap.shaking = false;
            }
        }

        int sx = TileMap.offsetX;
        int sy = TileMap.offsetY;
        // the buffer wraps around its offsets, so it is drawn in four parts
        g.setClip(sx, sy, TileMap.bufferWidth - TileMap.bufferOffsetX, TileMap.bufferHeight - TileMap.bufferOffsetY);
        g.drawImage(TileMap.backgroundImage, sx - TileMap.bufferOffsetX, sy - TileMap.bufferOffsetY, 20);
        // Example: with bufferWidth 288 and bufferOffsetX 48, buffer columns 48 to 287 land at sx
        // to sx + 239, and columns 0 to 47 follow at sx + 240.
        int rightX = sx + (TileMap.bufferWidth - TileMap.bufferOffsetX);
        g.setClip(rightX, sy, TileMap.bufferOffsetX, TileMap.bufferHeight - TileMap.bufferOffsetY);
        g.drawImage(TileMap.backgroundImage, rightX, sy - TileMap.bufferOffsetY, 20);
        int bottomY = sy + (TileMap.bufferHeight - TileMap.bufferOffsetY);
        g.setClip(sx, bottomY, TileMap.bufferWidth - TileMap.bufferOffsetX, TileMap.bufferOffsetY);
        g.drawImage(TileMap.backgroundImage, sx - TileMap.bufferOffsetX, bottomY, 20);
        g.setClip(rightX, bottomY, TileMap.bufferOffsetX, TileMap.bufferOffsetY);
        g.drawImage(TileMap.backgroundImage, rightX, bottomY, 20);
        // Reset the clip so tall tiles and actors are not cut to the last quadrant.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        Actor flyingAgent = null;
        // Scans two rows more than the buffer holds; a tall tile is drawn upward from its cell's
        // bottom, so one in a lower cell can reach into the rows above.
        int endY = TileMap.viewRow + TileMap.viewRows + 2;
        if (endY > TileMap.mapHeight) {
            endY = TileMap.mapHeight;
        }
        int endX = TileMap.viewCol + TileMap.viewCols;
        if (endX > TileMap.mapWidth) {
            endX = TileMap.mapWidth;
        }
        int screenY = TileMap.offsetY + TileMap.tileHeight;
        for (int y = TileMap.viewRow; y < endY; y++, screenY += TileMap.tileHeight) {
            if (y < 0) {
                continue;
            }
            int screenX = TileMap.offsetX;
            for (int x = TileMap.viewCol; x < endX; x++, screenX += TileMap.tileHeight) {
                int nextTile;
                // Only tall tiles are drawn here; the other tiles already came from the buffer
                // image.
                if (x >= 0 && (nextTile = TileMap.tiles[y][x] & 0x7f) != 127 && TileMap.tileOffsets[nextTile] > TileMap.tileHeight) {
                    GameScreen.drawRotatedImage(TileMap.tileSheets[TileMap.tileIds[nextTile] >>> 24], (TileMap.tileIds[nextTile] >> 16) & 0xff, (TileMap.tileIds[nextTile] >> 8) & 0xff, TileMap.tileWidth, TileMap.tileIds[nextTile] & 0xff, -1, false, screenX, screenY - TileMap.tileOffsets[nextTile] + TileMap.shakeOffset, g);
                }
            }
            // The actor scan starts two columns left of the first visible column, so actors whose
            // cell is just off to the left are still painted.
            for (int x = TileMap.viewCol - 2; x < endX; x++) {
                if (x < 0) {
                    continue;
                }
                Actor grounded = Actor.grid[y][x];
                if (grounded != null) {
                    if (grounded.kind == 0) {
                        flyingAgent = grounded;
                    } else {
                        grounded.paint(g);
                    }
                }
            }
            if (flyingAgent != null) {
                flyingAgent.paint(g);
                flyingAgent = null;
            }
        }
    }

    /**
     * Redraws the whole buffer from its origin: resets both ring offsets to 0 and draws each
     * visible cell whose tile is at most one cell high at its plain grid position.
     */
    private static void drawBufferedTiles() {
        int sx, sy, endX, endY;
        TileMap.bufferOffsetX = 0;
        TileMap.bufferOffsetY = 0;         
        endY = TileMap.viewRow + TileMap.viewRows;
        if (endY > TileMap.mapHeight) {
            endY = TileMap.mapHeight;
        }      
        endX = TileMap.viewCol + TileMap.viewCols;
        if (endX > TileMap.mapWidth) {
            endX = TileMap.mapWidth;
        }                  
        sy = 0;
        for (int y = TileMap.viewRow; y < endY; y++, sy += TileMap.tileHeight) {
            if (y < 0) {
                continue;
            }
            sx = 0;
            for (int x = TileMap.viewCol; x < endX; x++, sx += TileMap.tileWidth) {
                int tile;
                if (x >= 0 && (tile = TileMap.tiles[y][x] & 0x7f) != 127 && TileMap.tileOffsets[tile] <= TileMap.tileHeight) {
                    TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                    GameScreen.drawRotatedImage(TileMap.tileSheets[TileMap.tileIds[tile] >>> 24], (TileMap.tileIds[tile] >> 16) & 0xff, (TileMap.tileIds[tile] >> 8) & 0xff, TileMap.tileWidth, TileMap.tileIds[tile] & 0xff, -1, false, sx, sy, TileMap.bufferGraphics);
                }
            }
        }
    }

    /**
     * Sets the camera to (x, y) and keeps the ring buffer in step. When the top-left column or row
     * changes by exactly one, only the strip that scrolled in is drawn, into the buffer slot the
     * scrolled-out strip used; any other change redraws the whole buffer. Columns are handled
     * before rows, and each strip starts at the other axis's current ring offset so it lines up
     * with the rest. Needs initBuffer to have run, since it draws into bufferGraphics.
     */
    static void scrollTo(int x, int y) {                                 
       TileMap.viewCol = x / TileMap.tileWidth;
       if (TileMap.lastViewCol != TileMap.viewCol) {        
           if ((TileMap.lastViewCol + 1) == TileMap.viewCol) {
                // one column to the right: only the new column is drawn into the buffer
                int endY = TileMap.viewRow + TileMap.viewRows;
                if (endY > TileMap.mapHeight) {
                    endY = TileMap.mapHeight;
                }
                // The new rightmost column, clamped to the last map column at the right edge.
                int byX = TileMap.viewCol + TileMap.viewCols - 1;
                if (byX > TileMap.mapWidth - 1) {
                    byX = TileMap.mapWidth - 1;
                }
                // Rows start at bufferOffsetY and wrap at bufferHeight, which is where each
                // visible row already sits in the ring.
                int bufY = TileMap.bufferOffsetY;
                for (int row = TileMap.viewRow; row < endY; row++) {
                     int index = TileMap.tiles[row][byX] & 0x7f;
                     if (index != 127 && TileMap.tileOffsets[index] <= TileMap.tileHeight) {
                         TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                         GameScreen.drawRotatedImage(TileMap.tileSheets[TileMap.tileIds[index] >>> 24], (TileMap.tileIds[index] >> 16) & 0xff, (TileMap.tileIds[index] >> 8) & 0xff, TileMap.tileWidth, TileMap.tileIds[index] & 0xff, -1, false, TileMap.bufferOffsetX, bufY, TileMap.bufferGraphics);
                     }
                     if ((bufY += TileMap.tileWidth) >= TileMap.bufferHeight) {
                         bufY = 0;
                     }
                }
                // The filled slot now holds the rightmost column, so the ring origin advances one
                // tile; with bufferWidth 288 an offset of 264 becomes 0, and the equality test
                // holds because bufferWidth is a whole number of tiles.
                if ((TileMap.bufferOffsetX += TileMap.tileWidth) == TileMap.bufferWidth) {
                    TileMap.bufferOffsetX = 0;
                }
            } else if ((TileMap.lastViewCol - 1) == TileMap.viewCol) {
                // Moving left: step the ring origin back one tile first, wrapping from 0 to
                // bufferWidth - tileWidth, then draw the new leftmost column into that slot, which
                // held the column that left on the right.
                if (TileMap.bufferOffsetX == 0) {
                    TileMap.bufferOffsetX = TileMap.bufferWidth - TileMap.tileWidth;
                } else {
                    TileMap.bufferOffsetX -= TileMap.tileWidth;
                }
                int endY = TileMap.viewRow + TileMap.viewRows;
                if (endY > TileMap.mapHeight) {
                    endY = TileMap.mapHeight;
                }
                int byX = TileMap.viewCol;
                int bufY = TileMap.bufferOffsetY;
                for (int row = TileMap.viewRow; row < endY; row++) {
                     int index = TileMap.tiles[row][byX] & 0x7f;
                     if (index != 127 && TileMap.tileOffsets[index] <= TileMap.tileHeight) {
                         TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                         GameScreen.drawRotatedImage(TileMap.tileSheets[TileMap.tileIds[index] >>> 24], (TileMap.tileIds[index] >> 16) & 0xff, (TileMap.tileIds[index] >> 8) & 0xff, TileMap.tileWidth, TileMap.tileIds[index] & 0xff, -1, false, TileMap.bufferOffsetX, bufY, TileMap.bufferGraphics);
                     }
                     if ((bufY += TileMap.tileHeight) >= TileMap.bufferHeight) {
                         bufY = 0;
                     }
                }
            } else if (TileMap.lastViewCol != TileMap.viewCol) {
                // Any other change, such as the first call after resetState, rebuilds the whole
                // buffer and resets both ring offsets.
                drawBufferedTiles();
            }                
            TileMap.lastViewCol = TileMap.viewCol;
       }

       TileMap.viewRow = y / TileMap.tileHeight;
       if (TileMap.lastViewRow != TileMap.viewRow) { 
           if ((TileMap.lastViewRow + 1) == TileMap.viewRow) {
                // one row down: only the new row is drawn into the buffer
                int endX = TileMap.viewCol + TileMap.viewCols;
                if (endX > TileMap.mapWidth) {
                    endX = TileMap.mapWidth;
                }
                // The new bottom row, clamped to the last map row.
                int byY = TileMap.viewRow + TileMap.viewRows - 1;
                if (byY > TileMap.mapHeight - 1) {
                    byY = TileMap.mapHeight - 1;
                }
                int bufX = TileMap.bufferOffsetX;
                for (int col = TileMap.viewCol; col < endX; col++) {
                     int index = TileMap.tiles[byY][col] & 0x7f;
                     if (index != 127 && TileMap.tileOffsets[index] <= TileMap.tileHeight) {
                         TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                         GameScreen.drawRotatedImage(TileMap.tileSheets[TileMap.tileIds[index] >>> 24], (TileMap.tileIds[index] >> 16) & 0xff, (TileMap.tileIds[index] >> 8) & 0xff, TileMap.tileWidth, TileMap.tileIds[index] & 0xff, -1, false, bufX, TileMap.bufferOffsetY, TileMap.bufferGraphics);
                     }
                     if ((bufX += TileMap.tileWidth) >= TileMap.bufferWidth) {
                         bufX = 0;
                     }
                }
                // Advance the vertical ring origin one tile, wrapping to 0 at bufferHeight.
                if ((TileMap.bufferOffsetY += TileMap.tileHeight) == TileMap.bufferHeight) {
                    TileMap.bufferOffsetY = 0;
                }
            } else if ((TileMap.lastViewRow - 1) == TileMap.viewRow) {
                // Moving up: step the origin back first, wrapping from 0 to bufferHeight -
                // tileHeight, then draw the new top row into that slot.
                if (TileMap.bufferOffsetY == 0) {
                    TileMap.bufferOffsetY = TileMap.bufferHeight - TileMap.tileHeight;
                } else {
                    TileMap.bufferOffsetY -= TileMap.tileHeight;
                }
                int endX = TileMap.viewCol + TileMap.viewCols;
                if (endX > TileMap.mapWidth) {
                    endX = TileMap.mapWidth;
                }
                int byY = TileMap.viewRow;
                int bufX = TileMap.bufferOffsetX;
                for (int col = TileMap.viewCol; col < endX; col++) {
                     int index = TileMap.tiles[byY][col] & 0x7f;
                     if (index != 127 && TileMap.tileOffsets[index] <= TileMap.tileHeight) {
                         TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                         GameScreen.drawRotatedImage(TileMap.tileSheets[TileMap.tileIds[index] >>> 24], (TileMap.tileIds[index] >> 16) & 0xff, (TileMap.tileIds[index] >> 8) & 0xff, TileMap.tileWidth, TileMap.tileIds[index] & 0xff, -1, false, bufX, TileMap.bufferOffsetY, TileMap.bufferGraphics);
                     }
                     if ((bufX += TileMap.tileWidth) >= TileMap.bufferWidth) {
                         bufX = 0;
                     }
                }
            } else if (TileMap.lastViewRow != TileMap.viewRow) {
                drawBufferedTiles();
            }        
            TileMap.lastViewRow = TileMap.viewRow;
        }
        // (c << 4) + (c << 3) is c * 24, the pixel x of the top-left column; subtracting x gives
        // the draw offset, e.g. x = 100 gives column 4 and offsetX = 96 - 100 = -4.
        TileMap.offsetX = (TileMap.viewCol << 4) + (TileMap.viewCol << 3) - x;
        TileMap.offsetY = (TileMap.viewRow << 4) + (TileMap.viewRow << 3) - y;
        GameData.cameraX = x;
        GameData.cameraY = y;
    }

    /**
     * Sizes the view to the screen plus two tiles each way and three more rows, and the buffer to
     * exactly that many tiles, so its sides are whole tile multiples, as the wrap tests in
     * scrollTo need. A 240 by 320 screen gives 12 columns and 13 + 2 + 3 = 18 rows, a 288 by 432
     * buffer. The image is created on the first call only; later calls clear it to black. Ring
     * offsets go to 0, but lastViewCol and lastViewRow are left for resetState.
     */
    static void initBuffer() {                    
        TileMap.viewCols = GameScreen.screenWidth / TileMap.tileWidth + 2;
        TileMap.viewRows = GameScreen.screenHeight / TileMap.tileHeight + 2;
        TileMap.viewRows += 3;
        TileMap.bufferWidth = TileMap.viewCols * TileMap.tileWidth;
        TileMap.bufferHeight = TileMap.viewRows * TileMap.tileHeight;        
        if (TileMap.backgroundImage == null) {
            TileMap.backgroundImage = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.bufferGraphics = TileMap.backgroundImage.getGraphics();
        }         
        else {
            TileMap.bufferGraphics.setColor(0);
            TileMap.bufferGraphics.fillRect(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);            
        }        
        TileMap.bufferOffsetX = TileMap.bufferOffsetY = 0;
    }

    /**
     * Places the camera so the actor's pixel position is at the screen centre, clamped to the map,
     * scrolls there and then calls actor.centerCamera.
     */
    static void centerOn(Actor actor) {                            
       int x = actor.pixelX - (GameScreen.screenWidth >> 1);
       int y = actor.pixelY - (GameScreen.screenHeight >> 1);              
       if (x < 0) {
           x = 0;
       } else if (x > TileMap.pixelWidth - GameScreen.screenWidth) {
           x = TileMap.pixelWidth - GameScreen.screenWidth;
       }
       if (y < 0) {
           y = 0;
        } else if (y > TileMap.pixelHeight - GameScreen.screenHeight) { 
           y = TileMap.pixelHeight - GameScreen.screenHeight;          
       }
       // These second clamps cover maps smaller than the screen: with pixelWidth 192 and
       // screenWidth 240 the upper bound is -48, so x is first set to -48 and then to 0.
       if (x < 0) {
           x = 0;
       }
       if (y < 0) {
           y = 0;
       }
       TileMap.scrollTo(x, y);
       actor.centerCamera();
    }         

    /**
     * Restores view, buffer and camera values to their start values; lastViewCol and lastViewRow
     * go back to -127, so the next scrollTo redraws the whole buffer. The tile tables and images
     * are left as they are.
     */
    static void resetState() {
        TileMap.lastViewCol = -127;
        TileMap.lastViewRow = -127;
        TileMap.viewCol = 0;
        TileMap.viewRow = 0;
        TileMap.mapWidth = 0;
        TileMap.mapHeight = 0;
        TileMap.viewCols = 8;
        TileMap.viewRows = 8;
        TileMap.bufferWidth = 0;
        TileMap.bufferHeight = 0;
        TileMap.bufferOffsetX = 0;
        TileMap.bufferOffsetY = 0;
        GameData.cameraX = 0;
        GameData.cameraY = 0;
        TileMap.offsetX = 0;
        TileMap.offsetY = 0;
      }

}
