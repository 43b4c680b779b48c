/*
 * Launches each MIDlet in a child JVM and polls the speaker files through OutputAudioLineTest's
 * helpers until enough samples arrive or a deadline passes. It then compares them with a square
 * wave that square rebuilds byte for byte.
 */
package org.ellavan.musound.muline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Runs each MIDlet in MicroEmulator headless, as its README command does, and reads what reached the speaker. */
public class MidletsTest {
	/**
	 * Frequencies in Hz, passed to square.
	 */
	private static final int C4 = 523, D4 = 587, E4 = 659;

	/** Runs the MIDlet until the speaker has received the given number of samples, or a minute has passed. */
	private static byte[] play(String midlet, int samples) throws Exception {
		// Removes files from earlier runs, so speaker() returns only what this MIDlet plays.
		OutputAudioLineTest.clearSpeaker();
		// The child JVM gets the test's own class path, and its output goes to a log file named
		// after the MIDlet.
		Process emulator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless",
				"org.ellavan.musound.muline.test." + midlet)
				.redirectErrorStream(true).redirectOutput(new File("target/" + midlet + ".log")).start();
		try {
			long end = System.currentTimeMillis() + 60000;
			// Polls every 200 ms until the requested number of samples has arrived or 60 s have
			// passed; on timeout the shorter result is returned and left for the test to reject.
			while (OutputAudioLineTest.speaker().length < samples && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			return OutputAudioLineTest.speaker();
		} finally {
			// Waits for the emulator to exit, so it can't keep writing into the next test's
			// speaker files.
			emulator.destroy();
			emulator.waitFor();
		}
	}

	/** Writes what the MIDlets' SquareWaveGenerator makes at 8000 Hz, unsigned, its counter carried over. */
	private static void square(ByteArrayOutputStream out, long[] counter, int frequency, int samples, int volume) {
		// For 523 Hz: 8000 * 256 / 2 = 1024000, and 1024000 / 523 = 1957 in integer division. The
		// counter grows by 256 per sample and the level flips once the counter reaches that step.
		long stepLength = (8000 * 256 / 2) / frequency;
		// Volume 100 gives level 127 (bytes 255 and 1 after adding 0x80); volume 5 gives 635 / 100
		// = 6 (bytes 134 and 122).
		int level = (volume * 127) / 100;
		for (int i = 0; i < samples; i++) {
			// The sample is written before the flip check, so a fresh counter starts each tone on
			// the positive level.
			out.write(level + 0x80);
			if (counter[0] >= stepLength) {
				level = -level;
				counter[0] -= stepLength;
			} else {
				counter[0] += 256;
			}
		}
	}

	@Test
	public void midpOutputAudioLineTestPlaysTheWholeMelody() throws Exception {
		int[] melody = { C4, 0, C4, 0, C4, 0, D4, 0, E4, 0, D4, 0, C4, 0, E4, 0, D4, 0, D4, 0, C4, C4 };
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		long[] counter = new long[1];
		for (int i = 0; i < melody.length; i++) {
			// A 0 is a rest of 800 samples at the unsigned midpoint 0x80.
			if (melody[i] == 0) {
				byte[] silence = new byte[800];
				Arrays.fill(silence, (byte) 0x80);
				expected.write(silence, 0, 800);
			} else {
				// The same counter runs through all notes, so the wave's phase carries over from
				// note to note.
				square(expected, counter, melody[i], 1600, 100);
			}
		}
		// 10 rests * 800 + 12 notes * 1600 = 27200 samples.
		assertArrayEquals(expected.toByteArray(), play("MidpOutputAudioLineTest", 27200));
	}

	@Test
	public void audioPlayerChainTestHandsTheToneOnBetweenItsPlayers() throws Exception {
		ByteArrayOutputStream tone = new ByteArrayOutputStream();
		// A fresh counter for one 16000-sample tone; every whole 16000-sample block played must
		// equal it, and a trailing partial block is not checked.
		square(tone, new long[1], C4, 16000, 5);
		byte[] played = play("AudioPlayerChainTest", 3 * 16000);
		assertTrue(played.length >= 3 * 16000);
		for (int at = 0; at + 16000 <= played.length; at += 16000) {
			assertArrayEquals(tone.toByteArray(), Arrays.copyOfRange(played, at, at + 16000));
		}
	}

	@Test
	public void dataSourceTestPlaysTheHundredSecondsItsHeaderDeclares() throws Exception {
		ByteArrayOutputStream tone = new ByteArrayOutputStream();
		square(tone, new long[1], C4, 1000, 5);
		// 800000 samples at 8000 Hz is 100 s. The length must match exactly, and only the first
		// 1000 samples are compared.
		byte[] played = play("DataSourceTest", 800000);
		assertEquals(800000, played.length);
		assertArrayEquals(tone.toByteArray(), Arrays.copyOf(played, 1000));
	}
}
