/*
 * Builds a two-second square-wave tone, wraps it in a WAV byte array and plays it with two MIDP
 * players that restart each other. initMidlet runs once from startApp, creates the log, the format
 * and the generator, then hands off to a ChipPlayer thread that calls playTone. playTone writes
 * the header and samples into memory and gives each player its own stream over the same bytes.
 * Listeners make each STARTED event start the other player two seconds later. The static logger
 * TextBox is shared by the MIDlet, the listeners and their threads.
 */
package org.ellavan.musound.muline.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.ellavan.musound.muline.AudioFormat;
import org.ellavan.musound.muline.AudioFormatWriter;
import org.ellavan.musound.muline.OutputAudioLine;
import org.ellavan.musound.muline.PCMWavWriter;

public class AudioPlayerChainTest extends MIDlet {
	private Display display;

	/**
	 * Static so the listener callbacks and the threads they spawn can write to the same log; it is
	 * assigned only in initMidlet, so it is null until the first startApp.
	 */
	public static TextBox logger;

	private AudioFormat format;
	private OutputAudioLine line;
	private SquareWaveGenerator generator;

	public int SILENCE = -1;
	public int C4 = 523;
	public int D4 = 587;
	public int E4 = 659;


	/**
	 * Calls initMidlet() on the first start, otherwise logs that the player resumes.
	 * @throws MIDletStateChangeException - when the MIDlet can't change state
	 */
	protected void startApp() throws MIDletStateChangeException {
		// display stays null only until initMidlet runs, so a later startApp just logs instead of
		// building a second log and player thread.
		if (display == null) {  // first start
			initMidlet();
		} else {
			logger.insert("Resuming player...\n", logger.size());
		}
	}


	/**
	 * Logs whether streamable contents and mixing are supported by the player,
	 * shows the log and starts the tone player thread.
	 */
	protected void initMidlet() {
		display = Display.getDisplay(this);
		logger = new TextBox("Musound Core Example", "", 50000, TextField.ANY);
		logger.insert("streamable.contents: " + System.getProperty("streamable.contents") + "\n", logger.size());
		logger.insert("supports.mixing : " + System.getProperty("supports.mixing") + "\n", logger.size());
		display.setCurrent(logger);

		format = new AudioFormat(8000, 8, 1, false, false);
		generator = new SquareWaveGenerator(format.sampleRate);
		// Playback runs on its own thread so startApp returns without waiting on playTone, which
		// sleeps ten seconds.
		new Thread(new ChipPlayer()).start();
	}

