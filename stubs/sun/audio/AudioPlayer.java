/*
 * Stand-in for sun.audio.AudioPlayer, which current JDKs dropped. It plays
 * the stream through javax.sound.sampled, and stays silent where the
 * machine has no sound device. Only what vAIM calls.
 */
package sun.audio;

import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays sounds in the background.
 */
public class AudioPlayer {

	/**
	 * The one player.
	 */
	public static final AudioPlayer player = new AudioPlayer();

	/**
	 * Starts playing a sound; returns at once.
	 */
	public void start(InputStream in) {
		try {
			final Clip clip = AudioSystem.getClip();
			clip.addLineListener(new LineListener() {
				public void update(LineEvent e) {
					if (e.getType() == LineEvent.Type.STOP) clip.close();
				}
			});
			clip.open(AudioSystem.getAudioInputStream(in));
			clip.start();
		} catch (Exception e) {
			// no sound device, or a file it can't play: stay silent
		}
	}
}
