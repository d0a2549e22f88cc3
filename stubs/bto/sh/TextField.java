package bto.sh;

/**
 * Small outside utility package, written from its callers: keypad name entry. Pressing a digit
 * again within the pause steps through its letters; the letter is committed after the pause or
 * by another digit.
 */
public final class TextField {
	private static final String[] KEYS = {
		" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
	};
	private static final long PAUSE = 1000L;

	private final int maxLength;
	private final StringBuffer text;
	private int pendingKey = -1;
	private int pendingIndex;
	private long pendingSince;

	public TextField(int maxLength, String text) {
		this.maxLength = maxLength;
		this.text = new StringBuffer(text.length() > maxLength ? text.substring(0, maxLength) : text);
	}

	/** Takes the character code '0'..'9' of a pressed digit key. */
	public void insert(int code) {
		int key = code - '0';
		if (key == pendingKey) {
			pendingIndex = (pendingIndex + 1) % KEYS[key].length();
		} else {
			commit();
			if (text.length() >= maxLength) {
				return;
			}
			pendingKey = key;
			pendingIndex = 0;
		}
		pendingSince = System.currentTimeMillis();
	}

	/** Commits the pending letter once the pause has passed. */
	public void update() {
		if (pendingKey != -1 && System.currentTimeMillis() - pendingSince > PAUSE) {
			commit();
		}
	}

	/** Removes the pending letter, else the last letter. */
	public void cycle() {
		if (pendingKey != -1) {
			pendingKey = -1;
		} else if (text.length() > 0) {
			text.setLength(text.length() - 1);
		}
	}

	public char getPendingChar() {
		return pendingKey == -1 ? '\0' : KEYS[pendingKey].charAt(pendingIndex);
	}

	public String getText() {
		return text.toString();
	}

	private void commit() {
		if (pendingKey != -1) {
			text.append(getPendingChar());
			pendingKey = -1;
		}
	}
}
