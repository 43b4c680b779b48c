/*
 * Plays a two-second square-wave tone through a Player built on a custom DataSource rather than a
 * ready-made stream. initMidlet runs once from startApp and starts a ChipPlayer thread, whose
 * playTone generates the samples and passes them to CustomDataSource. The source hands out
 * CustomSourceStream objects, whose read first returns a WAV header one byte per call, then copies
 * from the start of the tone buffer until the announced content length is reached. The stream
 * writes its progress into the shared static logger.
 */
package org.ellavan.musound.muline.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.ellavan.musound.muline.AudioFormat;
import org.ellavan.musound.muline.AudioFormatWriter;
import org.ellavan.musound.muline.OutputAudioLine;
import org.ellavan.musound.muline.PCMWavWriter;

public class DataSourceTest extends MIDlet {
	private Display display;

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
		new Thread(new ChipPlayer()).start();
	}

	public class ChipPlayer implements Runnable {
		public void run() {
			int playTime = 2000;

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

			logger.insert("3\n", logger.size());

			// The locator string only goes to the DataSource constructor; the content comes from
			// audioBuffer through getStreams.
			Player player = Manager.createPlayer(new CustomDataSource(this, "blurb", audioBuffer));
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
			// counter grows 256 per sample and the level flips each time it reaches stepLength,
			// carrying the remainder into the next half period.
			long stepLength = ((sampleRate * precision) / 2) / toneFrequency;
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
	
	/**
	 * Static nested, so it holds the DataSourceTest explicitly: CustomSourceStream is an inner
	 * class that reads the test's format and can only be created through an enclosing instance.
	 */
	public static class CustomDataSource extends DataSource {
		private byte[] audioBuffer;
		final DataSourceTest test;

		public CustomDataSource(DataSourceTest test, String locator, byte[] audioBuffer) {
			super(locator);
			this.test = test;
			this.audioBuffer = audioBuffer;
		}

		public String getContentType() {
			return "audio/x-wav";
		}

		/**
		 * connect, disconnect, start and stop have nothing to do because all data is already in
		 * memory.
		 */
		public void connect() throws IOException {
		}

		public void disconnect() {
		}

		public void start() throws IOException {
		}

		public void stop() throws IOException {
		}

		public SourceStream[] getStreams() {
			// Each call builds a new stream with its own header bytes and read positions starting
			// at zero.
			return new SourceStream[] { test.new CustomSourceStream(audioBuffer) };
		}

		public Control[] getControls() {
			return null;
		}

		public Control getControl(String controlType) {
			return null;
		}
		
	}
	
	class CustomSourceStream implements SourceStream {
			private int index = 0;
			private byte[] buf;
			private int totalIndex = 0;
			/**
			 * read returns -1 once totalIndex reaches this value and getContentLength reports it;
			 * totalIndex counts only tone bytes, not header bytes.
			 */
			private int totalLength = 800044;
			private byte[] audioBuffer;

			public CustomSourceStream(byte[] audioBuffer) {
				this.audioBuffer = audioBuffer;
				AudioFormatWriter formatWriter = new PCMWavWriter();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Only the header goes into baos; it declares sampleRate*100 data bytes (800000 at
				// 8000), while the samples themselves come from audioBuffer in read.
				formatWriter.initialize(baos, format, format.sampleRate, (format.sampleRate * 100));
				try {
					formatWriter.writeHeader();
				} catch (IOException e) {
					e.printStackTrace();
				}
				buf = baos.toByteArray();
			}

			public int read(byte[] b, int offset, int length) throws IOException {

				
				if (totalIndex >= totalLength) {
					logger.setString("Read index: " + totalIndex);
					return -1;
				}

				// setString replaces the whole log text, so during playback only the latest
				// position is shown.
				logger.setString("Index: " + totalIndex);

				// the header is handed out one byte per call
				if (index < buf.length) {
					// read may return fewer bytes than requested, so one byte per call is allowed;
					// index walks through the header before any tone data is returned.
					b[offset] = buf[index++];
					return 1;
				}

				// after the header, the tone is repeated from its start on every read
				int minLength = length >= audioBuffer.length ? audioBuffer.length : length;
				
				// With the 16000-byte tone and a 1000-byte request, minLength is 1000 and each
				// call copies tone bytes 0 to 999; a request over 16000 copies the whole tone.
				System.arraycopy(audioBuffer, 0, b, offset, minLength);
				
				// With 1000-byte reads, totalIndex is 800000 after 800 reads, still below 800044,
				// so the 801st read takes it to 801000 and the next read returns -1.
				totalIndex += minLength;
				return minLength;
			}

			public ContentDescriptor getContentDescriptor() {
				return new ContentDescriptor("audio/wav");
			}

			public long getContentLength() {
				return this.totalLength;
			}

			/**
			 * Suggests 1000-byte reads to the player.
			 */
			public int getTransferSize() {
				return 1000;
			}

			/**
			 * The position is ignored and 0 returned; getSeekType declares the stream not
			 * seekable.
			 */
			public long seek(long position) throws IOException {
				return 0;
			}

			/**
			 * Reports tone bytes handed out so far, without the header bytes.
			 */
			public long tell() {
				return totalIndex;
			}

			public int getSeekType() {
				return SourceStream.NOT_SEEKABLE;
			}

			public Control[] getControls() {
				return new Control[] {};
			}

			public Control getControl(String controlType) {
				return null;
			}

		}


}
