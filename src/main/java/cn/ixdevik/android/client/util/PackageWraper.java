/*
 * Frames messages over one TCP connection to the first reachable host in an address pool. Each
 * frame is a two-byte length, a serialized PackageSummary holding size, CRC32 and pending stream
 * size, then four varints and the payload. sendRawBuf and recvRawBuf write and check that layout.
 * After a frame announces a stream size, raw bytes move unframed through pushStream or pullStream,
 * and mStreamSize counts what remains. connect must succeed before any send, receive or stream
 * call, because it creates the data streams.
 */
package cn.ixdevik.android.client.util;

import android.util.Log;

import cn.ixdevik.protocol.Package.PackageSummary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class PackageWraper {

    static private final String TAG = "PackageWraper";

    /**
     * One message: its type, an embedded type (set to type on send when it is 0) and the payload
     * bytes.
     */
    public static class RawBuf {
        public int type = 0; // raw type
        public int embtype = 0; // embedded raw type, the raw content after Varints
        public byte[] buffer = null; // raw buffer
    }

    /**
     * Shared checksum state, reset at each use, so two sums must not be computed on it at the same
     * time.
     */
    private CRC32 mCRC32Sum = new CRC32();
    private Socket mSocket = null;
    private DataInputStream mInputStream = null;
    private DataOutputStream mOutputStream = null;

    private List<InetSocketAddress> mAddressPool = new ArrayList<InetSocketAddress>();

    // the stream currently processing has mStreamSize bytes remaining.
    private int mStreamSize = 0;

    /**
     * Closes the socket, then the streams; the fields keep the closed objects, isConnect then
     * reports false, and connect can run again.
     */
    public void shutdown() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addTargetHost(InetSocketAddress address) {
        // Unresolved addresses are skipped, so only hosts whose name lookup succeeded enter the
        // pool.
        if (address != null && !address.isUnresolved()) {
            mAddressPool.add(address);
        }
    }

    public void addTargetHost(String host, int port) {
        // A null host or port 0 is ignored; the InetSocketAddress constructor tries to resolve the
        // name, and the other overload drops a failed lookup.
        if (host != null && port != 0) {
            InetSocketAddress address = new InetSocketAddress(host, port);
            addTargetHost(address);
        }
    }

    public void recycle() {
        shutdown();
        mAddressPool.clear();
    }

    public void connect() throws IOException {
        connect(1500);
    }

    public void connect(int timeout) throws IOException {
        // Refuses to connect while a connection is live; shutdown must come first.
        if (isConnect()) {
            throw new IOException("Server is connecting");
        }
        if (mAddressPool.isEmpty()) {
            throw new IOException("Address pool is empty");
        }
        // Addresses are tried in insertion order with the same timeout each; the first success
        // breaks out, and a failure is logged before the next address.
        for (InetSocketAddress address : mAddressPool) {
            /**
             * Look the comment of java.net.Socket.connect(SocketAddress
             * endpoint, int timeout)
             */
            try {
                mSocket = new Socket();
                mSocket.connect(address, timeout);
            } catch (IOException e) {
                Log.w(TAG, "Connect except: " + address.toString());
                Log.w(TAG, "Connect message: " + e.getMessage());
                continue;
            }
            break;
        }
        // If every address failed, mSocket is the last unconnected socket, so this reports that
        // the server did not respond.
        if (mSocket.isClosed() || !mSocket.isConnected()) {
            throw new SocketTimeoutException("Server not response");
        }
        // reads time out after 15 seconds
        mSocket.setSoTimeout(15000);
        // Both directions use 16 KiB buffers, so writes need a flush, which sendRawBuf and
        // pushStream do.
        mInputStream = new DataInputStream(new BufferedInputStream(mSocket.getInputStream(), 16 * 1024));
        mOutputStream = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream(), 16 * 1024));
    }

    public boolean isConnect() {
        return !(mSocket == null) && !mSocket.isClosed() && mSocket.isConnected();
    }

    /**
     * This and getPort need connect to have run at least once, since mSocket is null until then.
     */
    public InetAddress getInetAddress() {
        return mSocket.getInetAddress();
    }

    public int getPort() {
        return mSocket.getPort();
    }

    /**
     * Writes each value as 7-bit groups, lowest first, and sets bit 0x80 while higher bits remain;
     * it returns the bytes written. For 300 it writes 0xAC 0x02 and returns 2, and a zero value
     * still takes one byte.
     */
    private int encodeVarints(long[] values, byte[] outbuf, int off) {
        long talValue;
        int loc, n = off - 1;
        for (long val : values) {
            loc = 0;
            do {
                ++n;
                talValue = (val >> (loc++ * 7));
                outbuf[n] = (byte) (talValue & 0x7F);
                talValue = (val >> (loc * 7));
                if (talValue > 0)
                    outbuf[n] |= 0x80;
            } while (talValue > 0);
        }
        return n - off + 1;
    }

    /**
     * Reverses encodeVarints for values.length numbers. A byte with its top bit set is negative as
     * a Java byte, so the loop goes on. Returns the bytes consumed, e.g. 2 for 0xAC 0x02, which
     * decodes to 300.
     */
    private int decodeVarints(long[] values, byte[] inbuf, int off) {
        long shift, val;
        int n, loc;
        n = off - 1;
        for (int i = 0; i < values.length; ++i) {
            val = 0;
            loc = 0;
            do {
                ++n;
                shift = ((inbuf[n] & 0x7FL) << (loc++ * 7));
                val |= shift;
            } while (inbuf[n] < 0);
            values[i] = val;
        }
        return n - off + 1;
    }

    /*
     * a raw buffer sent format like below |----------|-----------|--------| |
     * 2 Bytes | Varints | Buffer | |----------|-----------|--------|
     * [PackageSummary Size] => [Size, Crc32, StreamSize] =>
     * [type, embtype, embedded_size, embedded_buffer...]
     */
    public void sendRawBuf(RawBuf rawBuf) throws IOException {
        // Type 0 or a null buffer is rejected; an embtype of 0 is replaced by type.
        if (rawBuf.type == 0 || rawBuf.buffer == null) {
            throw new IOException("RawBuf invalid");
        }
        if (rawBuf.embtype == 0) {
            rawBuf.embtype = rawBuf.type;
        }

        // get the Varints
        byte[] varints = new byte[16];
        long[] values = new long[4];
        // Example: type 5, embtype 0 and a 100-byte buffer give the values 8, 5, 42 (5 << 3 | 2)
        // and 100. They encode to four bytes, so offset is 4 and the summary size is 104.
        values[0] = 8L;
        values[1] = (rawBuf.type);
        values[2] = (rawBuf.embtype << 3) | 2;
        values[3] = (rawBuf.buffer.length);
        int offset = encodeVarints(values, varints, 0);
        // The checksum covers the varint bytes and the payload, the same span that recvRawBuf
        // checks.
        int crcSum = calculateCRC32Sum(varints, offset, rawBuf.buffer);
        Log.d(TAG, "*** type: " + rawBuf.type + " embtype: " + rawBuf.embtype + " emblen: " + values[3]);
        Log.d(TAG, "*** HDR: " + ByteArrayUtils.byteToString(varints, offset));
        // send PackageSummary Size 2 Bytes first, then PackageSummary.
        byte[] hdr = PackageSummary.newBuilder().setSize(rawBuf.buffer.length + offset).setCrc32(crcSum)
                .setStreamSize(mStreamSize).build().toByteArray();
        // The summary also carries the current mStreamSize, so calling newStream before this send
        // tells the peer how many raw stream bytes follow.
        mOutputStream.writeShort(hdr.length);
        mOutputStream.write(hdr);
        mOutputStream.write(varints, 0, offset);
        // embedded raw buffer
        mOutputStream.write(rawBuf.buffer);
        mOutputStream.flush();
    }

    public RawBuf recvRawBuf() throws IOException {
        RawBuf rawBuf = new RawBuf();

        // The short length prefix written by sendRawBuf gives how many summary bytes to read.
        int hdrLen = mInputStream.readShort();
        byte[] hdr = new byte[hdrLen];
        mInputStream.readFully(hdr);

        int size = 0;
        byte[] varints = new byte[16];
        PackageSummary pkg = PackageSummary.parseFrom(hdr);
        // The peer's announced stream size replaces any local count, so later pullStream calls
        // read at most that many bytes.
        mStreamSize = pkg.getStreamSize();
        if (mStreamSize > 0) {
            Log.d(TAG, "recv stream size: " + mStreamSize);
        }
        size = pkg.getSize();
        // At most 16 bytes are read ahead; they hold the varints and possibly the start of the
        // payload.
        if (size > 16) {
            size = 16;
        }
        mInputStream.readFully(varints, 0, size);

        long[] values = new long[4];
        int offset = 0;
        offset = decodeVarints(values, varints, 0);
        rawBuf.type = (int) (values[1]);
        // Dropping the low three bits that the sender added recovers embtype.
        rawBuf.embtype = (int) (values[2] >> 3);
        // type means actual raw type
        rawBuf.buffer = new byte[(int) (values[3])];
        // the embedded buffer starts right after the varints already read
        if (rawBuf.embtype > 0) {
            // The read-ahead bytes past the varints are the payload's first bytes; with summary
            // size 104 and offset 4, 12 bytes are copied and the other 88 are read from the
            // stream.
            size -= offset;
            System.arraycopy(varints, offset, rawBuf.buffer, 0, size);
            mInputStream.readFully(rawBuf.buffer, size, (int) (values[3] - size));
        } else {
            offset = 2;
        }
        Log.d(TAG, "### type: " + rawBuf.type + " embtype: " + rawBuf.embtype + " emblen: " + values[3]);
        Log.d(TAG, "### HDR: " + ByteArrayUtils.byteToString(varints, offset));
        // Recomputes the sender's sum over the varint bytes and the payload; a mismatch fails the
        // frame.
        if (pkg.getCrc32() != calculateCRC32Sum(varints, offset, rawBuf.buffer)) {
            throw new IOException("recv raw buffer crc32 invalid");
        }
        return rawBuf;
    }

    /**
     * Sums the first length bytes of varints, then the whole buffer when it has any bytes; the
     * unsigned 32-bit value is cast to int on both sides, so the values compare equal.
     */
    private int calculateCRC32Sum(byte[] varints, int length, byte[] buffer) {
        mCRC32Sum.reset();
        mCRC32Sum.update(varints, 0, length);
        if (buffer != null && buffer.length > 0) {
            mCRC32Sum.update(buffer);
        }
        return (int) mCRC32Sum.getValue();
    }

    /**
     * -------------Stream-------------
     */
    public boolean newStream(int size) throws IOException {
        // Only one stream runs at a time; a nonzero remaining count, whether set locally or
        // announced by the peer, refuses a new one.
        if (mStreamSize != 0) {
            throw new IOException("in other stream");
        }
        mStreamSize = size;
        return true;
    }

    public int pushStream(byte[] buffer, int offset, int length) throws IOException {
        // Neither the buffer bounds nor the remaining stream count may be exceeded; each push is
        // written and flushed at once, without framing.
        if ((offset + length) > buffer.length) {
            throw new IOException("out of buffer range");
        }
        if (length > mStreamSize) {
            throw new IOException("out of stream range");
        }
        mOutputStream.write(buffer, offset, length);
        mOutputStream.flush();
        mStreamSize -= length;
        return length;
    }

    public int pullStream(byte[] buffer, int offset, int max) throws IOException {
        if ((offset + max) > buffer.length) {
            throw new IOException("out of buffer range");
        }
        int readMax = 0;

        // Reads up to the smaller of max and the remaining count; with nothing remaining, the read
        // asks for 0 bytes and returns 0.
        if (mStreamSize > max) {
            readMax = max;
        } else {
            readMax = mStreamSize;
        }
        readMax = mInputStream.read(buffer, offset, readMax);
        // A peer that closes mid-stream makes read return -1, which becomes an IOException.
        if (readMax < 0) {
            throw new IOException("end of stream");
        }
        mStreamSize -= readMax;
        return readMax;
    }

    public int availableOfStream() {
        return mStreamSize;
    }

    public boolean endOfStream() {
        return mStreamSize == 0;
    }

    /**
     * -------------End Stream-------------
     */
}
