/*
 * Holds every on-screen text in one table, the index arrays that point into it, and two readers of
 * resources. Screens look texts up by index, so each array entry must match a position in texts.
 * readResource loads a resource whole; loadLines wraps a text resource into screen lines for a
 * page that scrolls in.
 */
package app.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The texts of every screen, and the tables that say which text goes where.
 */
public final class MenuData {
	/**
	 * Positions are the keys the arrays below use; the "// 10" marks count them, and inserting or
	 * removing any entry, empty ones included, shifts every later index.
	 */
	public static final String[] texts = {
		"",
		"Press 5",
		"",
		"Checkpoints",
		"Race",
		"Records",
		"Options",
		"Credits",
		"Exit",
		"Rescue",
		// 10
		"Courier",
		"Missions",
		"", "", "", "",
		"The city never sleeps, and neither do its drivers. Rescue people against the clock, "
				+ "carry parcels across town, chase checkpoints and race the best drivers in the "
				+ "streets. Win to open new tracks, new cars and new modes. Buckle up!",
		"Select",
		"Speed",
		"Acceleration",
		// 20
		"Handling",
		"Brakes",
		"OK",
		"Retry",
		"GO!",
		"Pause",
		"Quit?",
		"Back",
		"Resume",
		"More",
		// 30
		"Locked",
		"Restart",
		"Pos",
		"Name",
		"Gates",
		"Quit",
		"Loading",
		"City car",
		"Ambulance",
		"Pickup",
		// 40
		"Sports car",
		"Help",
		"Type with keys",
		"On",
		"Off",
		"Name",
		"Sound",
		"Music",
		"Choose car",
		" speed up",
		// 50
		" brake",
		" turn left",
		" turn right",
		" pause",
		" spare key",
		"",
		"Checkpoints: pass every checkpoint, in any order, before time runs out.",
		"Rescue: drive to each flag in turn before the clock runs out.",
		"Courier: pick up each parcel and drop it off before time is up.",
		"Unlocked!",
		// 60
		"A new car is ready for you in the car choice.",
		"A new game mode is open.",
		"Do you really want to quit the game?",
		"Race: beat three drivers through every gate to the finish.",
		"Rescued!",
		"Delivered!",
		"All done!",
		"You won!",
		"Too late!",
		"Totals",
		// 70
		"Out of time!",
		"Beaten!",
		"Total",
		"Next flag!",
		"Now drop it off!",
		"Checkpoint!",
		"Gate!",
		"Old town",
		"Harbour",
		"Ring road",
		// 80
		"Downtown",
		"First parcel",
		"Quick drop",
		"Long haul",
		"Rush hour",
		"Old town",
		"Harbour",
		"Ring road",
		"Downtown",
		"Old town",
		// 90
		"Harbour",
		"Ring road",
		"Downtown",
		"Someone needs help in the old town. Follow the arrow to each flag and be quick.",
		"The harbour crew called. Reach every flag before the count runs out.",
		"Trouble on the ring road. Every flag is a call for help.",
		"The whole downtown needs you tonight. Drive fast but stay on the road.",
		"Your first job: pick up the parcel at the flag and bring it to the next flag.",
		"Two parcels wait at the harbour. Pick up, drop off, and mind the clock.",
		"A long trip around the ring road. Each parcel goes to the flag after it.",
		// 100
		"Rush hour downtown. Every parcel must reach its drop-off in time.",
		"Well done! Everyone in the old town is safe.",
		"Great work! The harbour crew thanks you.",
		"The ring road is quiet again. Thank you!",
		"Downtown is safe. You are the best driver in town!",
		"Parcel delivered. The customer is happy.",
		"All harbour parcels delivered on time.",
		"Every parcel reached its door. Nice driving!",
		"Rush hour beaten. You are our top courier!",
		"You took too long. Try the old town again.",
		// 110
		"Too slow for the harbour crew. Try again.",
		"The ring road calls were missed. Try again.",
		"Downtown waited too long. Try again.",
		"The parcel came too late. Try again.",
		"The harbour closed before you arrived. Try again.",
		"The customer gave up waiting. Try again.",
		"Rush hour was too much this time. Try again.",
		"", "", "",
		// 120
		"",
		"A small driving game for your phone.",
		"Drive through the city in four game modes: rescue, courier, checkpoints and race.",
		"Version 1.0"
	};

