/*
 * Base full-screen canvas whose paint delegates drawing to renderScene, plus a shared static table
 * of tone sounds: loadSound fills the next slot and returns its index, which playSound later uses.
 */
package game.sound.mobiles.nokia3510;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class SoundCanvas extends FullCanvas {
	protected abstract void renderScene(Graphics g);
	
	/** sounds section **/
	public static boolean soundEnabled = true;
	public static boolean muted = false;
	
	/**
	 * Holds eight sounds; a ninth load fails and surfaces as a RuntimeException.
	 */
	private static Sound[] sounds = new Sound[8];
	private static int soundCount = 0;
	
	public static final int loadSound(byte[] soundData){
		try{
			Sound newSound = new Sound(soundData, Sound.FORMAT_TONE);
			newSound.setGain(100);
			sounds[soundCount] = newSound;
			// Returns the slot just filled, so the first sound gets 0 and the second 1.
			return soundCount++;
		}catch(Exception e){
			throw new RuntimeException(e.getMessage());
		}
	}
	public static final void playSound(int soundIndex, int numberLoops){
        // An index of -1 is a no-op.
        if(!soundEnabled || soundIndex == -1 ) return;
        
        try{
            Sound sound2play = sounds[soundIndex];
            sound2play.play(numberLoops);
        }catch(Exception e){
            throw new RuntimeException(e.getMessage());
        }
    }
	/** sounds section end **/
	
	public final void paint(Graphics g) {
		renderScene(g);
	}
}
