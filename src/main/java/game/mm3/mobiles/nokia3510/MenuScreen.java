package game.mm3.mobiles.nokia3510;

import app.map.GameState;
import app.map.MapRenderer;
import app.map.MenuData;
import app.map.SaveData;
import game.sound.mobiles.nokia3510.SoundCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends SoundCanvas {

	public static final int[] FRAME_DONE;
	public static final int[] FRAME_OPEN;
	public static final int[] FRAME_LOCKED;
	public static final int[][] PANEL_FRAMES;
	public static final int[][] ARROW_OFFSETS;
	public static int dots;
	/**
	 * Action slots: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 '*', 6 '#', 7 key code -7.
	 */
	private boolean held[] = new boolean[8]; // which actions are currently held?
	private boolean digitPressed[] = new boolean[10]; // digit keys pressed since last consumed
	private boolean digitReleased[] = new boolean[10];
	private static final int KEY_ACTIONS[] = new int[] {
		UP, DOWN, LEFT, RIGHT, FIRE
	}; // game actions mapped to action slots 0-4
	public boolean sawKey5;
	private static int dWidth;
	private static int dHeight;
	private String lines[] = new String[25]; // for text display
	public static int bottomMargin;
	private static int lineHeight; // height of a line
	public int lineCount; // number of lines
	public int noticeText = -1;
	private MapRenderer view; // the actual view
	private static StringBuffer textBuffer = new StringBuffer();
	private GameState session;
	public int scrollTop;
	public int scrollOffset;
	private String lastText; // last text we wrapped
	private String creditLines[];
	private boolean creditHighlight[];
	public int creditCount;
	public long startTime;
	private boolean tapped[] = new boolean[8];

	static {
		// Each frame is {x, y, width, height} of a source rectangle in a sprite sheet.
		FRAME_DONE = new int [] {
									0, 0, 16, 16
								  };

		FRAME_OPEN = new int [] {
									 16, 0, 16, 16
								 };

		FRAME_LOCKED = new int [] {
									32, 0, 16, 16
								 };

		PANEL_FRAMES = new int [][] {
										{
											0, 0, 20, 12
										},
										{
											20, 0, 20, 12
										}
									};

		// {x, y} of each 9x9 arrow in image 31: entries 0 and 1 are the vertical pair, 2 and 3 the
		// horizontal pair, as drawArrows and drawTitleBar index them.
		ARROW_OFFSETS = new int [][] {
										 {
											 0, 12
										 },
										 {
											 9, 12
										 },
										 {
											 18, 12
										 },
										 {
											 28, 12
										 }
									 };
		dots = 0;
	}

	public MenuScreen() {
		// The screen size is static because the static draw helpers read it; each new instance
		// overwrites it.
		dWidth = getWidth();
		dHeight = getHeight();
		scrollTop = 0;
		scrollOffset = 0;
		// tile size: the larger screen side rounded up to the next multiple of 16
		SaveData.cellSize = dWidth >= dHeight ? ((dWidth >> 4) + 1) << 4 :
							  ((dHeight >> 4) + 1) << 4;
		// create our maprenderer
		view = new MapRenderer();
		// okay, get some statistics from our font
		lineHeight = SaveData.plainSmallFont.getHeight();
		// One more pixel than the softkey label box, which is lineHeight + 3 tall plus its
		// outline.
		bottomMargin = (lineHeight + 4) + 1;
	}

	// our game state
	public final void setState(GameState s) {
		session = s;
	}

	// which keys have been pressed?
	public final boolean isHeld(int which) {
		if ((!held[which]) && (!tapped[which])) {
			return false;
		}
		else {
			return true;
		}
	}

	public final boolean hasDigitPressed() {
		for (int code = 48; code <= 57; code++) {
			if (digitPressed[code - 48] || digitReleased[code - 48]) {
				return true;
			}
		}
		return false;
	}

	public final boolean consumeKey(int which) {
		boolean result;
		// Clears both flags, so a key still held down reads false until the next press or repeat
		// event sets it again.
		if (result = held[which] || tapped[which]) {
			// get rid of it
			held[which] = false;
			tapped[which] = false;
		}
		// return whether it was pressed or not
		return result;
	}

	// find first digit pressed, or -1
	public final int consumeDigit() {
		// Returns the character code of the lowest pressed digit ('0' to '9', i.e. 48-57), not its
		// numeric value.
		for (int num = 48; num <= 57; num++) {
			if (digitPressed[num - 48] || digitReleased[num - 48]) {
				digitPressed[num - 48] = false;
				digitReleased[num - 48] = false;
				// return which digit was pressed
				return num;
			}
		}
		// no digits were pressed
		return -1;
	}

	// initialize view with a state
	public final void setUpView() {
		// set view
		view.setViewport(0, 0, dWidth, dHeight);
		// setState must have been called first; session is read here and by most draw methods.
		view.setState(session);
		view.setMap(session.map);
	}

	public final void refreshWorld() {
		view.updateCamera(session.player);
		view.updateCamera(session.player);
		view.resetScroll();
		// now update viewport
		updateViewport();
	}

	private final void fillBackground(Graphics g, int background) {
		g.setClip(0, 0, dWidth, dHeight);
		g.setColor(background);
		g.fillRect(0, 0, dWidth, dHeight);
	}

	// draw the screen
	protected final void renderScene(Graphics g) {
		// nothing to do while we're not in the foreground
		if (!isShown()) {
			return;
		}
		// screens 5, 6 and 20 paint their own background
		if ((SaveData.state != 5) && (SaveData.state != 6) &&
				(SaveData.state != 20)) {
			// clear background
			g.setClip(0, 0, dWidth, dHeight);
			g.setColor(0x192466);
			g.fillRect(0, 0, dWidth, dHeight);
		}
		// draw what we're supposed to be drawing
		switch (SaveData.state) {
		case 1:
			drawIntro(g);
			return;
		case 2:
			drawSplash(g);
			return;
		case 3:
			drawMessage(g);
			return;
		case 4:
			drawMainMenu(g);
			return;
		case 5:
			// draw view
			view.updateCamera(session.player);
			updateViewport();
			view.paint(g);
			return;
		case 6:
			drawLoading(g);
			return;
		case 7:
			drawBoard(g);
			return;
		case 8:
			drawCarChoice(g);
			return;
		case 9:
			drawOptions(g);
			return;
		case 10:
			drawCreditsScroll(g);
			return;
		case 11:
			drawRecordsPage(g, 0);
			return;
		case 12:
			drawRecordsPage(g, 1);
			return;
		case 13:
			drawRecordsPage(g, 2);
			return;
		case 15:
			drawHelp(g);
			return;
		case 16:
			drawAbout(g);
			return;
		case 17:
			drawBriefing(g);
			return;
		case 18:
			drawNotice(g);
			return;
		case 19:
			drawQuitQuestion(g);
			break;
		case 20:
			drawReady(g);
			return;
		case 21:
			drawTitleScreen(g);
			return;
		default:
			break;
		}
	}

	// we have to convert the game pixel location to a tile
	// level.
	private final void updateViewport() {
		int cx, cy;
		int x;
		cx = SaveData.cellColumn;
		cy = SaveData.cellRow;
		// Converts the camera pixel position into the cell of a cellSize-sized grid, then pulls
		// it back by one at the far edge so the 2x2 block below stays inside a grid cellsAcross
		// cells wide.
		SaveData.cellColumn = (MapRenderer.cameraX /
						 SaveData.cellSize);
		SaveData.cellRow = (MapRenderer.cameraY /
						  SaveData.cellSize);
		if (SaveData.cellColumn >= (SaveData.cellsAcross - 1)) {
			SaveData.cellColumn--;
		}
		if (SaveData.cellRow >= (SaveData.cellsAcross - 1)) {
			SaveData.cellRow--;
		}
		// The block is recomputed only when the cell changes; cx and cy keep the previous cell for
		// this comparison.
		if ((cx != SaveData.cellColumn) ||
				(cy != SaveData.cellRow)) {
			x = 0;
			// get offset
			SaveData.visibleCells[x] = (SaveData.cellRow * SaveData.cellsAcross) +
								 SaveData.cellColumn;
			x++;
			SaveData.visibleCells[x] = ((SaveData.cellRow + 1) * SaveData.cellsAcross) +
								 SaveData.cellColumn;
			x++;
			SaveData.visibleCells[x] = (SaveData.cellRow * SaveData.cellsAcross) +
								 SaveData.cellColumn + 1;
			x++;
			SaveData.visibleCells[x] = ((SaveData.cellRow + 1) * SaveData.cellsAcross) +
								 SaveData.cellColumn + 1;
		}
	}

	private final void drawIntro(Graphics g) {
		fillBackground(g, 0xffffff);
		g.setColor(0);
		g.setFont(SaveData.plainSmallFont);
		wrapText(MenuData.texts[16],
				 dWidth - 6);
		drawLines(g, dWidth / 2, 0, 0);
	}

	public final void fillRecords(int player) {
		int w, i, j;
		lineCount = 0;
		i = 0;
		for (w = 0; w < 4; w++) {
			j = SaveData.durations[player][w];
			int word;
			if (player == 0) {
				word = MenuData.trackNames[3] + w;
			}
			else {
				word = MenuData.trackNames[2] + w;
			}
			i += j;
			// Writes lines directly and leaves lastText as it was. Four stages of three lines plus
			// three summary lines make 15 lines.
			lines[lineCount++] = MenuData.texts[word];
			lines[lineCount++] = formatTime(j);
			lines[lineCount++] = "";
		}
		lines[lineCount++] = "-----";
		lines[lineCount++] = MenuData.texts[72];
		lines[lineCount++] = formatTime(i);
	}

	public final void fillTotals() {
		int word, player, i, j;
		lineCount = 0;
		j = 0;
		for (player = 0; player < 2; player++) {
			i = 0;
			for (word = 0; word < 4; word++) {
				i += SaveData.durations[player][word];
			}
			j += i;
			// Two players of three lines plus three summary lines make 9 lines.
			lines[lineCount++] = MenuData.texts[MenuData.recordTitles[player]];
			lines[lineCount++] = formatTime(i);
			lines[lineCount++] = "";
		}
		lines[lineCount++] = "-----";
		lines[lineCount++] = MenuData.texts[72];
		lines[lineCount++] = formatTime(j);
	}

	public final void fillHelpLines() {
		String line;
		int a;
		lineCount = 0;
		// The last help entry is left out. Each entry becomes one or two lines, split at the first
		// space at index 10 or later.
		for (int i = 0; i < MenuData.helpTexts.length - 1;
				i++) {
			line = SaveData.keyLabels[i] + MenuData.texts[MenuData.helpTexts[i]];
			if ((a = line.indexOf(" ", 10)) != -1) {
				lines[lineCount++] = line.substring(0, a);
				lines[lineCount++] = line.substring(a + 1);
			}
			else {
				lines[lineCount++] = line;
			}
		}
	}

	// wrap text. returns line count, and puts lines into lines.
	private final int wrapText(String text, int pixels) {
		int start, space, end;
		// same string as last time: the lines are already wrapped
		if (lastText == text) {
			return lineCount;
		}
		else {
			lastText = text;
		}
		start = 0;
		space = 0;
		lineCount = 0;

		// while we've got text left
		while (start < text.length()) {
			if (space != -1) {
				// take word after word while the line still fits
				do {
					end = space;
				} while (((space = text.indexOf(' ', end + 1)) != -1) &&
						(SaveData.plainSmallFont.stringWidth(text.substring(start, space)) <
						 pixels));
				// we couldn't find next space, so check if we can fit the last word
				if ((space == -1) &&
						(SaveData.plainSmallFont.stringWidth(text.substring(start, text.length())) < pixels)) {
					end = text.length();
				}
			}
			else {
				// we're at our last word
				end = text.length();
			}
			// A line ends at a space and the next starts at it, so every continuation line begins
			// with that space. lines holds 25 entries, so the text must wrap to at most 25 lines.
			lines[lineCount] = text.substring(start, end);
			start = end;
			lineCount++;
		}
		// return line count
		return lineCount;
	}

	// draw a bunch of lines -- use clipping region
	private final void drawLines(Graphics g,
								 int x, int from, int amount) {
		g.setFont(SaveData.plainSmallFont);
		// keep the scroll offset within the text
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		else if (scrollOffset > ((lineHeight * (lineCount - 3)) -
								 amount)) {
			scrollOffset = Math.max(((lineHeight * (lineCount - 3)) -
									 amount), 0);
		}
		int off = (from - scrollOffset);
		int start = 0;
		// Skips whole lines lying more than one line above the top so drawing starts with the
		// first line that can be visible; drawing stops once a line starts at or below dHeight.
		while (off < -lineHeight && start < lineCount) {
			off += lineHeight;
			start++;
		}
		// paint all text
		while (off < dHeight && start < lineCount) {
			// draw string
			g.drawString(lines[start], x, off,
						 Graphics.TOP | Graphics.HCENTER);
			// next y value
			off += lineHeight;
			start++;
		}
	}

	// draw specified softmenu keys, and include header
	private final void drawSoftkeys(Graphics g, boolean scroll,
									int header, int left, int right) {
		// draw header, if necessary
		if (header != -1) {
			drawHeader(g, MenuData.texts[header], 11);
		}
		// draw scroll bar, if necessary
		if (scroll) {
			drawScrollbar(g);
		}
		if (right != -1) {
			drawLabel(g, dWidth, dHeight,
					  MenuData.texts[right],
					  SaveData.boldSmallFont,
					  Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (left != -1) {
			drawLabel(g, 0, dHeight,
					  MenuData.texts[left],
					  SaveData.boldSmallFont,
					  Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private final void drawLoading(Graphics g) {
		g.setClip(0, 0, dWidth, dHeight);
		g.setColor(0x101a55);
		g.fillRect(0, 0, dWidth, dHeight);
		wrapText(MenuData.texts[MenuData.loadingTexts[session.mode]],
				 dWidth - 12);
		g.setColor(0xffffff);
		g.setClip(0, 0, dWidth, dHeight);
		drawLines(g, (dWidth - 10) / 2, 5, lineHeight);
		g.setColor(0x101a55);
		// Covers the bottom of the wrapped text so the loading label below stays readable.
		g.fillRect(0, dHeight - lineHeight - 3, dWidth, dHeight);
		drawText(g, 5, dHeight - 8, MenuData.texts[36],
				 0xffffff, SaveData.boldSmallFont,
				 Graphics.LEFT | Graphics.VCENTER);
		int off = SaveData.boldSmallFont.stringWidth(MenuData.texts[36]);
		// trailing progress dots
		for (int i = 0; i < dots; i++) {
			drawText(g, 5 + off, dHeight - 8, ".", 0xffffff,
					 SaveData.boldSmallFont,
					 Graphics.LEFT | Graphics.VCENTER);
			// Dots are spaced 5 pixels apart after the label.
			off += 5;
		}
	}

	private final void drawReady(Graphics g) {
		g.setClip(0, 0, dWidth, dHeight);
		// draw background
		g.setColor(0x101a55);
		g.fillRect(0, 0, dWidth, dHeight);
		g.setColor(0xffffff);
		wrapText(MenuData.texts[MenuData.loadingTexts[session.mode]],
				 dWidth - 12);
		drawLines(g, (dWidth - 10) / 2, 5, lineHeight);
		// more text below?
		if (scrollOffset < (g.getFont().getHeight() *
							(lineCount - 3)) -
				lineHeight) {
			// The down arrow shows while more text lies below the visible lines.
			drawArrows(g, dWidth - 9, dHeight - 23,
					   true, false);
		}
		// more text above?
		if (scrollOffset > 0) {
			drawArrows(g, dWidth - 9, 3, true, true);
		}
		g.setColor(0x101a55);
		// fill outlined box
		g.setClip(0, 0, dWidth, dHeight);
		g.fillRect(0, dHeight - lineHeight - 3, dWidth,
				   lineHeight + 2);
		// flash text
		if (((SaveData.tickCount >> 3) & 1) == 0) {
			drawText(g, dWidth / 2,
					 dHeight - 1,
					 MenuData.texts[1],
					 0xffffff,
					 SaveData.boldSmallFont,
					 Graphics.BOTTOM |
					 Graphics.HCENTER);
		}
	}

	// splash images, one every two seconds
	private final void drawSplash(Graphics g) {
		int time =
			(int) ((System.currentTimeMillis() -
					SaveData.startTime) /
				   2000L);
		// One image per whole two seconds since SaveData.startTime; past the last index nothing is
		// drawn.
		if (time < SaveData.splashImages.length) {
			fillBackground(g, 0xffffff);
			// find what type of splash to draw
			g.drawImage(TileImages.getImage(SaveData.splashImages[time]),
						dWidth / 2, dHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	// draw a centered message on white
	private final void drawMessage(Graphics g) {
		int off;

		fillBackground(g, 0xffffff);
		g.setColor(0);
		g.setFont(SaveData.plainSmallFont);
		off = wrapText(MenuData.texts[121], dWidth - 10);

		// Centres the wrapped block vertically: (dHeight - lines x lineHeight) / 2.
		drawLines(g, dWidth / 2,
				  (dHeight - (off * lineHeight)) / 2, 0);
	}

	// title screen
	private final void drawTitleScreen(Graphics g) {
		fillBackground(g, 0x101a55);
		g.setColor(0xffffff);
		// draw the title image
		g.drawImage(TileImages.getImage(26),
					 dWidth / 2, 6,
					 Graphics.TOP | Graphics.HCENTER);
		// draw text
		g.setFont(SaveData.plainSmallFont);
		// Toggles every 4 counter steps, so the prompt blinks.
		if ((SaveData.tickCount / 4 &
				1) != 0) {
			drawTextAligned(g, dWidth, dHeight,
							MenuData.texts[1],
							0xffffff, SaveData.plainSmallFont,
							Graphics.RIGHT | Graphics.BOTTOM, false);
		}
	}

	private final void drawCreditsScroll(Graphics g) {
		g.setClip(0, 8, dWidth, dHeight - 8 - bottomMargin + 2);
		long d = System.currentTimeMillis() - startTime;
		int y, top, bottom;
		// the text moves up one line per second
		int doff = (int) (d * lineHeight / 1000L);
		// Starts one line before the line now at the top so a partly scrolled-out line is still
		// painted; bottom is capped by creditCount so indices stay inside the loaded lines.
		top = Math.max(0, (int) (d / 1000L) - 1);
		bottom = Math.min(creditCount, top +
						  (((dHeight - 8) - 12) / lineHeight + 1) + 1);
		y = (8 - (doff - (top * lineHeight)));

		Font f = SaveData.plainSmallFont;
		g.setFont(f);

		for (int i = top; i < bottom; i++) {
			String s = creditLines[i];
			g.setColor(creditHighlight[i] ? 0xf7ef6c : 0xffffff);
			g.drawString(s, (dWidth - f.stringWidth(s)) / 2, y,
						 Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
		}
		// draw border
		drawHeader(g, MenuData.texts[7], 11);
		drawLabel(g, 0, dHeight, MenuData.texts[27],
				  SaveData.boldSmallFont,
				  Graphics.BOTTOM | Graphics.LEFT);
	}

	// draw help
	private final void drawHelp(Graphics g) {
		// draw text
		g.setColor(0xffffff);
		g.setClip(0, 12, dWidth, dHeight - 12);
		drawLines(g, dWidth / 2, 12, bottomMargin);

		// draw header
		drawSoftkeys(g, false, 41, 27, 29);

		// arrows?
		if (scrollOffset < (g.getFont().getHeight() *
							(lineCount - 3)) -
				bottomMargin) {
			drawArrows(g, dWidth - 9,
					   (dHeight - 12) - 9 - 3, true, false);
		}
		if (scrollOffset > 0) {
			drawArrows(g, dWidth - 9, 14, true, true);
		}
	}

	private final void drawAbout(Graphics g) {
		g.setColor(0xffffff);
		g.setClip(0, 0, dWidth, dHeight);
		wrapText(MenuData.texts[122] + " ------------------- " +
				 MenuData.texts[123],
				 dWidth - 10);
		drawLines(g, dWidth / 2, 12, bottomMargin);
		drawSoftkeys(g, false, 41, 27, 22);
		if (scrollOffset < (g.getFont().getHeight() *
							(lineCount - 3)) -
				bottomMargin) {
			drawArrows(g, dWidth - 9,
					   (dHeight - 12) - 9 - 3, true, false);
		}
		// see if we need to draw arrows
		if (scrollOffset > 0) {
			drawArrows(g, dWidth - 9, 14, true, true);
		}
	}

	// draw options menu
	private final void drawOptions(Graphics g) {
		drawSoftkeys(g, false, 6, 27,
					 SaveData.menuIndex == 3 ? 17 : -1);

		// draw menu itself
		int i, j;

		g.setClip(0, 11, dWidth - 10,
				  dHeight - 11 - (lineHeight + 3));

		// update scroll offset dependent on selected item
		if ((SaveData.menuIndex - scrollTop) >= 4) {
			scrollTop = SaveData.menuIndex - 3;
		}
		else if ((SaveData.menuIndex - scrollTop) < 0) {
			scrollTop = SaveData.menuIndex;
		}

		// now initialize the offset (used for scrolling)
		j = 11 - ((lineHeight + 2) * scrollTop);

		// draw player menu
		for (i = 0; i < MenuData.optionTexts.length; i++) {
			if (i == 2) { // ignore sound
				continue;
			}
			j = drawMenuItem(g, j, 0,
							 MenuData.texts[MenuData.optionTexts[i]],
							 (i == SaveData.menuIndex) ? 0xf69300 :
							 0xffffff) - 1;
		}
		String part, part2;

		// print the name out
		part2 = SaveData.playerName.getText();

		char pending;
		if ((pending = SaveData.playerName.getPendingChar()) != '\0') {
			part2 += ((" ") + pending);
		}

		// blinking cursor while the name is selected
		boolean cursor = (SaveData.tickCount % 10) > 5;
		if ((SaveData.menuIndex == 0) && cursor) {
			part2 += "_";
		}
		// name
		drawText(g, (dWidth / 2) + 5,
				 12 + (g.getFont().getHeight() / 2) + 2,
				 part2, 0xffffff, SaveData.plainSmallFont,
				 Graphics.VCENTER);

		int y = 12 + (g.getFont().getHeight() + 1);
		part = SoundCanvas.soundEnabled ? MenuData.texts[43] :
			   MenuData.texts[44];

		drawText(g, (dWidth / 2) + 5,
				 y + (g.getFont().getHeight() / 2) + 2,
				 part, 0xffffff, SaveData.plainSmallFont,
				 Graphics.VCENTER);

		// draw controls
		if (SaveData.menuIndex == 0) {
			drawText(g, 0, (dHeight - bottomMargin) + 1,
					 MenuData.texts[42], 0xffffff, SaveData.plainSmallFont,
					 Graphics.BOTTOM);
		}
	}

	public static final void drawLabel(Graphics g, int x, int y,
									   String s, Font f, int anchor) {
		int dx = f.stringWidth(s);

		dx += 2;

		// pick the screen edge from the anchor flags
		if ((anchor & Graphics.LEFT) != 0) {
			x = dWidth - dx - 3;
		}
		else {
			x = 0;
		}
		g.setClip(x, y - (lineHeight + 3), dx + 3,
				  lineHeight + 3);
		g.setColor(0);
		g.drawRect(x, y - (lineHeight + 3), dx + 2,
				   lineHeight + 2);
		g.setColor(0xf79400);
		g.fillRect(x + 1, (y - (lineHeight + 3)) + 1,
				   dx + 1, lineHeight + 1);
		x += 3;
		y -= lineHeight + 1;
		g.setColor(0);
		g.setFont(f);
		g.drawString(s, x, y, Graphics.TOP |
					 Graphics.LEFT);
	}

	public static final void drawOutlinedText(Graphics g, int x, int y,
			String s, int color, Font f, int anchor) {
		int dx = f.stringWidth(s);

		dx += 2;

		if ((anchor & Graphics.HCENTER) != 0) {
			x -= dx / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0) {
			x -= dx;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.getHeight();
		}
		// dx already includes two pixels for the one-pixel outline on each side.
		g.setClip(x - 1, y - 1, dx, f.getHeight() +
				  2);
		g.setFont(f);
		g.setColor(0);
		// Four black copies shifted by one pixel form the outline; the coloured copy on top comes
		// last.
		g.drawString(s, x, y - 1, Graphics.TOP |
					 Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP |
					 Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP |
					 Graphics.LEFT);
		g.drawString(s, x - 1, y, Graphics.TOP |
					 Graphics.LEFT);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP |
					 Graphics.LEFT);
	}

	public static final void drawText(Graphics g, int x, int y,
									  String s, int color, Font f, int anchor) {
		drawTextAligned(g, x, y, s, color, f, anchor, true);
	}

	public static final void drawTextAligned(Graphics g, int x, int y,
			String s, int color, Font f, int anchor,
			boolean clip) {
		int dx = f.stringWidth(s);

		dx += 2;

		if ((anchor & Graphics.HCENTER) != 0) {
			x -= dx / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0) {
			x -= dx;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.getHeight();
		}
		// With clip false the caller's clip stays in force, as drawMenuItem relies on.
		if (clip) {
			g.setClip(x, y, dx, f.getHeight());
		}
		g.setColor(0);
		g.setFont(f);
		// Black copy one pixel down and right forms the shadow; dx includes room for it.
		g.drawString(s, x + 1, y + 1, Graphics.TOP |
					 Graphics.LEFT);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP |
					 Graphics.LEFT);
	}

	public static final void drawTiledPanel(Graphics g, int x, int y,
											int w, int h) {
		Image i = TileImages.getImage(25);
		// x and y are the panel centre; the clip is one pixel larger to keep the right and bottom
		// outline.
		g.setClip(x - (w / 2), y - (h / 2), w + 1, h +
				  1);
		for (int tx = x - (w / 2); tx < ((x + (w / 2)) + 1);
				tx += i.getWidth()) {
			for (int ty = y - (h / 2); ty < ((y + (h / 2)) + 1);
					ty += i.getHeight()) {
				g.drawImage(i, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		// draw outline
		g.setColor(0);
		g.drawRect(x - (w / 2), y - (h / 2), w, h);
	}

	// draw header
	private final void drawHeader(Graphics g, String s, int h) {
		g.setClip(0, 0, dWidth, h);
		g.setColor(0x1550c8);
		// Solid colour down to h - 5, then a row of tile 29 along the last five pixels; one extra
		// tile covers any partial width.
		g.fillRect(0, 0, dWidth, h - 5);
		Image i = TileImages.getImage(29);
		int count = dWidth / i.getWidth() + 1;
		for (int k = 0; k < count; k++) {
			g.drawImage(i,
						(k * i.getWidth()),
						h - 5,
						Graphics.TOP | Graphics.LEFT);
		}
		// short titles get indented
		drawOutlinedText(g, SaveData.boldSmallFont.stringWidth(s) < 82 ? 12 : 1,
						 1, s, 0xffffff, SaveData.boldSmallFont,
						 Graphics.TOP | Graphics.LEFT);
	}

	// draw strip
	private final void drawTiledStrip(Graphics g, Image i,
									  int x, int y, int w, int[] frame) {
		// draw lines
		while (w >= frame[2]) {
			g.setClip(x, y, frame[2], frame[3]);
			g.drawImage(i, x - frame[0],
						y - frame[1],
						Graphics.TOP | Graphics.LEFT);
			w -= frame[2];
			x += frame[2];
		}
		if (w > 0) {
			g.setClip(x, y, w, frame[3]);
			g.drawImage(i, x - frame[0],
						y - frame[1],
						Graphics.TOP | Graphics.LEFT);
		}
	}

	private final void drawTitleBar(Graphics g,
									int x, int y, int w,
									boolean left, boolean right, String s,
									boolean vflip) {
		// draw strip
		drawTiledStrip(g, TileImages.getImage(31),
					   0, y + 1,
					   w, PANEL_FRAMES[1]);
		g.setClip(0, 0, dWidth, dHeight);
		g.setColor(0);
		g.drawRect(0, y, w - 1, 12);
		// vflip false picks the horizontal arrow frames 2 and 3; x only shifts the centred title
		// text.
		int invert = vflip ? 0 : 2;
		// the arrows bob with the frame counter
		int dx = vflip ? 0 : (SaveData.tickCount >> 1) % 3;
		int dy = vflip ? (SaveData.tickCount >> 1) % 3 : 0;
		if (left) {
			g.setClip(3 - dx, (y + 3) - dy, 9, 9);
			g.drawImage(TileImages.getImage(31), (3 - ARROW_OFFSETS[invert + 1][0]) - dx,
						((y + 3) - ARROW_OFFSETS[invert + 1][1]) - dy,
						Graphics.TOP | Graphics.LEFT);
		}
		if (right) {
			g.setClip((w - 12) + dx, (y + 3) + dy, 9, 9);
			g.drawImage(TileImages.getImage(31),
						 ( (w - 12) - ARROW_OFFSETS[invert][0]) + dx,
						 ( (y + 3) - ARROW_OFFSETS[invert][1]) + dy,
						 Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0);
		g.setClip(0, 0, dWidth, dHeight);
		g.setFont(SaveData.plainSmallFont);
		g.drawString(s, x + (w / 2), y + 3,
					 Graphics.TOP | Graphics.HCENTER);
	}

	// draws an animated arrow head on the screen
	private final void drawArrows(Graphics g, int x, int y,
								  boolean vflip, boolean right) {
		int dy = 0, dx = 0;
		int frame = vflip ? 0 : 2;
		// The arrow bobs 0-2 pixels, one step every two counter values; vertical arrows move in y,
		// horizontal in x.
		dx = vflip ? 0 : (SaveData.tickCount >> 1) % 3;
		dy = vflip ? (SaveData.tickCount >> 1) % 3 : 0;
		// The second arrow of each pair uses the next frame and bobs the opposite way.
		if (right) {
			dx = -dx;
			dy = -dy;
			frame++;
		}
		g.setClip(x + dx, y + dy, 9, 9);
		g.drawImage(TileImages.getImage(31),
					 (x - ARROW_OFFSETS[frame][0]) + dx,
					 (y - ARROW_OFFSETS[frame][1]) + dy,
					 Graphics.TOP | Graphics.LEFT);
	}

	// formats hundredths of a second as m:ss.hh
	public static final String formatTime(int t) {
		// build times
		textBuffer.setLength(0);
		// Input is in hundredths: 6000 per minute, 100 per second. For example 12345 gives
		// 2:03.45. The static buffer is shared, but toString returns a new String, so earlier
		// results stay valid.
		textBuffer.append(t / 6000).append(
			((t % 6000) / 100) > 9 ? ":" : ":0").append(((t % 6000) / 100)).append(
			((t % 100) > 9 ? "." : ".0")).append((t % 100));

		return textBuffer.toString();
	}

	private final void drawRecordsPage(Graphics g,
									 int page) {
		String s = page != 2 ? MenuData.texts[MenuData.recordTitles[page]] :
				   MenuData.texts[69];
		drawTitleBar(g, page == 0 ? -5 : 0, 12, dWidth,
					 page != 0, page != 2, s, false);

		g.setColor(0xffffff);
		g.setClip(0, 25, dWidth, dHeight - 25);
		drawLines(g, dWidth / 2, 25, 0);
		// draw header
		drawSoftkeys(g, false, 5, -1,
					 22);
		if (scrollOffset < (g.getFont().getHeight() *
							(lineCount - 3))) {
			drawArrows(g, dWidth - 9,
					   dHeight - 9 - 3, true, false);
		}
		// see if we need to draw arrows
		if (scrollOffset > 0) {
			drawArrows(g, dWidth - 9, 25 + 2, true, true);
		}
	}

	// draw track board
	private final void drawBoard(Graphics g) {
		int header;
		String word1;

		switch (session.mode) {
		case 0:
		case 1:
			header = MenuData.modeTitles[session.mode];
			word1 = "";
			break;
		case 2:
			header = 3;
			word1 = formatTime(SaveData.durations[1][SaveData.menuIndex]);
			break;
		default:
			header = 4;
			word1 = formatTime(SaveData.durations[0][SaveData.menuIndex]);
			break;
		}
		int t, j;

		t = MenuData.trackNames[session.mode] +
			SaveData.menuIndex;

		//draw the title
		drawTitleBar(g, 0, 13, dWidth, false, false,
					 MenuData.texts[t], true);

		if (SaveData.flags[session.mode][SaveData.menuIndex] ==
				0) {
			drawText(g, (((dWidth -
						   8) + 5) / 2) + 8 + 5, 13 + 12 + 10,
					 MenuData.texts[30], 0xff0000, SaveData.boldSmallFont,
					 Graphics.TOP | Graphics.HCENTER);
		}
		else {
			if (session.mode == 2 ||
					session.mode == 3) {
				// draw time to right
				drawText(g, (((dWidth - 8) + 5) / 2) + 8 + 5,
						 13 + 12 + 10, word1, 0xffffff, SaveData.boldSmallFont, Graphics.HCENTER);
			}
		}
		// draw levels
		t = 30 - (SaveData.menuIndex * 16);

		for (j = 0; j < 4; j++) {
			int[] frame = FRAME_OPEN;

			// see if completed
			if (SaveData.flags[session.mode][j] == 0) {
				frame = FRAME_LOCKED;
			}
			else if (SaveData.flags[session.mode][j] == 2) {
				frame = FRAME_DONE;
			}

			g.setClip(3, Math.max(13 + 12, t + (j * 16)), frame[2], 16);
			g.drawImage(TileImages.getImage(27),
						 3 - frame[0], t + (j * 16) - frame[1],
						 Graphics.TOP | Graphics.LEFT);
		}
		// draw box around stage name
		g.setClip(0, 0, dWidth, dHeight);
		g.setColor(0xffffff);
		g.drawRect(2, t + (SaveData.menuIndex * 16) - 1,
				   17, 17);
		// see if max number on right
		if (SaveData.menuIndex != 3) {
			drawArrows(g, 22, 42, true, false);
		}
		if (SaveData.menuIndex != 0) {
			drawArrows(g, 22, 28, true, true);
		}

		// The right softkey is shown only when the stage flag is not 0.
		drawSoftkeys(g, false, header, 27, SaveData.flags[session.mode][SaveData.menuIndex] !=
					 0 ? 17 :
					 -1);

		// side arrows for the first two modes
		if (session.mode == 0) {
			drawArrows(g, 1, 1, false, true);
		}
		else if (session.mode == 1) {
			drawArrows(g, dWidth - 12, 1, false, false);
		}
	}

	// draw car choice
	private final void drawCarChoice(Graphics g) {
		int y;

		String s = !SaveData.locked[SaveData.menuIndex] ?
				   MenuData.texts[MenuData.carNames[SaveData.menuIndex]] : "???";

		// draw title bar
		drawTitleBar(g, 0, 13, dWidth, false, false, s, false);

		// baseline of the stat letters
		y = dHeight - (SaveData.boldSmallFont.getHeight() +
					   3);

		// draw levels
		int i, j, row, size = 16;

		// top of the icon column, scrolled to the selection
		i = 30 - (SaveData.menuIndex * 16);

		for (j = 0; j < 4; j++) {
			// A locked entry uses frame 4 and is shown as "???" with no stat bars.
			if (SaveData.locked[j]) {
				row = 4;
			}
			else {
				row = j;
			}

			g.setClip(3, Math.max(13 + 12, i + (j * size)), size, size);
			// draw the correct frame. note that the clipping region saves us
			// from having to worry about the image's y pos
			g.drawImage(TileImages.getImage(32), 3 - (row * size), i + (j * size), Graphics.TOP | Graphics.LEFT);
		}
		// draw box around the selection
		g.setClip(0, 0, dWidth, dHeight);
		g.setColor(0xffffff);
		g.drawRect(2, i + (SaveData.menuIndex * size) - 1, size, size);
		if (SaveData.locked[SaveData.menuIndex]) {
			drawText(g, (((dWidth - 8) + 5) / 2) + 8 + 5, 13 + 12 + 10, MenuData.texts[30], 0xff0000, SaveData.boldSmallFont, Graphics.TOP | Graphics.HCENTER);
		}
		else {
			// draw stat bars
			j = (dWidth - 5) - 56;
			g.setFont(SaveData.plainSmallFont);
			g.setClip(0, 0, dWidth, dHeight);
			g.setColor(0x8c8c8c);
			g.fillRect(j + 1, 13 + 12 + 2, 54, 14);
			for (i = 0; i < 4; i++) {
				g.setColor(0xffffff);
				g.drawString(String.valueOf(MenuData.texts[MenuData.statTexts[i]].charAt(0)),
							 j + 7, y - 1,
							 Graphics.BOTTOM | Graphics.HCENTER);
				g.setColor(0xf69300);
				// Bars grow upward from y = 42, two pixels per count, in 14-pixel columns; a count
				// of 7 fills the 14-pixel grey area.
				g.fillRect(j + 1,
						   42 - (2 * SaveData.carStats[SaveData.menuIndex][i]),
						   13, 2 * SaveData.carStats[SaveData.menuIndex][i]);
				g.setColor(0);
				g.drawLine(j, 13 + 12 + 1, j, 42);
				j += 14;
			}
			g.drawRect( (dWidth - 5) - 56, 13 + 12 + 1,
					   55, 12 + 3 + 1);
		}
		// draw header
		drawSoftkeys(g, false,
					 48,
					 27,
					 SaveData.locked[SaveData.menuIndex] ? -1 :
					 17);
		// see if max number on right
		if (SaveData.menuIndex != 3) {
			drawArrows(g, 22, 42, true, false);
		}
		if (SaveData.menuIndex != 0) {
			drawArrows(g, 22, 28, true, true);
		}
	}

	// draw the scroll bar along the right edge
	private final void drawScrollbar(Graphics g) {
		g.setClip(dWidth - 10, 8, dWidth, dHeight);
		g.setColor(0xec7321);
		g.fillRect(dWidth - 10 + 4, 8, 6, dHeight -
				   8);
		Image image = TileImages.getImage(30);
		for (int i = 0; i < (dHeight / image.getHeight() + 1);
				i++) {
			g.drawImage(image, dWidth - 10, (8 +
											 (i * image.getHeight())) - 1, Graphics.TOP |
						Graphics.LEFT);
		}
	}

	// draw a menu item at a specific y coordinate, returns the next y
	private final int drawMenuItem(Graphics g, int y,
								   int pos, String s, int color) {
		drawTextAligned(g, 2, y + (g.getFont().getHeight() / 2) + 2,
						s, color, SaveData.plainSmallFont,
						Graphics.VCENTER, false);
		return y + g.getFont().getHeight() + 2;
	}

	private final void drawMainMenu(Graphics g) {
		int i, j;

		// draw bottom/top labels
		drawHeader(g, "", 8);
		g.setClip(0, 0, dWidth, dHeight);
		drawLabel(g, dWidth, dHeight, MenuData.texts[17],
				  SaveData.boldSmallFont,
				  Graphics.BOTTOM | Graphics.RIGHT);
		drawLabel(g, 0, dHeight, MenuData.texts[8],
				  SaveData.boldSmallFont, Graphics.BOTTOM | Graphics.LEFT);

		g.setClip(0, 9, dWidth, dHeight - 9 -
				  (SaveData.boldSmallFont.getHeight() +
				   3));

		// update scroll offset dependent on selected item
		if ((SaveData.menuIndex - scrollTop) >= 4) {
			scrollTop = SaveData.menuIndex - 3;
		}
		else if ((SaveData.menuIndex - scrollTop) < 0) {
			scrollTop = SaveData.menuIndex;
		}

		// now initialize the offset (used for scrolling)
		j = 9 - ((g.getFont().getHeight() + 2) *
				 scrollTop);

		// draw menu
		for (i = 0; i < MenuData.menuTexts.length; i++) {
			j = drawMenuItem(g, j, 0,
							 MenuData.texts[MenuData.menuTexts[i]],
							 (i == SaveData.menuIndex) ? 0xf69300 :
							 0xffffff);
		}

		// see if we need to draw arrows
		if (SaveData.menuIndex > 0) {
			drawArrows(g, dWidth - 8, 9 + 2, true, true);
		}
		if (SaveData.menuIndex < 5) {
			drawArrows(g, dWidth - 8,
					   (dHeight - bottomMargin) - 10,
					   true, false);
		}
	}

	// draw the briefing or debrief
	private final void drawBriefing(Graphics g) {
		int i;
		// draw header
		drawSoftkeys(g, true,
					 -1,
					 session.phase == 0 ? 27 : -1,
					 22);

		// Header name index is 0 in mode 0 and 3 in any other mode.
		i = session.mode == 0 ? 0 : 3;

		// draw header
		drawHeader(g,
				   SaveData.driverNames[i],
				   11);

		i = dWidth - 10;

		// draw help
		g.setColor(0xffffff);
		String s;
		switch (session.phase) {
		case 0:
			// Text index is the mode's base plus SaveData.selectedTrack; the left softkey shows only
			// on page 0.
			s = MenuData.texts[MenuData.briefingTexts[session.mode] +
				SaveData.selectedTrack];
			break;
		case 2:
			s = MenuData.texts[MenuData.wonTexts[session.mode] +
				SaveData.selectedTrack];
			break;
		default:
			s = MenuData.texts[MenuData.lostTexts[session.mode] +
				SaveData.selectedTrack];
			break;
		}
		wrapText(s, i - 6);

		g.setColor(0xffffff);
		g.setClip(0, 12, i - 1, dHeight - 12 -
				  12);
		drawLines(g, i / 2, 12, bottomMargin);

		// arrows?
		if (scrollOffset < (g.getFont().getHeight() *
							(lineCount - 3)) -
				bottomMargin) {
			drawArrows(g, dWidth - 9,
					   (dHeight - 12) - 9 - 2, true, false);
		}
		if (scrollOffset > 0) {
			drawArrows(g, dWidth - 9, 14, true, true);
		}
	}

	private final void drawNotice(Graphics g) {
		drawSoftkeys(g, false,
					 59,
					 -1, 22);

		int i = dWidth - 10;

		// draw help
		g.setColor(0xffffff);
		String s = MenuData.texts[noticeText];
		wrapText(s, i);

		g.setClip(0, 11, dWidth, dHeight - 14);
		drawLines(g, i / 2, 14, bottomMargin);
	}

	private final void drawQuitQuestion(Graphics g) {
		drawSoftkeys(g, false, 26, 27, 22);

		// draw help
		String s = MenuData.texts[62];
		wrapText(s, dWidth);

		// Centres the text between the 8-pixel header and the 15-pixel softkey row.
		int boff = ( (dHeight - 8 -
					  (12 + 3)) / 2) + 8;
		g.setColor(0xffffff);

		// wrap and draw this stuff
		g.setClip(0, 11, dWidth, dHeight - 11);
		drawLines(g, dWidth / 2, boff, 0);
	}

	public final void loadCredits() {
		creditLines = new String[170];
		creditHighlight = new boolean[170];

		// Number of lines that fit on one screen between the header and the softkey row.
		int h = ((dHeight - 8) - bottomMargin) / lineHeight;
		creditCount = MenuData.loadLines("/res/credits.txt", creditLines,
								  creditHighlight, dWidth - 10, h);
	}

	public final void unloadCredits() {
		// drawCreditsScroll reads these arrays, so credits must be loaded again before that screen
		// is drawn.
		creditLines = null;
		creditHighlight = null;
		System.gc();
	}

	protected final void keyPressed(int time) {
		handleKey(time, true);
	}

	protected final void keyRepeated(int time) {
		handleKey(time, true);
	}

	protected final void keyReleased(int time) {
		handleKey(time, false);
	}

	private final void handleKey(int time, boolean pressed) {
		int action = -1;
		// Digit keys double as a keypad: 2, 8, 4, 6 and 5 map to slots 0-4 in the same order as
		// KEY_ACTIONS, and 5 also sets sawKey5. The digit itself is recorded on press only.
		if (time >= '0' && time <= '9') {
			switch (time) {
			case '2':
				action = 0;
				break;
			case '4':
				action = 2;
				break;
			case '5':
				action = 4;
				sawKey5 = true;
				break;
			case '6':
				action = 3;
				break;
			case '8':
				action = 1;
				break;
			default:
				break;
			}
			if (pressed) {
				digitPressed[time - '0'] = true;
			}
		}
		else {
			// Slots 5, 6 and 7 are reached only from '*', '#' and key code -7; key code -6 shares
			// slot 4 with FIRE and '5'.
			switch (time) {
			case -7:
				action = 7;
				break;
			case -6:
				action = 4;
				break;
			case '#':
				action = 6;
				break;
			case '*':
				action = 5;
				break;
			default:
				break;
			}
		}
		// maybe it was a game action?
		if (action == -1) {
			// Only keys with no direct mapping go through getGameAction; the slot is the index of
			// the game action in KEY_ACTIONS.
			time = getGameAction(time);

			for (int i = 0; i < KEY_ACTIONS.length; i++) {
				if (time == KEY_ACTIONS[i]) {
					action = i;
					break;
				}
			}
		}
		if (action != -1) {
			// held mirrors the key's current state, while tapped latches on press only, so a key
			// pressed and released between two polls still reads as pressed in isHeld and
			// consumeKey.
			held[action] = pressed;
			if (pressed) {
				tapped[action] = true;
			}
		}
	}

	/**
	 * Drops only the latched presses; keys still physically down stay in held and keep reporting
	 * through isHeld.
	 */
	public final void clearPresses() {
		for (int i = 0; i < held.length; i++) {
			tapped[i] = false;
		}
		sawKey5 = false;
	}

	public final void clearHeld() {
		for (int i = 0; i < held.length; i++) {
			held[i] = false;
			tapped[i] = false;
		}
	}
}
