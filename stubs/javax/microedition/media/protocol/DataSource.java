/*
 * Stand-in for MMAPI's DataSource, missing from MicroEmulator 2.0.4: the members its callers use.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

public abstract class DataSource implements Controllable {
	/** The locator names the source; no caller reads it back. */
	public DataSource(String locator) {
	}

	public abstract String getContentType();

	public abstract void connect() throws IOException;

	public abstract void disconnect();

	public abstract void start() throws IOException;

	public abstract void stop() throws IOException;

	public abstract SourceStream[] getStreams();
}
