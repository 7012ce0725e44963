/*
 * Tests PackageWraper over a real socket whose peer writes every byte back, so whatever is sent
 * returns as the next packet received. The round trip sends a 1000-byte packet carrying a
 * 20000-byte inline stream and reads both back. The second test alters one echoed byte and expects
 * recvRawBuf to refuse the packet with a crc32 message.
 */
package cn.ixdevik.android.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The framing of a packet and its inline stream, sent back by an echo at the other end of the socket. */
@RunWith(RobolectricTestRunner.class)
public class PackageWraperTest {

	/** Connects to an echo that inverts the byte at position flip (-1: none). */
	private static PackageWraper echo(final int flip) throws IOException {
		// Port 0 lets the system choose a free port, which is read back for addTargetHost below.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					for (int b, i = 0; (b = in.read()) >= 0; i++) {
						// ~b flips every bit of that one byte, so the packet comes back altered
						// but with the same length.
						out.write(i == flip ? ~b : b);
					}
					server.close();
				} catch (IOException e) {
				}
			}
		}.start();
		PackageWraper wraper = new PackageWraper();
		wraper.addTargetHost("127.0.0.1", server.getLocalPort());
		wraper.connect();
		return wraper;
	}

	private static PackageWraper.RawBuf raw(int size) {
		PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
		raw.type = 300;
		raw.buffer = new byte[size];
		// Seeding the Random with the size makes the bytes repeatable, so calling raw(1000) again
		// gives an equal buffer to compare against.
		new Random(size).nextBytes(raw.buffer);
		return raw;
	}

	@Test
	public void packetWithInlineStreamRoundTrips() throws IOException {
		PackageWraper wraper = echo(-1);
		byte[] stream = raw(20000).buffer;
		wraper.newStream(stream.length);
		wraper.sendRawBuf(raw(1000));
		wraper.pushStream(stream, 0, stream.length);

		PackageWraper.RawBuf got = wraper.recvRawBuf();
		assertEquals(300, got.type);
		assertEquals(300, got.embtype);
		assertArrayEquals(raw(1000).buffer, got.buffer);
		assertEquals(stream.length, wraper.availableOfStream());
		byte[] pulled = new byte[stream.length];
		// The loop adds up partial reads, writing each one at offset n, until endOfStream reports
		// that the whole stream has been pulled.
		for (int n = 0; !wraper.endOfStream(); ) {
			n += wraper.pullStream(pulled, n, pulled.length - n);
		}
		assertArrayEquals(stream, pulled);
		wraper.shutdown();
	}

	@Test
	public void wrongCrc32IsRefused() throws IOException {
		// Byte 500 lies inside the 1000-byte payload, so the packet's framing stays intact and
		// only its content changes.
		final PackageWraper wraper = echo(500);
		wraper.sendRawBuf(raw(1000));
		IOException e = assertThrows(IOException.class, () -> wraper.recvRawBuf());
		assertTrue(e.getMessage(), e.getMessage().contains("crc32"));
		wraper.shutdown();
	}
}
