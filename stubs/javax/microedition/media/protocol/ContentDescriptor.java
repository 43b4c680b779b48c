/*
 * Stand-in for MMAPI's ContentDescriptor, missing from MicroEmulator 2.0.4: the members its callers use.
 */
package javax.microedition.media.protocol;

public class ContentDescriptor {
	/** The content type describes the stream; no caller reads it back. */
	public ContentDescriptor(String contentType) {
	}
}
