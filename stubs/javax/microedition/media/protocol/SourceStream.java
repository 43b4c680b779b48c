/*
 * Stand-in for MMAPI's SourceStream, missing from MicroEmulator 2.0.4: the members its callers use.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

public interface SourceStream extends Controllable {
	int NOT_SEEKABLE = 0;

	int read(byte[] b, int off, int len) throws IOException;

	ContentDescriptor getContentDescriptor();

	long getContentLength();

	int getTransferSize();

	long seek(long where) throws IOException;

	long tell();

	int getSeekType();
}
