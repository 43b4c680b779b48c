package org.ellavan.musound.muline.test;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.ellavan.musound.muline.AudioFormat;
import org.ellavan.musound.muline.MidpOutputAudioLine;
import org.ellavan.musound.muline.OutputAudioLine;

/**
 * This midlet demonstrates how to create sounds with the AudioLine api.
 */
public class MidpOutputAudioLineTest extends MIDlet {
	private Display display;

	private AudioFormat format;
	private OutputAudioLine line;
	private SquareWaveGenerator generator;

	public static TextBox logger;

	public int SILENCE = -1;
	public int C4 = 523;
	public int D4 = 587;
	public int E4 = 659;


	/**
	 * Calls initMidlet() on the first start, otherwise logs that the player resumes.
	 * @throws MIDletStateChangeException - when the MIDlet can't change state
	 */
	protected void startApp() throws MIDletStateChangeException {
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

		new Thread(new ChipPlayer()).start();
	}

	public class ChipPlayer implements Runnable {
		public void run() {
			// Format, generator and line are all set on this thread before the first playTone,
			// which uses all three.
			format = new AudioFormat(8000, 8, 1, false, false);
			int bufferSizeInMilliSeconds = 200;
			// Bits are rounded up to whole bytes: 8000 * 1 * 1 = 8000 bytes per second, so 200 ms
			// gives a 1600-byte line buffer.
			int bytesPerSecond = format.sampleRate * format.channels * ((format.bitsPerSample + 7) / 8);
			int bufferSize = (bufferSizeInMilliSeconds * bytesPerSecond) / 1000;

			generator = new SquareWaveGenerator(format.sampleRate);
			line = new MidpOutputAudioLine();
			try {
				line.open(format, bufferSize);
				// The line is opened and started before the first write.
				line.start();

				int playTime = 200;
				int silenceTime = 100;

				playTone(C4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(C4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(C4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(D4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(E4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);

				playTone(D4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(C4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(E4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(D4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(D4, playTime, 100);
				playTone(SILENCE, silenceTime, 100);
				playTone(C4, playTime, 100);
				// Between these two C4 calls the counter carries over, but each call starts again
				// on the positive half.
				playTone(C4, playTime, 100);

				line.drain();
				Thread.sleep(5000);
				line.close();

				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}


	public void playTone(int toneFrequency, int duration, int volume) {
		try {
			if (toneFrequency == SILENCE) {
				// 100 ms at 8000 Hz gives 800 centre-level bytes. The generator is not used, so
				// its counter keeps the phase from the last tone.
				int samples = generator.getSizeFromDuration(duration);
				byte[] voidBuffer = new byte[samples];
				for (int i = 0; i < samples; i++) {
					voidBuffer[i] = (byte) (format.signed ? 0 : 0x80);  // the centre level
				}
				line.write(voidBuffer, 0, samples);
				return;
			}
			byte[] audioBuffer = generator.generate(toneFrequency, duration, volume, format.signed);
			line.write(audioBuffer, 0, audioBuffer.length);
		} catch (IOException e) {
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
			long stepLength = ((sampleRate * precision) / 2) / toneFrequency;
			byte realVolume = (byte) ((volume * 127) / 100);
			byte signOffset = 0;
			if (!signed) {
				signOffset = (byte) 0x80;
			}
			for (int i = 0; i < length; i++) {
				if (mixed) {
					// Sums wrap through the byte cast and are not clipped.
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
			// 8000 * 200 / 1000 = 1600 samples. At 8000 Hz, sampleRate * duration overflows int
			// past about 268 seconds.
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
