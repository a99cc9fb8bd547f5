/*
 * Stand-in for sun.audio.AudioStream, which current JDKs dropped: a sound
 * file stream for AudioPlayer.player.start(). Only what vAIM calls.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A sound file (such as sounds/sound1.au) to hand to AudioPlayer.
 */
public class AudioStream extends FilterInputStream {

	/**
	 * Wraps the file's stream; buffered so that its header can be read twice.
	 */
	public AudioStream(InputStream in) throws IOException {
		super(new BufferedInputStream(in));
	}
}
