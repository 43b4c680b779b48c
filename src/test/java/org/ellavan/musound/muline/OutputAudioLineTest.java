/*
 * Exercises MidpOutputAudioLine directly and checks the speaker files; the speaker helpers here
 * are shared with MidletsTest.
 */
package org.ellavan.musound.muline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class OutputAudioLineTest {
	/** Clears the speaker stand-in (stubs/asound.conf), that writes one file a line opened. */
	static void clearSpeaker() {
		for (File file : speakerFiles()) {
			file.delete();
		}
	}

	/** What reached the speaker stand-in, in the order its lines were opened, as the unsigned samples played. */
	static byte[] speaker() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		for (File file : speakerFiles()) {
			for (byte b : Files.readAllBytes(file.toPath())) {
				played.write(b ^ 0x80);
			}
		}
		return played.toByteArray();
	}

	private static File[] speakerFiles() {
		File[] files = new File("target").listFiles((dir, name) -> name.startsWith("speaker.raw"));
		// listFiles returns files in no set order, so they are sorted by name.
		Arrays.sort(files);
		return files;
	}

	@Test
	public void playsNothingBeforeStartAndAllWrittenByDrain() throws Exception {
		clearSpeaker();
		// With 1000-byte chunks, the 1400 bytes before start queue one chunk, which stays silent.
		// The later writes queue two more full chunks, and drain queues the last 500 bytes. i %
		// 251 keeps the chunk boundaries from lining up with the pattern.
		byte[] samples = new byte[3500];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (byte) (i % 251);
		}
		OutputAudioLine line = new MidpOutputAudioLine();
		// Unsigned 8-bit is already the WAV layout, so PCMWavWriter passes the bytes through
		// unchanged.
		line.open(new AudioFormat(8000, 8, 1, false, false), 1000);
		line.write(samples, 0, 1400);
		Thread.sleep(500);
		assertEquals(0, speaker().length);

		line.start();
		line.write(samples, 1400, 700);
		line.write(samples, 2100, 1400);
		line.drain();
		assertArrayEquals(samples, speaker());
		line.close();
	}
}
