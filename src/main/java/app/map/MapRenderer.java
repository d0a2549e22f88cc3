/*
 * Renders a scrolling map of 16-pixel tiles and the race overlay on an lcdui Graphics. The map is
 * cached in a back buffer one tile larger than the view on each axis and used as a ring. paintMap
 * compares the camera's tile cell with the one from the last frame, redraws the whole buffer after
 * a jump of more than one tile or draws only the newly exposed column or row, and then blits the
 * buffer to the screen in up to four clipped pieces. setViewport, setMap and setState supply the
 * sizes, tiles and game state that paint reads, and paint uses cameraX/cameraY as updateCamera
 * last left them. On top of the map, paint draws skid marks, queued tile changes, sprites, gates,
 * a floating message and HUD or menu screens chosen by the game phase.
 */
package app.map;

import game.mm3.mobiles.nokia3510.MenuScreen;
import game.mm3.mobiles.nokia3510.TileImages;
import bto.sh.Angles;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    public static boolean enabled = true;

    private int frameCount = 0;

    /**
     * Screen position where the visible map starts; paintMap offsets every blit from it.
     */
    private int originX;
    private int originY;
    /**
     * Map pixel at the view's top-left corner, kept by updateCamera within 0 and the map size
     * minus the view size minus one.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * setViewport sets the screen sizes equal to the view sizes; the screen pair lays out panels
     * and menus, and the view pair clips the map and HUD.
     */
    private static int screenWidth;
    private static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Tiles needed to cover the view when its edge falls mid-tile; this is also the back buffer's
     * size in tiles.
     */
    public static int tilesAcross;
    public static int tilesDown;

    /**
     * Back-buffer column and row that hold the top-left visible map tile; every other buffer tile
     * follows from it, wrapping at tilesAcross and tilesDown.
     */
    private int ringCol = 0;
    private int ringRow = 0;
    /**
     * Tile cell the buffer was last built for. The starting value is far enough from any cell that
     * the first paintMap does a full redraw.
     */
    private int lastTileCol = Integer.MIN_VALUE;
    private int lastTileRow = Integer.MIN_VALUE;

    private GameState state;

    /**
     * Row-major tile indexes: cell (col, row) is at col + row * mapStride, and each value picks a
     * 16-pixel tile from the strip in tileSheet.
     */
    private byte[] mapTiles;
    private int mapStride;
    private int mapRows;

    private Image tileSheet;
    /**
     * Ring-buffered copy of the map around the camera; created once, so later viewports reuse the
     * first size.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    /**
     * Hold the player's posX/posY from the previous paint, not a camera position; paint uses the
     * change to orient skid marks.
     */
    private int lastCameraX;
    private int lastCameraY;

    /**
     * Queue of map cells whose tiles must be redrawn into the back buffer; capacity is the array
     * length, and flushDirtyTiles empties it.
     */
    public static byte[] dirtyCols = new byte[6];
    public static byte[] dirtyRows = new byte[6];
    public static byte dirtyCount = 0;

    /**
     * Floating text drawn at a tile cell while messageTimer is above 0; showMessage fills all four
     * fields.
     */
    public static byte messageCol;
    public static byte messageRow;
    public static short messageTimer;
    public static String message;

    /**
     * Minimap size in minimap pixels: one pixel per 2 tiles, so half the map's tile counts,
     * matching position >> 21 (pixel / 32).
     */
    private int mapPixelWidth;
    private int mapPixelHeight;
    private Image minimap;

    /**
     * Camera lead in pixels added ahead of the mover; updateCamera moves it by 1 per call toward
     * -20, 0 or 20.
     */
    private int velX;
    private int velY;

    public final void setViewport(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        screenWidth = w;
        screenHeight = h;
        viewWidth = w;
        viewHeight = h;

        // Example: a 96-pixel view gives (96 + 15) / 16 + 1 = 7 tiles, so the back buffer is 112
        // pixels wide.
        tilesAcross = (viewWidth + 16 - 1) / 16 + 1;
        tilesDown = (viewHeight + 16 - 1) / 16 + 1;
        if (backBuffer == null) {
            backBuffer = Image.createImage(tilesAcross * 16, tilesDown * 16);
            backGraphics = backBuffer.getGraphics();
        }

        tileSheet = TileImages.getImage(14);
    }

    public final void setState(GameState state) {
        this.state = state;
    }

    /**
     * The map pointers are shared with the board, so tile changes show once the cell is queued in
     * the dirty list or the buffer is redrawn.
     */
    public final void setMap(Board board) {
        mapTiles = board.tiles;
        mapStride = board.width;
        mapRows = board.height;
        mapPixelWidth = board.width / 2;
        mapPixelHeight = board.height / 2;
        minimap = Board.minimapImage;
    }

    /**
     * lastTileCol/Row of -2 make the next paintMap see a move of at least 2 tiles (the camera cell
     * is never negative), forcing a full redraw.
     */
    public final void resetScroll() {
        ringCol = 0;
        ringRow = 0;
        lastTileCol = -2;
        lastTileRow = -2;
    }

    /**
     * Positions are 16.16 fixed point, so >> 16 gives whole pixels; the camera centres on the
     * mover, then leads in its direction of travel.
     */
    public final void updateCamera(Mover mover) {
        int targetX = mover.posX >> 16;
        int targetY = mover.posY >> 16;

        int prevX = cameraX;
        int prevY = cameraY;
        cameraX = targetX - (viewWidth >> 1);
        cameraY = targetY - (viewHeight >> 1);

        // Only speeds beyond ±2000000 set a lead target; example: velX 3000000 targets 20, and the
        // lead climbs 1 per call, reaching it after 20 calls.
        int dVelX = 0;
        if (mover.velX < -2000000) {
            dVelX = -20;
        } else if (mover.velX > 2000000) {
            dVelX = 20;
        }

        if (dVelX > velX) {
            velX++;
        } else if (dVelX < velX) {
            velX--;
        }

        cameraX += velX;

        int dVelY = 0;
        if (mover.velY < -2000000) {
            dVelY = -20;
        } else if (mover.velY > 2000000) {
            dVelY = 20;
        }

        if (dVelY > velY) {
            velY++;
        } else if (dVelY < velY) {
            velY--;
        }

        cameraY += velY;

        // The largest camera position that keeps the view on the map; map width in pixels is
        // mapStride * 16.
        int maxCamX = (mapStride << 4) - viewWidth - 1;
        if (cameraX > maxCamX) {
            cameraX = maxCamX;
        } else if (cameraX < 0) {
            cameraX = 0;
        }

        int maxCamY = (mapRows << 4) - viewHeight - 1;
        if (cameraY > maxCamY) {
            cameraY = maxCamY;
        } else if (cameraY < 0) {
            cameraY = 0;
        }

        // A jump of more than 8 pixels on either axis is halved by averaging with the previous
        // position. Example: 100 to 120 becomes 110. Both values are already clamped, so the
        // average stays on the map.
        if (Math.abs(cameraX - prevX) > 8 || Math.abs(cameraY - prevY) > 8) {
            cameraX = (prevX + cameraX) >> 1;
            cameraY = (prevY + cameraY) >> 1;
        }
    }

    /**
     * Draws the w×h region at (offX, offY) inside img at screen (x, y), only if it overlaps the
     * view; the clip is left set afterwards.
     */
    private final void drawTileClipped(Graphics g, Image img, int x, int y, int w,
                                       int h, int offX, int offY) {

        if (x > -w && x < viewWidth && y > -h && y < viewHeight) {
            g.setClip(x, y, w, h);
            // 0x14 is Graphics.TOP | Graphics.LEFT, anchoring the image at its top-left corner.
            g.drawImage(img, x - offX, y - offY, 0x14);
        }
    }

    /**
     * Draws an image region at map pixel (x, y) straight into the ring back buffer, so it persists
     * until that tile is redrawn. A map point offset by d from the top-left visible tile lands at
     * buffer x ringCol*16 + d, wrapping past the right edge to d - clipVisibleW, and the same
     * holds vertically; each of the up to four pieces is clipped to its part of the ring.
     */
    private final void drawWrappedTile(Image img, int x, int y, int w, int h,
                                       int selXOffset, int selYOffset) {

        // Pixels from the ring column to the buffer's right edge (and from the ring row to the
        // bottom edge).
        int clipVisibleW = tilesAcross - ringCol << 4;
        int clipVisibleH = tilesDown - ringRow << 4;

        int borderFrontW = ringCol << 4;
        int borderBackW = 0;
        int borderFrontH = ringRow << 4;
        int borderBackH = 0;

        int dbStart = cameraX & 0xF;
        int rbStart = cameraY & 0xF;

        int borderDeltaW = clipVisibleW - dbStart;
        int borderDeltaH = clipVisibleH - rbStart;

        // True when the view reaches past the buffer's right (or bottom) edge, so a wrapped piece
        // can be visible.
        boolean hasWrapDB = borderDeltaW < viewWidth;
        boolean hasWrapRB = borderDeltaH < viewHeight;

        int camTileX = (cameraX >> 4) << 4;
        int camTileY = (cameraY >> 4) << 4;
        int refBackX = ringCol << 4;
        int refBackY = ringRow << 4;

        int biggestDx = tilesAcross << 4;
        int biggestDy = tilesDown << 4;

        // Example: 7 tiles across and ringCol 5 give clipVisibleW 32; a point 40 pixels right of
        // camTileX maps to 80 + 40 = 120, past the 112-pixel buffer, so only the wrapped draw at
        // 40 - 32 = 8 shows it.
        int clipedX = refBackX + x - camTileX;
        int clipedY = refBackY + y - camTileY;

        if (clipedX > -w && clipedX < biggestDx && clipedY > -h && clipedY < biggestDy) {
            backGraphics.setClip(refBackX + x - camTileX, refBackY + y - camTileY, w, h);
            backGraphics.clipRect(refBackX, refBackY, clipVisibleW, clipVisibleH);
            backGraphics.drawImage(img, refBackX + x - camTileX - selXOffset, refBackY + y - camTileY - selYOffset, 0x14);
        }

        if (hasWrapDB) {
            clipedX = x - camTileX - clipVisibleW;
            clipedY = refBackY + y - camTileY;
            if (clipedX > -w && clipedX < biggestDx && clipedY > -h && clipedY < biggestDy) {
                backGraphics.setClip(x - camTileX - clipVisibleW, refBackY + y - camTileY, w, h);
                backGraphics.clipRect(borderBackW, refBackY, borderFrontW, clipVisibleH);
                backGraphics.drawImage(img, x - camTileX - clipVisibleW - selXOffset, refBackY + y - camTileY - selYOffset, 0x14);
            }

            // The corner piece is needed only when the point wraps on both axes; its clip is the
            // buffer's top-left block before the ring column and row.
            if (hasWrapRB) {
                clipedX = x - camTileX - clipVisibleW;
                clipedY = y - camTileY - clipVisibleH;
                if (clipedX > -w && clipedX < biggestDx && clipedY > -h && clipedY < biggestDy) {
                    backGraphics.setClip(x - camTileX - clipVisibleW, y - camTileY - clipVisibleH, w, h);
                    backGraphics.clipRect(borderBackW, borderBackH, borderFrontW, borderFrontH);
                    backGraphics.drawImage(img, x - camTileX - clipVisibleW - selXOffset, y - camTileY - clipVisibleH - selYOffset, 0x14);
                }
            }
        }

        if (hasWrapRB) {
            clipedX = refBackX + x - camTileX;
            clipedY = y - camTileY - clipVisibleH;
            if (clipedX > -w && clipedX < biggestDx && clipedY > -h && clipedY < biggestDy) {
                backGraphics.setClip(refBackX + x - camTileX, y - camTileY - clipVisibleH, w, h);
                backGraphics.clipRect(borderFrontW, borderBackH, clipVisibleW, borderFrontH);
                backGraphics.drawImage(img, refBackX + x - camTileX - selXOffset, y - camTileY - clipVisibleH - selYOffset, 0x14);
            }
        }
    }

    /**
     * value is in hundredths of a second; example: -1250 gives "-12.5s". Zero gets the "-" sign
     * because only values above 0 get "+".
     */
    public static final void showMessage(int col, int row, int value) {
        messageTimer = 1000;
        messageCol = (byte) col;
        messageRow = (byte) row;
        message = value > 0 ? "+" : "-";
        int absValue = Math.abs(value);
        message = message + Integer.toString(absValue / 100) + "." + Integer.toString(absValue / 10 % 10) + "s";
    }

    /**
     * Copies each queued cell's current tile into the back buffer, so a changed map cell shows
     * without a full redraw.
     */
    private final void flushDirtyTiles() {
        for (int index = 0; index < dirtyCount; index++) {
            int cellIndex = dirtyCols[index] + dirtyRows[index] * mapStride;
            byte tileIdx = mapTiles[cellIndex];
            int borderX = dirtyCols[index] << 4;
            int borderY = dirtyRows[index] << 4;

            drawWrappedTile(tileSheet, borderX, borderY, 16, 16, tileIdx * 16, 0);
        }
        dirtyCount = 0;
    }

    /**
     * Drawing order sets what is on top: map, buffer-only marks, gate markers and sprites, then
     * gates, message and the phase's HUD or menu last.
     */
    public final void paint(Graphics g) {
        frameCount++;
        paintMap(g);

        // Skid marks go into the back buffer after paintMap has already blitted it, so a mark
        // shows from the next frame and stays until its tile is redrawn.
        if (Math.abs(state.player.speed) > 2000000) {
            // Subtracting 0x90000 (9.0 in 16.16) moves the mark 9 pixels up and left of the
            // player's position; the y then shifts 7 pixels back down.
            int ox = (state.player.posX - 0x90000 >> 16);
            int oy = (state.player.posY - 0x90000 >> 16) + 9 - 2;
            // The step since the last paint, with y negated so that up is positive, picks one of 8
            // frames in the image strip.
            int sx = Angles.direction((state.player.posX - lastCameraX >> 16), (lastCameraY - state.player.posY >> 16)) % 8;

            Image img = TileImages.getImage(0x21);
            drawWrappedTile(img, ox, oy, 16, 16, sx * 16, 0);
        }

        lastCameraX = state.player.posX;
        lastCameraY = state.player.posY;

        // Queued tiles are redrawn after the skid mark, so a changed cell replaces any mark on it.
        if (dirtyCount > 0) {
            flushDirtyTiles();
        }

        if (state.marker.visible) {
            drawSprite(g, state.marker);
        }

        int x, y;
        for (int i = 0; i < SaveData.entryCount; i++) {
            Mover cust = SaveData.entries[i];
            x = (cust.posX >> 16) - cameraX;
            y = (cust.posY >> 16) - cameraY;

            // Entries more than 18 pixels outside the view are skipped; sprites are drawn 9 pixels
            // up and left of their position.
            if (x + 9 * 2 < 0 || x - 9 * 2 >= viewWidth || y + 9 * 2 < 0 || y - 9 * 2 >= viewHeight) {
                continue;
            }

            drawSprite(g, cust);
        }

        for (int i = 0; i < state.traffic.length; i++) {
            if (state.traffic[i].active) {
                drawSprite(g, state.traffic[i]);
            }
        }

        // The player is drawn after all other movers so it stays on top of them.
        drawSprite(g, state.player);

        for (int i = 0; i < 4; i++) {
            drawCellGates(g, SaveData.visibleCells[i]);
        }

        g.setColor(0xFFFF00);
        g.setClip(0, 0, viewWidth, viewHeight);
        if (messageTimer > 0) {
            g.drawString(message, (messageCol << 4) - cameraX, (messageRow << 4) - cameraY,
                    0x14);
        }

        // phase picks the overlay: 0 countdown, 1 racing, 2 win results, 3 lose results, 4 pause
        // menu.
        switch (state.phase) {
            case 0: {
                drawHud(g, state.player);

                // Counts down 4 seconds from startTime; example: 2500 ms left shows "2". Division
                // truncates toward zero, so anything under one second either side of zero shows
                // texts[24].
                long milisRemaining = state.startTime + 4000L - System.currentTimeMillis();
                long secsRemaining = milisRemaining / 1000L;
                int bottomY = screenHeight / 3;
                int centerX = screenWidth / 2;

                String rTime = secsRemaining != 0L ? ("" + secsRemaining) : MenuData.texts[24];

                MenuScreen.drawOutlinedText(g, centerX, bottomY, rTime, 0xF7F8A6, SaveData.boldMediumFont, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
            case 1: {
                drawHud(g, state.player);
                // The hint is hidden while hintTicks is 0 or less, or while its bit of value 8
                // is set. In mode 1 it also needs an odd progress.
                if (SaveData.hintTicks <= 0 || ((SaveData.hintTicks >> 2) & 0x2) != 0) {
                    break;
                }
                if (state.mode == 1 && (state.player.progress & 0x1) == 0) {
                    break;
                }
                drawHint(g);
            }
            break;
            case 2: {
                drawHud(g, state.player);
                if (state.resultDelay <= 0) {
                    int boxWidth = screenWidth;
                    MenuScreen.drawTiledPanel(g, screenWidth / 2, screenHeight / 2, screenWidth, screenHeight);
                    MenuScreen.drawOutlinedText(g, screenWidth / 2, 1, MenuData.texts[MenuData.winTitles[state.mode]],
                        0xF7EF6C, SaveData.boldMediumFont, Graphics.HCENTER);

                    MenuScreen.drawLabel(g, screenWidth, screenHeight, MenuData.texts[22], SaveData.boldSmallFont, Graphics.BOTTOM | Graphics.RIGHT);

                    // The result list starts 2 pixels plus one bold line below the title drawn at
                    // y 1.
                    int listTopY = 0 + 2 + SaveData.boldMediumFont.getHeight();

                    drawEndMenu(g, listTopY, boxWidth);
                }
            }
            break;
            case 3: {
                drawHud(g, state.player);
                if (state.resultDelay <= 0) {
                    int boxWidth = screenWidth;
                    MenuScreen.drawTiledPanel(g, screenWidth / 2, screenHeight / 2, screenWidth, screenHeight);
                    MenuScreen.drawOutlinedText(g, screenWidth / 2, 1, MenuData.texts[MenuData.loseTitles[state.mode]],
                        0xFF0000, SaveData.boldMediumFont, Graphics.HCENTER);
                    int listTopY = 0 + (2 + SaveData.boldMediumFont.getHeight());

                    MenuScreen.drawLabel(g, screenWidth, screenHeight, MenuData.texts[22], SaveData.boldSmallFont, Graphics.BOTTOM | Graphics.RIGHT);
                    // The left-hand label appears only when the race is not complete.
                    if (!state.isComplete()) {
                        MenuScreen.drawLabel(g, screenWidth, screenHeight, MenuData.texts[23], SaveData.boldSmallFont, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    drawEndMenu(g, listTopY, boxWidth);
                }
            }
            break;
            case 4: {
                drawHud(g, state.player);
                // The box holds a title line and three item lines with padding: 8 + title height +
                // 3 × (2 + small line height).
                int boxHeight = 8 + SaveData.boldMediumFont.getHeight() + (2 + SaveData.plainSmallFont.getHeight()) * 3;
                int boxWidth = screenWidth - 6;
                int boxTopY = (screenHeight - boxHeight) / 2;
                int entryHeight = 3;
                int curTextY = boxTopY + entryHeight;

                MenuScreen.drawTiledPanel(g, screenWidth / 2, screenHeight / 2, boxWidth, boxHeight);
                MenuScreen.drawOutlinedText(g, screenWidth / 2, curTextY,
                    MenuData.texts[25], 0xF7F8A6, SaveData.boldMediumFont, Graphics.HCENTER);
                curTextY += entryHeight + SaveData.boldMediumFont.getHeight();

                for (int i = 0; i < 3; i++) {
                    // The item at menuIndex is drawn in orange; the others use the normal text
                    // colour.
                    int textColor = SaveData.menuIndex == i ? 0xF69300 : 0xF7F8A6;
                    MenuScreen.drawText(g, screenWidth / 2, curTextY, MenuData.texts[MenuData.pauseItems[i]],
                        textColor, SaveData.boldSmallFont, Graphics.HCENTER);
                    curTextY += 1 + SaveData.plainSmallFont.getHeight();
                }

                MenuScreen.drawLabel(g, screenWidth, screenHeight, MenuData.texts[17], SaveData.boldSmallFont, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
        }
    }

    /**
     * Draws a three-column table of position, name and progress for the ranking; with boxWidth
     * equal to screenWidth the side margin spaceX is 0.
     */
    private final void drawEndMenu(Graphics g, int startY, int boxWidth) {
        int spaceX = (screenWidth - boxWidth) / 2;
        int textColor = 0xF7F8A6;
        int textY = startY;

        MenuScreen.drawText(g, spaceX + 2, textY, MenuData.texts[32], textColor, SaveData.boldSmallFont, Graphics.TOP | Graphics.LEFT);
        MenuScreen.drawText(g, screenWidth / 2, textY, MenuData.texts[33], textColor, SaveData.boldSmallFont, Graphics.TOP | Graphics.HCENTER);
        MenuScreen.drawText(g, screenWidth - spaceX - 2, textY, MenuData.texts[34], textColor, SaveData.boldSmallFont, Graphics.TOP | Graphics.RIGHT);

        int listTopY = textY + (4 + SaveData.boldSmallFont.getHeight());

        // The ranking holds the entries plus the player, hence entryCount + 1 rows.
        for (int i = 0; i < SaveData.entryCount + 1; i++) {
            Mover cust = state.ranking[i];
            String playerName;
            if (cust == state.player) {
                // An empty player name falls back to texts[33], the same text as the middle column
                // heading.
                if (SaveData.playerName.getText().equals("")) {
                    playerName = MenuData.texts[33];
                } else {
                    playerName = SaveData.playerName.getText();
                }
            } else {
                playerName = SaveData.driverNames[cust.carIndex >> 1];
            }

            MenuScreen.drawText(g, spaceX + 2 + 5, listTopY, "" + (i + 1), 0xFFFFFF, SaveData.boldSmallFont, Graphics.TOP | Graphics.LEFT);

            // The player's own name is left out while tickCount has its bit of value 4 set.
            if (cust != state.player || (SaveData.tickCount & 0x4) == 0) {
                MenuScreen.drawText(g, screenWidth / 2, listTopY, playerName, 0xFFFFFF, SaveData.boldSmallFont, Graphics.TOP | Graphics.HCENTER);
            }

            MenuScreen.drawText(g, screenWidth - spaceX - 2 - 5, listTopY, "" + cust.progress, 0xFFFFFF, SaveData.boldSmallFont, Graphics.TOP | Graphics.RIGHT);
            listTopY += SaveData.boldSmallFont.getHeight();
        }
    }

    /**
     * In gateMode 1 only the player's next gate is drawn. Otherwise it draws cellGateCount[cell]
     * consecutive gates from cellFirstGate[cell], skipping any whose flag bit 0 is clear.
     */
    private final void drawCellGates(Graphics g, int cell) {
        if (Level.gateMode == 1 && state.player.nextCheckpoint < Level.gateCount) {
            int index = state.player.nextCheckpoint;
            drawGate(g, Level.gateOrder[index]);
        } else if (Level.gateMode != 1) {
            int nextPos;
            for (int i = 0; i < SaveData.cellGateCount[cell]; i++) {
                nextPos = SaveData.cellFirstGate[cell] + i;

                if ((Level.gateFlags[nextPos] & 1) == 0) {
                    continue;
                }

                drawGate(g, nextPos);
            }
        }
    }

    /**
     * Gates are drawn 10 pixels left of their map position, the same shift paintMap and drawSprite
     * use, so they line up with the map. Before completion a three-line-thick green line is drawn;
     * after it, a different marker image is drawn.
     */
    private final void drawGate(Graphics g, int idx) {
        int x1, y1, x2, y2;
        if (!state.isComplete()) {
            x1 = Level.gateX1[idx] - cameraX;
            y1 = Level.gateY1[idx] - cameraY;
            x2 = Level.gateX2[idx] - cameraX;
            y2 = Level.gateY2[idx] - cameraY;

            g.setColor(0x00FF00);
            g.setClip(0, 0, viewWidth, viewHeight);

            int lineWidth = 10;
            g.drawLine(x1 - lineWidth, y1, x2 - lineWidth, y2);
            g.drawLine(x1 - 1 - lineWidth, y1, x2 - 1 - lineWidth, y2);
            g.drawLine(x1 - lineWidth, y1 - 1, x2 - lineWidth, y2 - 1);
        }

        // Markers are anchored at the gate's midpoint; complete shows a 31×19 image around it,
        // otherwise a 15×26 image sits above it.
        x1 = (Level.gateX1[idx] + Level.gateX2[idx]) / 2 - cameraX;
        y1 = (Level.gateY1[idx] + Level.gateY2[idx]) / 2 - cameraY;

        if (state.isComplete()) {
            x1 -= 15;
            y1 -= 10;

            int imgIndex = state.mode == 0 ? 0x15 : 0x16;
            int imgW = 31;
            int imgH = 19;

            drawTileClipped(g, TileImages.getImage(imgIndex), x1 - 10, y1, imgW, imgH, 0, 0);
        } else {
            x1 -= 7;
            y1 -= 29;

            // Bits 1 and 2 of tickCount give a vertical offset of 0, 1, 2, 1 as they count up.
            int tickNum = (SaveData.tickCount >> 1) % 4;
            if (tickNum == 3) {
                tickNum = 1;
            }

            int imgW = 15;
            int imgH = 26;

            drawTileClipped(g, TileImages.getImage(0x14), x1 - 10, y1 + tickNum, imgW, imgH, 0, 0);
        }
    }

    private final void drawSprite(Graphics g, Mover mover) {
        // 0x90000 is 9.0 in 16.16 fixed point, so the sprite's top-left is 9 pixels up and left of
        // the mover's position, then 10 more to the left like the map.
        TileImages.drawTile(g, (mover.posX - 0x90000 >> 16) - cameraX - 10, (mover.posY - 0x90000 >> 16) - cameraY,
            mover.sprite, mover.frame);
    }

    /**
     * Updates the ring buffer for the camera's tile cell, then copies the visible part to the
     * screen with the 10-pixel left shift used throughout.
     */
    private final void paintMap(Graphics g) {
        int nextSelCol = cameraX >> 4;
        int nextSelRow = cameraY >> 4;

        int rangeMin = cameraX & 0xF;
        int rangeMax = cameraY & 0xF;
        int nextDx = nextSelCol - lastTileCol;
        int nextDy = nextSelRow - lastTileRow;

        // A move of more than one tile on either axis cannot be patched by one column or row, so
        // every buffer tile is redrawn from the camera cell and the ring origin resets to 0.
        if (nextDx > 1 || nextDx < -1 || nextDy > 1 || nextDy < -1) {
            int nextIndex = nextSelCol + nextSelRow * mapStride;
            // Advances from the end of one buffer row to the start of the next map row.
            int nextRow = mapStride - tilesAcross;

            for (int row = 0; row < tilesDown; row++) {
                for (int col = 0; col < tilesAcross; col++) {
                    drawTile(backGraphics, nextIndex, col << 4, row << 4);
                    nextIndex++;
                }
                nextIndex += nextRow;
            }

            ringCol = 0;
            ringRow = 0;
        } else {
            // The column scroll uses lastTileRow because the row ring has not moved yet; the row
            // scroll then uses the new column, so each fills cells that match the ring state of
            // that moment.
            if (nextDx == 1) {
                scrollRight(backGraphics, nextSelCol, lastTileRow);
            } else if (nextDx == -1) {
                scrollLeft(backGraphics, nextSelCol, lastTileRow);
            }

            if (nextDy == 1) {
                scrollDown(backGraphics, nextSelCol, nextSelRow);
            } else if (nextDy == -1) {
                scrollUp(backGraphics, nextSelCol, nextSelRow);
            }
        }

        lastTileCol = nextSelCol;
        lastTileRow = nextSelRow;

        // Subtracting the sub-tile part of the camera puts the partial top-left tile just outside
        // the view.
        int drawX = originX - rangeMin;
        int drawY = originY - rangeMax;

        int clipVisibleW = tilesAcross - ringCol << 4;
        int clipVisibleH = tilesDown - ringRow << 4;
        int clipPhysicW = ringCol << 4;
        int clipPhysicH = ringRow << 4;

        // bufLeftW is how much of the view the buffer covers from the ring column to its right
        // edge; the rest comes from the buffer's start.
        int bufLeftW = clipVisibleW - rangeMin;
        int bufLeftH = clipVisibleH - rangeMax;
        boolean hasDeltaW = bufLeftW < viewWidth;
        boolean hasDeltaH = bufLeftH < viewHeight;


        int printDeltaW = Math.min(bufLeftW, viewWidth);
        int printDeltaH = Math.min(bufLeftH, viewHeight);

        // The main piece shows buffer columns from ringCol onward. Example: view 96, 7 tiles,
        // ringCol 5, cameraX & 15 = 4 gives bufLeftW 28: 28 pixels from here, the other 68 from
        // the buffer's start.
        g.setClip(originX - 10, originY, printDeltaW, printDeltaH);
        g.drawImage(backBuffer, drawX - clipPhysicW - 10, drawY - clipPhysicH, 0x14);

        // The right-hand piece starts where the main piece ends, drawing the buffer again shifted
        // by clipVisibleW so its column 0 follows its last column.
        if (hasDeltaW) {
            int dFromRightW = viewWidth - bufLeftW;
            int dFromRightH = viewHeight - bufLeftH;

            g.setClip(originX + bufLeftW - 10, originY, dFromRightW, Math.min(bufLeftH, viewHeight));
            g.drawImage(backBuffer, drawX + clipVisibleW - 10, drawY - clipPhysicH, 0x14);

            if (hasDeltaH) {
                g.setClip(originX + bufLeftW - 10, originY + bufLeftH, dFromRightW, dFromRightH);
                g.drawImage(backBuffer, drawX + clipVisibleW - 10, drawY + clipVisibleH,
                        0x14);
            }
        }

        // The bottom piece does the same vertically for the rows before ringRow.
        if (hasDeltaH) {
            int overPrintDelatH = viewHeight - bufLeftH;
            g.setClip(originX - 10, originY + bufLeftH, printDeltaW, overPrintDelatH);
            g.drawImage(backBuffer, drawX - clipPhysicW - 10, drawY + clipVisibleH, 0x14);
        }
    }

    /**
     * The ring origin moves back one column first, and the new leftmost map column is drawn into
     * that buffer column.
     */
    private final void scrollLeft(Graphics g, int nextSelCol, int nextSelRow) {
        ringCol--;

        if (ringCol == -1) {
            ringCol = tilesAcross - 1;
        }

        int index = nextSelCol + nextSelRow * mapStride;
        int dx = ringCol << 4;

        // Rows start at ringRow, which holds the top visible map row, and wrap to row 0 so each
        // map row lands in its ring position.
        for (int row = ringRow; row < tilesDown; row++) {
            drawTile(g, index, dx, row << 4);
            index += mapStride;
        }

        for (int row = 0; row < ringRow; row++) {
            drawTile(g, index, dx, row << 4);
            index += mapStride;
        }
    }

    /**
     * The buffer column at ringCol still holds the left column that just scrolled out, so it
     * receives the new rightmost map column before ringCol advances past it.
     */
    private final void scrollRight(Graphics g, int nextSelCol, int nextSelRow) {
        int index = nextSelCol + tilesAcross - 1 + (nextSelRow) * mapStride;
        int dx = ringCol << 4;

        for (int row = ringRow; row < tilesDown; row++) {
            drawTile(g, index, dx, row << 4);
            index += mapStride;
        }

        for (int row = 0; row < ringRow; row++) {
            drawTile(g, index, dx, row << 4);
            index += mapStride;
        }

        ringCol++;

        if (ringCol == tilesAcross) {
            ringCol = 0;
        }

    }

    /**
     * Mirrors scrollLeft vertically: the ring row moves up, and the new top map row is drawn
     * across it starting at ringCol and wrapping.
     */
    private final void scrollUp(Graphics g, int nextSelCol, int nextSelRow) {
        ringRow--;

        if (ringRow == -1) {
            ringRow = tilesDown - 1;
        }

        int index = nextSelCol + nextSelRow * mapStride;
        int dy = ringRow << 4;

        for (int numCol = ringCol; numCol < tilesAcross; numCol++) {
            drawTile(g, index, numCol << 4, dy);
            index++;
        }

        for (int numCol = 0; numCol < ringCol; numCol++) {
            drawTile(g, index, numCol << 4, dy);
            index++;
        }
    }

    /**
     * Mirrors scrollRight vertically: the old top buffer row gets the new bottom map row
     * (nextSelRow + tilesDown - 1) before ringRow advances.
     */
    private final void scrollDown(Graphics g, int nextSelCol, int nextSelRow) {
        int index = nextSelCol + (nextSelRow + tilesDown - 1) * mapStride;
        int dy = ringRow << 4;

        for (int numCol = ringCol; numCol < tilesAcross; numCol++) {
            drawTile(g, index, numCol << 4, dy);
            index++;
        }

        for (int col = 0; col < ringCol; col++) {
            drawTile(g, index, col << 4, dy);
            index++;
        }

        ringRow++;

        if (ringRow == tilesDown) {
            ringRow = 0;
        }
    }

    private final void drawTile(Graphics g, int cellIndex, int x, int y) {
        // Cells outside the tile array, such as rows below the map during a full redraw, are
        // skipped and leave the old buffer contents.
        if (cellIndex < 0 || cellIndex >= mapTiles.length) {
            return;
        }

        int imgIndex = mapTiles[cellIndex];
        g.setClip(x, y, 16, 16);
        // Tile i sits at x = i * 16 in the sheet; shifting the sheet left and clipping to the cell
        // shows just that tile.
        g.drawImage(tileSheet, x - (imgIndex << 4), y, 0x14);
    }

    /**
     * Draws the 20-pixel HUD strip on the right edge of the view: timer, gate count, direction
     * arrow and minimap.
     */
    private final void drawHud(Graphics g, Actor mover) {
        int x, y;

        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x000000);
        g.fillRect(viewWidth - 20, 0, 20, viewHeight);

        // The timer is drawn unless mode is 2, at most 10 seconds remain, and bit value 8 of
        // tickCount is set. timeLeft is in milliseconds, so 75000 shows 1 and 15.
        if (state.mode != 2 || state.timeLeft > 10000 || (SaveData.tickCount >> 3 & 0x1) == 0) {
            // The separator comes from image 0x13 at source x 49, 3×7 pixels, between minutes at
            // viewWidth - 18 and seconds at viewWidth - 10.
            drawTileClipped(g, TileImages.getImage(0x13), viewWidth - 13, 2, 3, 7, 7 * 7, 0);
            TileImages.drawNumber(g, state.timeLeft / 60000, viewWidth - 18, 2, 0x13, 5, 1, false);
            TileImages.drawNumber(g, Math.max(0, (state.timeLeft / 1000) % 60), viewWidth - 10, 2, 0x13, 5, 2,
                    true);
        }

        int passed = mover.progress;
        int total = Level.gateCount;

        // Mode 1 counts pairs of gates, so the total is halved and so is the player's progress
        // while racing. Example: 12 gates show a total of 6.
        if (state.mode == 1) {
            if (state.phase == 1) {
                passed /= 2;
            }

            total /= 2;
        }

        // A two-digit total moves the counter 2 pixels left and the total 4 pixels right, leaving
        // room for the extra digit.
        x = total < 10 ? viewWidth - 16 : viewWidth - 16 - 2;
        y = 15;
        TileImages.drawNumber(g, passed, x, y, 0x13, 5, 1, false);
        drawTileClipped(g, TileImages.getImage(0x13), x + 4, y, 4, 7, 4 * 13, 0);
        TileImages.drawNumber(g, total, total < 10 ? x + 8 : x + 4 + 8, y, 0x13, 5, 1, false);

        if (state.player.progress < Level.gateCount && state.mode != 2) {
            // The arrow aims from the mover at currentGate's midpoint when arrowMode is 0,
            // otherwise at the gate's first endpoint.
            int model = Level.currentGate;
            if (Level.arrowMode == 0) {
                x = (Level.gateX1[model] + Level.gateX2[model] >> 1) - (mover.posX >> 16);
                y = (Level.gateY1[model] + Level.gateY2[model] >> 1) - (mover.posY >> 16);
            } else {
                x = Level.gateX1[model] - (mover.posX >> 16);
                y = Level.gateY1[model] - (mover.posY >> 16);
            }

            // Halves the direction with rounding and reverses its order. Example: direction 3
            // gives (3 + 1) >> 1 = 2, then (8 - 2) % 8 = 6.
            int angi = (8 - (Angles.direction(x, y) + 1 >> 1)) % 8;

            x = viewWidth - 10;
            y = (viewHeight - 10) / 2;

            TileImages.drawArrow(g, x, y, angi);
        }

        drawMinimapFrame(g, mover);
    }

    /**
     * Shows a 20×20 window of the minimap in the bottom-right corner, scrolled to keep the mover
     * in the middle except near the map edges.
     */
    private final void drawMinimapFrame(Graphics g, Actor mover) {
        int minimapW = 20, minimapH = 20;
        int x = viewWidth - minimapW, y = viewHeight - minimapH;
        int rangeW = minimapW / 2, rangeH = minimapH / 2;

        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, minimapW, minimapH);
        g.setClip(x, y, minimapW, minimapH);

        // >> 21 turns a 16.16 position into pixels / 32, which is one minimap pixel per 2 tiles.
        int moverX = mover.posX >> 21;
        int moverY = mover.posY >> 21;
        int offX, offY;

        // The window scrolls only while the mover is more than 10 pixels from the minimap's edges.
        // Example: width 60 and moverX 55 (above 50) give offX 40, the window's rightmost
        // position.
        if (moverX < rangeW) {
            offX = 0;
        } else if (moverX > mapPixelWidth - rangeW) {
            offX = mapPixelWidth - minimapW;
        } else {
            offX = moverX - rangeW;
        }

        if (moverY < rangeH) {
            offY = 0;
        } else if (moverY > mapPixelHeight - rangeH) {
            offY = mapPixelHeight - minimapH;
        } else {
            offY = moverY - rangeH;
        }

        g.drawImage(minimap, x - offX, y - offY, 0x14);
        g.setColor(0x00FF00);
        int model, i;

        // Flagged gates are dotted unless gateMode is 1, which shows only the player's next gate;
        // the current gate's dot may be drawn larger.
        if (Level.gateMode != 1) {
            for (i = 0; i < Level.gateCount; i++) {
                model = Level.gateOrder[i];
                if ((Level.gateFlags[model] & 1) == 0) {
                    continue;
                }

                drawMinimapDot(g, model, x, y, offX, offY, model == Level.currentGate);
            }
        } else if (state.player.nextCheckpoint < Level.gateCount) {
            i = state.player.nextCheckpoint;
            model = Level.gateOrder[i];
            drawMinimapDot(g, model, x, y, offX, offY, true);
        }

        // Entry markers are 2×2 outlines centred on their minimap positions.
        g.setClip(x + 1, y + 1, viewWidth, viewHeight);
        g.setColor(0xFF4040);

        for (i = 0; i < SaveData.entryCount; i++) {
            Mover cust = SaveData.entries[i];
            int cx = cust.posX >> 21;
            int cy = cust.posY >> 21;
            if (moverX >= 0 && moverY >= 0) {
                g.drawRect(x + cx - offX - 1, y + cy - offY - 1, 2, 2);
            }
        }

        g.setColor(0x000000);
        // The mover is drawn last, in black, so it is not covered by other markers.
        g.drawRect(x + moverX - offX, y + moverY - offY, 2, 2);
    }

    /**
     * Gates inside the window get a dot at their minimap position. Gates outside get one pinned to
     * the window's edge in their direction.
     */
    private final void drawMinimapDot(Graphics g, int model, int x, int y, int offX, int offY,
                                      boolean active) {

        // Gate midpoint >> 5 converts map pixels to minimap pixels; dx/dy are relative to the
        // window centre at offset 10.
        int x1 = (Level.gateX1[model] + Level.gateX2[model]) / 2 >> 5;
        int y1 = (Level.gateY1[model] + Level.gateY2[model]) / 2 >> 5;
        int dx = x1 - (offX + 10);
        int dy = y1 - (offY + 10);
        int size = 3;

        if (active) {
            // The active gate grows to 5 pixels while bit value 8 of tickCount is set.
            size = (SaveData.tickCount >> 3 & 0x1) == 0 ? size : 5;
        }

        if (Math.abs(dx) <= 10 && Math.abs(dy) <= 10) {
            g.setClip(x + 1, y + 1, viewWidth, viewHeight);
            g.fillRect(x + x1 - offX - (size >> 1), y + y1 - offY - (size >> 1), size, size);
        } else {
            // The larger axis is clamped to the edge (9 or -10) and the other scaled along the
            // same ray. Example: dx 30, dy 15 give dy = 9 * 15 / 30 - 1 = 3, dx = 9, so window
            // position (19, 13).
            if (dx > 0 && dx >= Math.abs(dy)) {
                dy = 9 * dy / dx - 1;
                dx = 9;
            } else if (dx < 0 && -dx >= Math.abs(dy)) {
                dy = -10 * dy / dx - 1;
                dx = -10;
            } else if (dy > 0 && Math.abs(dx) <= dy) {
                dx = 9 * dx / dy - 1;
                dy = 9;
            } else {
                dx = -10 * dx / dy - 1;
                dy = -10;
            }

            dx += 10;
            dy += 10;

            int viewW = 5;
            g.setClip(x + dx, y + dy, viewW, viewW);
            g.fillRect(x + dx - (size >> 1), y + dy - (size >> 1), size, size);
        }
    }

    /**
     * Shows the current mode's hint centred in the view left of the HUD strip, on two lines when
     * it is too wide.
     */
    private final void drawHint(Graphics g) {
        int textIndex = MenuData.modeHints[state.mode];
        String text = MenuData.texts[textIndex];
        int textColor = 0xF7EF6C;

        int textY = viewHeight / 3;
        int textX = (viewWidth - 20) / 2;

        // The text is split when it exceeds 7/8 of the width left of the HUD strip.
        int maxWidth = (viewWidth - 20) * 7 / 8;
        Font f = SaveData.plainSmallFont;

        // The split is at the first space from two characters before the middle, or failing that
        // the first space anywhere; the second line keeps that leading space.
        if (f.stringWidth(text) > maxWidth) {
            int index = text.indexOf(" ", text.length() / 2 - 2);
            if (index == -1) {
                index = text.indexOf(" ");
            }

            if (index != -1) {
                MenuScreen.drawText(g, textX, textY, text.substring(0, index), textColor, f, Graphics.HCENTER | Graphics.VCENTER);
                text = text.substring(index);
                textY += SaveData.boldSmallFont.getHeight() + 4;
            } else {
                // With no space to split at, the single line is centred on the full view width
                // instead.
                textX = viewWidth / 2;
            }
        }

        MenuScreen.drawText(g, textX, textY, text, textColor, f, Graphics.HCENTER | Graphics.VCENTER);
    }
}
