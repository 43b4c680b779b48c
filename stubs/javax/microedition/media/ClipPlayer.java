/*
 * Stand-in, not part of MMAPI: the Player that the stand-in Manager hands out. It plays a WAV
 * through a javax.sound.sampled Clip, posts STARTED, STOPPED, END_OF_MEDIA and CLOSED, and plays
 * again from the beginning when started after the end.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

class ClipPlayer implements Player, LineListener {
	private final Clip clip;
	private final String type;
	private final Vector<PlayerListener> listeners = new Vector<>();
	private boolean closed;

	ClipPlayer(InputStream stream, String type) throws MediaException {
		if (!"audio/x-wav".equals(type)) {
			throw new MediaException("Cannot play " + type);
		}
		this.type = type;
		try {
			clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(stream));
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		clip.addLineListener(this);
	}

	public void update(LineEvent event) {
		if (event.getType() == LineEvent.Type.STOP && clip.getFramePosition() >= clip.getFrameLength()) {
			long end = getMediaTime();
			clip.setFramePosition(0);
			post(PlayerListener.END_OF_MEDIA, end);
		}
	}

	public void start() {
		if (!clip.isRunning()) {
			clip.start();
			post(PlayerListener.STARTED, getMediaTime());
		}
	}

	public void stop() {
		if (clip.isRunning()) {
			clip.stop();
			post(PlayerListener.STOPPED, getMediaTime());
		}
	}

	public void close() {
		clip.close();
		closed = true;
		post(PlayerListener.CLOSED, null);
	}

	private void post(String event, Object data) {
		for (PlayerListener listener : listeners) {
			listener.playerUpdate(this, event, data);
		}
	}

	public void realize() {
	}

	public void prefetch() {
	}

	public void deallocate() {
	}

	/**
	 * The count is ignored here, so each start plays the clip once; in MMAPI it sets how many
	 * times the media plays.
	 */
	public void setLoopCount(int count) {
	}

	public long setMediaTime(long now) {
		clip.setMicrosecondPosition(now);
		return getMediaTime();
	}

	public long getMediaTime() {
		return clip.getMicrosecondPosition();
	}

	public long getDuration() {
		return clip.getMicrosecondLength();
	}

	/**
	 * States begin at PREFETCHED here, whereas an MMAPI player from createPlayer starts UNREALIZED
	 * and is moved on by realize and prefetch, which are empty here.
	 */
	public int getState() {
		return closed ? CLOSED : clip.isRunning() ? STARTED : PREFETCHED;
	}

	public String getContentType() {
		return type;
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String type) {
		return null;
	}
}
