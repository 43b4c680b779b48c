package org.ellavan.musound.muline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * An OutputAudioLine on MMAPI: the samples written gather into chunks of the buffer's size,
 * each chunk is wrapped as a WAV and played by a Player of its own, one after another in write order.
 */
public class MidpOutputAudioLine implements OutputAudioLine, PlayerListener {
	/**
	 * Only the first chunkLength bytes of chunk hold samples; chunk is reused once queued, since
	 * queueChunk copies them into a WAV.
	 */
	private AudioFormat format;
	private byte[] chunk;
	private int chunkLength;
	private boolean started;

	/** The players of the chunks not played yet, in write order; the first one plays once started. */
	private Vector players = new Vector();

	/**
	 * Opens the line for samples of the given format.
	 * @param format - the format of the samples written
	 * @param bufferSize - the size of a chunk in bytes
	 * @throws IOException - not thrown here: the players are created as chunks fill
	 */
	public void open(AudioFormat format, int bufferSize) throws IOException {
		this.format = format;
		chunk = new byte[bufferSize];
		chunkLength = 0;
	}

	/**
	 * Lets the line play, starting with the first chunk queued.
	 */
	public synchronized void start() {
		started = true;
		playFirst();
	}

	/**
	 * Queues samples for playing; blocks while a chunk is playing and another one waits.
	 * @param b - the samples
	 * @param off - index of the first byte to write
	 * @param len - number of bytes to write
	 * @throws IOException - when a player can't be created
	 */
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, chunk.length - chunkLength);
			System.arraycopy(b, off, chunk, chunkLength, n);
			chunkLength += n;
			off += n;
			len -= n;
			if (chunkLength == chunk.length) {
				// Waits until at most one player is queued, so at most two chunks are held as
				// players at once.
				waitWhileQueued(1);
				queueChunk();
			}
		}
	}

	/**
	 * Queues the part-filled chunk and returns once everything written has played.
	 * @throws IOException - when a player can't be created
	 */
	public synchronized void drain() throws IOException {
		// The last WAV may be shorter than bufferSize. If start was never called, the wait below
		// lasts until close or an interrupt.
		if (chunkLength > 0) {
			queueChunk();
		}
		waitWhileQueued(0);
	}

	/**
	 * Stops and closes the players left and drops the part-filled chunk.
	 */
	public synchronized void close() {
		for (int i = 0; i < players.size(); i++) {
			((Player) players.elementAt(i)).close();
		}
		players.removeAllElements();
		chunkLength = 0;
		started = false;
		notifyAll();
	}

	/**
	 * Plays the next chunk when a player reaches the end of its chunk.
	 * @param player - the player that posted the event
	 * @param event - the event type
	 * @param eventData - not used
	 */
	public synchronized void playerUpdate(Player player, String event, Object eventData) {
		// Compared by reference: only the END_OF_MEDIA constant itself matches, not an equal
		// string.
		if (event == END_OF_MEDIA) {
			players.removeElement(player);
			player.close();
			playFirst();
			// Wakes write and drain, which wait for the queue to shrink.
			notifyAll();
		}
	}

	private void queueChunk() throws IOException {
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioFormatWriter writer = new PCMWavWriter();
		writer.initialize(wav, format, format.sampleRate, chunkLength);
		writer.writeHeader();
		writer.writeAudioData(chunk, 0, chunkLength);
		// Reset before the player is made, so if that fails these samples are dropped.
		chunkLength = 0;
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(wav.toByteArray()), "audio/x-wav");
			player.addPlayerListener(this);
			players.addElement(player);
		} catch (MediaException e) {
			throw new IOException(e.getMessage());
		}
		// Only the head of the queue is started here; later players are started from playerUpdate
		// when the one before ends.
		if (players.size() == 1) {
			playFirst();
		}
	}

	private void playFirst() {
		if (started && !players.isEmpty()) {
			Player player = (Player) players.firstElement();
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
				players.removeElement(player);  // drop the chunk that can't play and go on with the next
				player.close();
				notifyAll();
				// Each pass removes one player, so this ends at the latest when the queue is
				// empty.
				playFirst();
			}
		}
	}

	private void waitWhileQueued(int count) throws InterruptedIOException {
		while (players.size() > count) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}
}
