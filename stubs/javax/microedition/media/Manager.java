/*
 * Stand-in for MMAPI's Manager, shadowing MicroEmulator 2.0.4's, whose WAV player never posts
 * STARTED and plays only once, and which has no createPlayer(DataSource). It hands out ClipPlayers.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

public final class Manager {
	private Manager() {
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return new ClipPlayer(stream, type);
	}

	/** Connects and starts the source, and plays its first stream, read until it ends, as content of the source's type. */
	public static Player createPlayer(DataSource source) throws IOException, MediaException {
		source.connect();
		source.start();
		SourceStream stream = source.getStreams()[0];
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[stream.getTransferSize()];
		for (int n; (n = stream.read(buffer, 0, buffer.length)) != -1; ) {
			content.write(buffer, 0, n);
		}
		return createPlayer(new ByteArrayInputStream(content.toByteArray()), source.getContentType());
	}
}
