package org.ellavan.musound.muline;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PCM samples as a WAV: the canonical 44-byte RIFF/WAVE header, then the samples.
 */
public class PCMWavWriter implements AudioFormatWriter {
	private OutputStream out;
	private AudioFormat format;
	private int sampleRate;
	private int dataLength;

	/**
	 * Sets what the header describes and where it is written.
	 * @param out - the stream that receives header and audio data
	 * @param format - the format of the samples
	 * @param sampleRate - samples per second
	 * @param dataLength - the length of the audio data in bytes
	 */
	public void initialize(OutputStream out, AudioFormat format, int sampleRate, int dataLength) {
		this.out = out;
		this.format = format;
		this.sampleRate = sampleRate;
		this.dataLength = dataLength;
	}

	/**
	 * Writes the 44-byte little-endian RIFF/WAVE PCM header.
	 * @throws IOException - when the stream fails
	 */
	public void writeHeader() throws IOException {
		// Bytes per frame: 16-bit stereo gives 2 × 2 = 4.
		int blockAlign = format.channels * ((format.bitsPerSample + 7) / 8);
		out.write("RIFF".getBytes());
		// The RIFF size counts everything after this field: 36 more header bytes plus the data.
		writeInt(36 + dataLength, 4);
		out.write("WAVEfmt ".getBytes());
		writeInt(16, 4);   // size of the fmt chunk
		writeInt(1, 2);    // PCM
		writeInt(format.channels, 2);
		writeInt(sampleRate, 4);
		writeInt(sampleRate * blockAlign, 4);
		writeInt(blockAlign, 2);
		writeInt(format.bitsPerSample, 2);
		out.write("data".getBytes());
		writeInt(dataLength, 4);
	}

	/**
	 * Writes samples in the layout a WAV holds: little-endian, unsigned if 8-bit, signed otherwise.
	 * @param data - the samples, in the format given to initialize
	 * @param offset - index of the first byte to write
	 * @param length - number of bytes to write
	 * @throws IOException - when the stream fails
	 */
	public void writeAudioData(byte[] data, int offset, int length) throws IOException {
		int bytes = (format.bitsPerSample + 7) / 8;
		boolean swap = format.bigEndian && bytes > 1;
		// A WAV is unsigned at 8 bits and signed above, so the sign bit is flipped only where the
		// input differs.
		boolean flipSign = format.signed != (bytes > 1);
		byte[] wav = new byte[length];
		for (int i = 0; i < length; i++) {
			int p = i % bytes;
			// When swapping, length must be whole samples, or the last one reads past offset +
			// length.
			wav[i] = data[offset + i - p + (swap ? bytes - 1 - p : p)];
			if (flipSign && p == bytes - 1) {
				wav[i] ^= 0x80;
			}
		}
		out.write(wav, 0, length);
	}

	private void writeInt(int value, int bytes) throws IOException {
		for (int i = 0; i < bytes; i++) {
			// write(int) keeps the low 8 bits, so this emits value little-endian.
			out.write(value >> (8 * i));
		}
	}
}
