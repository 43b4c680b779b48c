package org.ellavan.musound.muline;

import java.io.IOException;

/**
 * A line that plays the PCM samples written to it, modelled on javax.sound.sampled.SourceDataLine.
 */
public interface OutputAudioLine {
	/**
	 * Opens the line for samples of the given format.
	 * @param format - the format of the samples written
	 * @param bufferSize - the size of the line's buffer in bytes
	 * @throws IOException - when the line can't be opened
	 */
	public void open(AudioFormat format, int bufferSize) throws IOException;

	/**
	 * Lets the line play; nothing plays before.
	 */
	public void start();

	/**
	 * Queues samples for playing, blocking while the line's buffer is full.
	 * @param b - the samples
	 * @param off - index of the first byte to write
	 * @param len - number of bytes to write
	 * @throws IOException - when the samples can't be played
	 */
	public void write(byte[] b, int off, int len) throws IOException;

	/**
	 * Plays what is left in the buffer and returns once everything written has played.
	 * @throws IOException - when the samples can't be played
	 */
	public void drain() throws IOException;

	/**
	 * Stops playing and drops what hasn't played.
	 */
	public void close();
}