	/**
	 * Rescue, Courier, Checkpoints, Race; loadingTexts, winTitles and modeHints list their texts
	 * in the same order.
	 */
	public static final int[] modeTitles = {9, 10, 3, 4};
	/**
	 * Each is the first of four names in a row: 77-80, 81-84, 85-88, 89-92.
	 */
	public static final int[] trackNames = {77, 81, 85, 89};
	// records pages: race times (durations row 0), then checkpoint times (row 1)
	public static final int[] recordTitles = {4, 3};
	/**
	 * The six key lines from " speed up" to " spare key", then "Help".
	 */
	public static final int[] helpTexts = {49, 50, 51, 52, 53, 54, 41};
	public static final int[] loadingTexts = {57, 58, 56, 63};
	public static final int[] optionTexts = {45, 46, 47, 41};
	/**
	 * Missions, Race, Checkpoints, Records, Options, Credits; "Exit" at 8 is not among them.
	 */
	public static final int[] menuTexts = {11, 4, 3, 5, 6, 7};
	public static final int[] carNames = {37, 38, 39, 40};
	public static final int[] statTexts = {18, 19, 20, 21};
	// state 17 pages of the two mission modes: briefing, won, lost
	public static final int[] briefingTexts = {93, 97};
	/**
	 * Each is the first of four texts in a row: won 101-104 and 105-108, lost 109-112 and 113-116.
	 */
	public static final int[] wonTexts = {101, 105};
	public static final int[] lostTexts = {109, 113};
	public static final int[] winTitles = {64, 65, 66, 67};
	/**
	 * 68 "Too late!" serves both mission modes; 69 "Totals" is passed over.
	 */
	public static final int[] loseTitles = {68, 68, 70, 71};
	public static final int[] pauseItems = {28, 31, 35};
	public static final int[] modeHints = {73, 74, 75, 76};

	/**
	 * Reads a byte at a time into memory; a missing resource makes getResourceAsStream return null
	 * and in.read() throw NullPointerException, while an IOException becomes a RuntimeException
	 * carrying only its message.
	 */
	public static final byte[] readResource(String path) {
		try {
			InputStream in = MenuData.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Reads a text file into lines no wider than width pixels, after a screenful of blank lines
	 * so that it scrolls in from below. A line starting with '#' is a heading. Returns the count.
	 */
	public static final int loadLines(String path, String[] lines, boolean[] highlight, int width,
			int screenLines) {
		String text = new String(readResource(path));
		int count = 0;
		// lines and highlight must both hold at least screenLines entries.
		while (count < screenLines) {
			lines[count] = "";
			highlight[count++] = false;
		}

		int start = 0;
		// Text past the end of lines is dropped; count never exceeds lines.length.
		while (start < text.length() && count < lines.length) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}

			// trim also removes a '\r', so CRLF text reads the same.
			String line = text.substring(start, end).trim();
			start = end + 1;
			boolean heading = line.startsWith("#");
			// heading stays set for the whole line, so every wrapped piece of a heading is
			// highlighted.
			if (heading) {
				line = line.substring(1).trim();
			}

			// one line at least, an empty one too
			do {
				int cut = line.length();
				// Cut moves back to the last space before it, or one character when none lies past
				// position 0, so a long word splits mid-word. E.g. "go fast now", too wide whole,
				// tries cut 7, "go fast", then 2, "go".
				while (SaveData.plainSmallFont.stringWidth(line.substring(0, cut)) > width) {
					int space = line.lastIndexOf(' ', cut - 1);
					cut = space > 0 ? space : cut - 1;
				}

				lines[count] = line.substring(0, cut);
				highlight[count++] = heading;
				// The rest starts at the cut, and trim drops the space it was cut at.
				line = line.substring(cut).trim();
			} while (line.length() > 0 && count < lines.length);
		}

		// The count includes the leading blank lines.
		return count;
	}
}