	public class ChipPlayer implements Runnable {
		public void run() {
			int playTime = 2000;

			// Volume 5 on the 0–100 scale gives an amplitude of (5*127)/100 = 6, so the unsigned
			// samples alternate between 134 and 122 around 128.
			playTone(C4, playTime, 5);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	public void playTone(int toneFrequency, int duration, int volume) {
		if (toneFrequency == SILENCE) {
			// TODO: Needs specialized silence method
			toneFrequency = D4;
		}
		byte[] audioBuffer = generator.generate(toneFrequency, duration, volume, format.signed);
		try {
			logger.insert("1\n", logger.size());
			System.out.println("audioBuffer.length : " + audioBuffer.length);

			AudioFormatWriter writer = new PCMWavWriter();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			System.out.println("av 0 ");

			// The writer gets the output stream, format, rate and sample count before writeHeader
			// and writeAudioData run, and those two write into bos in that order, header first.
			writer.initialize(bos, format, format.sampleRate, audioBuffer.length);
			System.out.println("av 0.1 ");
			writer.writeHeader();

			System.out.println("av 0.2 ");
			writer.writeAudioData(audioBuffer, 0, audioBuffer.length);

			// WAV the first...

			System.out.println("bos size : " + bos.size());
			logger.insert("bos size : " + bos.size() + " \n", logger.size());

			logger.insert("3\n", logger.size());
			// Each player reads its own stream over a separate copy of the bytes, so reading by
			// one player does not move the position the other reads from.
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

			final Player player = Manager.createPlayer(bis, "audio/x-wav");
			ByteArrayInputStream bis2 = new ByteArrayInputStream(bos.toByteArray());
			final Player player2 = Manager.createPlayer(bis2, "audio/x-wav");

			final long playerStartTime = System.currentTimeMillis();
			player.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player source, String eventType, Object eventData) {
						logger.insert("\nPlayer event type: " + eventType + "\n",
								logger.size());
						System.out.println("\nPlayer event type: "
								+ eventType);
						System.out
								.println("1a " + (System.currentTimeMillis() - playerStartTime));

					// once the first player has started, start the second one two seconds later
					if (eventType != END_OF_MEDIA) {
						if (eventType ==  STARTED) {
							// The two-second wait runs on a new thread so playerUpdate returns at
							// once; with the 2000 ms tone, player2 starts about when player
							// reaches its end.
							Runnable runnable = new Runnable() {
								public void run() {
									try {
										Thread.sleep(2000);
										System.out 
												.println("1 " + (System.currentTimeMillis() - playerStartTime));
										player2.start();
										System.out
												.println("1 " + (System.currentTimeMillis() - playerStartTime));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
	
							new Thread(runnable).start();
						}
					}
				}
			});
			player2.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player source, String eventType, Object eventData) {
						logger.insert("\nPlayer event type: " + eventType + "\n",
								logger.size());

					// once the second player has started, restart the first one two seconds later
					if (eventType != END_OF_MEDIA) {
						if (eventType ==  STARTED) {
							Runnable runnable = new Runnable() {
								public void run() {
									try {
										Thread.sleep(2000);
										System.out.println("2 " + (System.currentTimeMillis() - playerStartTime));
										player.start();
										System.out.println("2 " + (System.currentTimeMillis() - playerStartTime));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};

							new Thread(runnable).start();
						}
					}
				}
			});

			logger.insert("Starting\n", logger.size());
			
			// Starting the first player begins the chain; the sleep then holds the ChipPlayer
			// thread ten seconds before logging.
			player.start();
			Thread.sleep(10000);
			logger.insert("\nStarted...\n", logger.size());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method does nothing.
	 */
	protected void pauseApp() {
	}


	/**
	 * This method does nothing.
	 * @param unconditional - not used
	 * @throws MIDletStateChangeException - when the MIDlet can't change state
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * A square wave generator which can produce square waves at different frequencies and volumes.
	 * The generate(..) method has a mix parameter which can be used to mix with existing bufferData.
	 */
	private class SquareWaveGenerator {
		/**
		 * counter is a field, so the wave's phase carries over from one generate call to the next
		 * until reset sets it back to zero.
		 */
		private long counter = 0;
		private int sampleRate;
		
		public SquareWaveGenerator(int sampleRate) {
			this.sampleRate = sampleRate;
		}
		
		public void reset() {
			this.counter = 0;
		}
		
		public void generate(byte[] buffer, int offset, int length, int toneFrequency, int volume, boolean signed, boolean mixed) {
			long precision = 256;
			// counter grows by precision (256) per sample and the level flips once it reaches
			// stepLength. For C4 at 8000: stepLength = (8000*256/2)/523 = 1957; counter reaches
			// 2048 after eight samples, so the flip happens after sample 8 is written and 91
			// carries into the next half period.
			long stepLength = ((sampleRate * precision) / 2) / toneFrequency;
			// volume runs 0–100 and maps to 0–127; at 100 the unsigned samples become
			// (byte)(127-128) = 255 and (byte)(-127-128) = 1.
			byte realVolume = (byte) ((volume * 127) / 100);
			byte signOffset = 0;
			if (!signed) {
				signOffset = (byte) 0x80;
			}
			for (int i = 0; i < length; i++) {
				if (mixed) {
					buffer[i + offset] = (byte) (buffer[i + offset] + realVolume +  (signed ? 0 : -128));
				} else {
					buffer[i + offset] = (byte) (realVolume + signOffset);
				}
				
				if (counter >= stepLength) {
					realVolume = (byte)-realVolume; // reverse volume
					counter -= stepLength;
				} else {
					counter += precision;
				}
			}
		}

		public int getDurationFromSize(int size) {
			int duration = ((size * 1000) / (sampleRate));
			return duration;
		}

		public int getSizeFromDuration(int duration) {
			int samples = ((sampleRate * duration) / 1000);
			return samples;
		}

		public byte[] generate(int toneFrequency, int duration, int volume, boolean signed) {
			int samples = getSizeFromDuration(duration);
			byte[] buffer = new byte[samples];
			generate(buffer, 0, samples, toneFrequency, volume, signed, false);
			return buffer;
		}


	}

}
