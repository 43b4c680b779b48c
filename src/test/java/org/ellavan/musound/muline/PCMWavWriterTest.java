/*
 * Writes small WAVs with PCMWavWriter. One test parses the result back with Java Sound and checks
 * header fields; the other strips the header and checks how sample bytes are converted.
 */
package org.ellavan.musound.muline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class PCMWavWriterTest {
	@Test
	public void javaSoundReadsTheWavAsWritten() throws Exception {
		byte[] samples = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioFormatWriter writer = new PCMWavWriter();
		// The header takes the rate parameter 11025, not the format's 22050. Byte rate is 11025 *
		// 4 = 44100, and block align is 2 channels * 2 bytes = 4.
		writer.initialize(out, new AudioFormat(22050, 16, 2, true, false), 11025, samples.length);
		writer.writeHeader();
		writer.writeAudioData(samples, 0, samples.length);

		AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(out.toByteArray()));
		javax.sound.sampled.AudioFormat format = wav.getFormat();
		ByteBuffer header = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44 + samples.length, out.size());
		// The RIFF size counts everything after its own field: 36 + 12 = 48.
		assertEquals(36 + samples.length, header.getInt(4));
		assertEquals(44100, header.getInt(28));
		assertEquals(4, header.getShort(32));
		assertEquals(javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
		assertEquals(11025f, format.getSampleRate(), 0f);
		assertEquals(2, format.getChannels());
		assertEquals(16, format.getSampleSizeInBits());
		assertEquals(4, format.getFrameSize());
		// 12 bytes / 4 bytes per frame = 3 frames.
		assertEquals(3, wav.getFrameLength());
		byte[] read = new byte[samples.length];
		assertEquals(samples.length, wav.read(read));
		// Signed little-endian 16-bit needs no conversion, so the bytes read back as written.
		assertArrayEquals(samples, read);
	}

	@Test
	public void convertsSamplesToTheWavLayout() throws Exception {
		// Big-endian 16-bit swaps each byte pair. Signed 8-bit flips the top bit: 0 becomes 0x80,
		// -128 becomes 0, and 127 becomes 0xff.
		assertArrayEquals(new byte[] { 2, 1, 4, 3 }, wavData(new AudioFormat(8000, 16, 1, true, true), new byte[] { 1, 2, 3, 4 }));
		assertArrayEquals(new byte[] { (byte) 0x80, 0, (byte) 0xff }, wavData(new AudioFormat(8000, 8, 1, true, false), new byte[] { 0, -128, 127 }));
	}

	private static byte[] wavData(AudioFormat format, byte[] samples) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioFormatWriter writer = new PCMWavWriter();
		writer.initialize(out, format, format.sampleRate, samples.length);
		writer.writeHeader();
		writer.writeAudioData(samples, 0, samples.length);
		// Drops the 44-byte header, leaving only the converted samples.
		return Arrays.copyOfRange(out.toByteArray(), 44, out.size());
	}
}
