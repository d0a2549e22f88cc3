/*
 * Holds the game's shared state in static fields and tables: fonts, camera cell values, car
 * statistics, and per-row progression flags, unlock flags and durations. advanceState updates the
 * flag and lock tables after a result and returns a message code. save writes the sound settings,
 * the locks, the flags, the durations and the player name into record 1 of the "MidtownMadness3"
 * record store, and load reads them back in the same byte order. Any change to the layout in one
 * of these two methods must be made in the other.
 */
package app.map;

import java.io.ByteArrayOutputStream;

import bto.sh.TextField;
import game.sound.mobiles.nokia3510.SoundCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData
{
	public static int tickCount;
	public static int options;
	public static long startTime;
	public static int selectedTrack;
	public static int menuIndex;
	public static int state;
	public static int nextState;
	public static TextField playerName = new TextField(4, "NAME");

    public static final int[] splashImages = {0, 1, 2};

    public static Font plainSmallFont;
    public static Font boldSmallFont;
    public static Font boldMediumFont;
    static
    {
    	plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	
    	boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    	
    	boldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static final int[] visibleCells = new int[4];
	public static int[] cellFirstGate;
	public static int[] cellGateCount;
    public static int cellRow = 0;
    // camera cell column (cellRow is its row), and cells across and down the track
    public static int cellColumn;
    public static int cellsAcross;
    public static int cellSize = 0;
    public static int entryCount;
    public static int selectedCar;
    public static Entry[] entries;
    public static int raceCount;

    public static String[] driverNames = {"Mathilda", "Michel", "Madeleine", "Amélie"};

    public static int hintTicks = -1;

	public final static byte[][] trackSlots = 
	{
		{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}
	};

    /**
     * save stores each value as two bytes, so only the low 16 bits survive a save and load; 18 *
     * 1000 = 18000 fits.
     */
    public final static int[][] durations =
    {
	    {18 * 1000, 18 * 1000, 18 * 1000, 18 * 1000},
	    {18 * 1000, 18 * 1000, 18 * 1000, 18 * 1000}
    };
    
    /**
     * Indexed [row][col] by advanceState; cells hold 0, 1 or 2, and advanceState only ever writes
     * 1.
     */
    public final static byte[][] flags = 
    {
    	{0, 0, 0, 0},
    	{1, 1, 0, 0},
    	{0, 0, 0, 0},
    	{1, 1, 0, 0}
    };
    // stat bars of each car, 0..7: speed, acceleration, handling, brakes
    public final static int[][] carStats =
    {
    	{3, 3, 7, 2},
    	{4, 5, 4, 4},
    	{6, 6, 5, 6},
    	{6, 7, 5, 6}
    };
    /**
     * Only entry 0 starts unlocked; advanceState clears the other three.
     */
    public final static boolean[] locked = 
    {
    	false, true, true, true
    };
    public final static int[][] routes = 
    {
    	{4, 3, 8, 2},
    	{6, 5, 1, 4},
    	{7, 6, 4, 8},
    	{7, 7, 4, 8}
    };

	public static final int[][] settings = {
		{3000000, 0x30000, 210, 25, 255},
		{4000000, 0x50000, 150, 50, 128},
		{6000000, 0x60000, 170, 75, 196},
		{6000000, 0x70000, 170, 75, 212}
	};

    public static final String[] keyLabels = {"4", "6", "2", "8", "*", "#"};

    /**
     * Met à jour les drapeaux de progression.
     * 
     * @return un code de message (60 ou 61), ou -1
     */
    public static final int advanceState(int row, int col)
	{
		// Stays -1 unless an unlock below sets 60 or 61; a later assignment replaces an earlier
		// one.
		int result = -1;
		
		// The else-if chain lets at most one of these five rules fire per call. The flags[3][2]
		// rule leaves result unchanged.
		if (flags[1][0] == 2 && flags[1][1] == 2 && locked[1])
		{
			locked[1] = false;
			flags[1][2] = 1;

			result = 60;
		}
		
		else if (flags[1][3] == 2 && flags[0][0] == 0)
		{
			flags[0][0] = 1;
			
			result = 61;
		}
		
		else if (flags[0][3] == 2 && locked[2])
		{
			locked[2] = false;
			
			result = 60;
		}
		
		else if (flags[3][0] == 2 && flags[3][1] == 2 && flags[3][2] == 0)
			flags[3][2] = 1;
		
		else if (flags[3][3] == 2 && flags[2][0] == 0)
		{
			flags[2][0] = 1;
			
			result = 61;
		}

		// Checked on every call, apart from the chain above. It unlocks entry 3 only once column 3
		// of all four rows holds 2, and its 60 overrides any 61 set above.
		if (locked[3])
		{
			boolean complete = true;
			
			for (int i = 0; i < 4; i++)
				if (flags[i][3] != 2)
					complete = false;
			
			if (complete && locked[3])
			{
				locked[3] = false;
				result = 60;
			}
		}
		
		// && binds tighter than ||, so rows 0 and 2 open any next column while rows 1 and 3 only
		// do so from col 2. For example, row 1, col 2 sets flags[1][3] to 1 if it was 0, but row
		// 1, col 0 changes nothing.
		if (col < 3)
			if (row == 0 || row == 1 && col >= 2 || row == 2 || row == 3 && col >= 2)
				if (flags[row][col + 1] == 0)
					flags[row][col + 1] = 1;
		
		return result;
	}

	public static final void load()
	{		
		RecordStore recordStore = null;
		try
		{
			// With false, a missing store throws an exception caught below, so every field keeps
			// its default.
			if ((recordStore = RecordStore.openRecordStore("MidtownMadness3", false)) != null)
			{
				byte[] record = recordStore.getRecord(1);
				
				int index = 0;
				
				SoundCanvas.soundEnabled = (record[index ++] == 1);
				SoundCanvas.muted = (record[index ++] == 1);
				
				for (int i = 0; i < 4; i ++)
					locked[i] = (record[index ++] == 1);
				
				for (int i = 0; i < flags.length; i ++)
					for (int j = 0; j < flags[i].length; j ++)
						flags[i][j] = record[index ++];
					for (int i = 0; i < durations.length; i ++)
						for (int j = 0; j < durations[i].length; j ++)
						{
							// Two bytes, high byte first. The mask on the low byte undoes sign
							// extension: bytes 0x46, 0x50 give 0x4650 = 18000.
							durations[i][j] = (record[index] << 8) & 0xff00 | (record[index + 1] & 0xff);
							index += 2;
						}
				
				// The name is prefixed by a one-byte length. The record is therefore 2 + 4 + 16 +
				// 16 + 1 bytes plus the name.
				int length = record[index ++];
				
				String name = new String(record, index, length);
				
				playerName = new TextField(4, name);
			}
		}
		catch (RecordStoreException e)
		{
			
		}
		finally
		{
			if (recordStore != null)
			{
				try 
				{
					recordStore.closeRecordStore();
				}
                catch (RecordStoreException re) {}
			}
		}
	}
	
    /**
     * Sauvegarde les données dans un fichier d'options
     * Format du fichier:
     * octet 1: 1 si les sons sont activés, sinon 0
     * octet 2: 1 si la musique est arrétée, sinon 0
     * octets 3-6: drapeaux de verrouillage (1 ou 0)
     * ...
     */
	public static final void save()
	{
        RecordStore recordStore = null;
		try
		{
			// true creates the store on the first save.
			recordStore = RecordStore.openRecordStore("MidtownMadness3", true);
			
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			
			bytestream.write((SoundCanvas.soundEnabled) ? 1 : 0);
			bytestream.write((SoundCanvas.muted) ? 1 : 0);
			
			for (int i = 0; i < 4; i ++)
				bytestream.write((locked[i]) ? 1 : 0);
			
				for (int i = 0; i < flags.length; i++)
					for (int j = 0; j < flags[i].length; j++)
						bytestream.write(flags[i][j]);
			
				for (int i = 0; i < durations.length; i ++)
					for (int j = 0; j < durations[i].length; j ++)
					{
						// 18000 = 0x4650 is written as 0x46 then 0x50, the order load reads back.
						bytestream.write((durations[i][j] & 0xff00) >> 8);
						bytestream.write(durations[i][j] & 0xff);
					}
	
			String name = playerName.getText();
			
			// write keeps only the low 8 bits, so the length and each character take one byte.
			bytestream.write(name.length());
			
			for (int i = 0; i < name.length(); i++)
				bytestream.write(name.charAt(i));
			
			byte[] record = bytestream.toByteArray();
			
			// A fresh store gets its first record as ID 1, which is the ID load reads and
			// setRecord overwrites.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(record, 0, record.length);
			else
				recordStore.setRecord(1, record, 0, record.length);
		}
		catch (final Exception exception)
		{
			
		}
		finally
		{
			if (recordStore != null)
			{
				try 
				{
					recordStore.closeRecordStore();
				}
                catch (RecordStoreException re) { }
			}
		}
	}
}
