package org.ellavan.musound.muline;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes audio data in a file format, such as WAV: first the header, then the samples.
 */
public interface AudioFormatWriter {
	/**
	 * Sets what the header describes and where it is written.
	 * @param out - the stream that receives header and audio data
	 * @param format - the format of the samples
	 * @param sampleRate - samples per second
	 * @param dataLength - the length of the audio data in bytes
	 */
	public void initialize(OutputStream out, AudioFormat format, int sampleRate, int dataLength);

	/**
	 * Writes the header.
	 * @throws IOException - when the stream fails
	 */
	public void writeHeader() throws IOException;

	/**
	 * Writes samples after the header.
	 * @param data - the samples
	 * @param offset - index of the first byte to write
	 * @param length - number of bytes to write
	 * @throws IOException - when the stream fails
	 */
	public void writeAudioData(byte[] data, int offset, int length) throws IOException;
}
