package org.ellavan.musound.muline;

/**
 * The layout of PCM samples, in the order of javax.sound.sampled.AudioFormat.
 */
public class AudioFormat {
	/** Samples per second and channel. */
	public final int sampleRate;
	/** Bits in one sample of one channel. */
	public final int bitsPerSample;
	/** Number of interleaved channels. */
	public final int channels;
	/** Whether samples are signed, otherwise unsigned. */
	public final boolean signed;
	/** Whether samples of more than 8 bits are big-endian, otherwise little-endian. */
	public final boolean bigEndian;

	/**
	 * Creates a PCM audio format.
	 * @param sampleRate - samples per second and channel
	 * @param bitsPerSample - bits in one sample
	 * @param channels - number of channels
	 * @param signed - true for signed samples
	 * @param bigEndian - true for big-endian samples
	 */
	public AudioFormat(int sampleRate, int bitsPerSample, int channels, boolean signed, boolean bigEndian) {
		// No value is checked here. PCMWavWriter rounds bitsPerSample up to whole bytes, so 12
		// bits take 2, and 8-bit samples are never byte-swapped whatever bigEndian says.
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channels = channels;
		this.signed = signed;
		this.bigEndian = bigEndian;
	}
}
