package cn.ixdevik.stubs;

import cn.ixdevik.protocol.ErrorCode.ErrCode;
import cn.ixdevik.protocol.Package.PackageSummary;
import cn.ixdevik.protocol.Storage.*;
import cn.ixdevik.protocol.Version;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.zip.CRC32;

/** A TCP connection of the box stand-in: PackageWraper's framing, version requests, the storage protocol. */
class BoxConnection implements Runnable {
	private static final int BLOCK = 256 * 1024;

	private final BoxServer box;
	private final Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	BoxServer.User user; // after AuthenReq
	private BoxServer.User author; // after Author
	private BoxServer.Upload upload;
	private byte[] download;
	private long offset, end;

	BoxConnection(BoxServer box, Socket socket) {
		this.box = box;
		this.socket = socket;
	}

	public void run() {
		try (Socket s = socket) {
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				// [2 bytes size][PackageSummary][varints 8, type, embtype << 3 | 2, length][message][stream]
				byte[] hdr = new byte[in.readShort()];
				in.readFully(hdr);
				PackageSummary summary = PackageSummary.parseFrom(hdr);
				byte[] raw = new byte[summary.getSize()];
				in.readFully(raw);
				if (crc(raw) != summary.getCrc32()) throw new IOException("crc32 mismatch");
				CodedInputStream c = CodedInputStream.newInstance(raw);
				c.readRawVarint32();
				int type = c.readRawVarint32();
				int embtype = c.readRawVarint32() >>> 3;
				byte[] message = c.readRawBytes(c.readRawVarint32());
				Version.PackageType vt = Version.PackageType.valueOf(type);
				byte[] reply = vt != null ? box.version(this, vt, message)
						: storage(PackageType.valueOf(type), message, summary.getStreamSize());
				if (reply != null) send(type, embtype, reply, 0);
				out.flush();
			}
		} catch (IOException e) {
			// closed
		} finally {
			box.closed(socket);
		}
	}

	private byte[] storage(PackageType type, byte[] b, int stream) throws IOException {
		if (type == PackageType.PKG_CLIENT_INFO) {
			return ReplyClientInfo.newBuilder().build().toByteArray();
		} else if (type == PackageType.PKG_AUTHOR) {
			Author q = Author.parseFrom(b);
			synchronized (box) {
				author = box.sessions.get(q.getClientId().concat(q.getToken()));
			}
			ReplyAuthor.Builder r = ReplyAuthor.newBuilder().setAllow(author != null);
			return (author != null ? r : r.setAuthorError(ErrCode.ERR_CLIENT_ID_ERROR)).build().toByteArray();
		} else if (author == null || type == null) {
			throw new IOException("unexpected package type " + type);
		}
		switch (type) {
			case PKG_BEGIN_UPLOAD_FILE: {
				synchronized (box) {
					upload = box.uploads.get(BeginUploadFile.parseFrom(b).getActionid());
				}
				if (upload != null && upload.user != author) upload = null;
				ReplyBeginUploadFile.Builder r = ReplyBeginUploadFile.newBuilder().setAccept(upload != null)
						.setType(ContentTransferType.CTT_ORIGINAL).setStreamType(StreamTransferType.STT_INLINE_STREAM);
				if (upload == null) return r.build().toByteArray();
				if (upload.data == null) upload.data = new byte[(int) upload.size];
				return r.setStartOffset(upload.received).setEndOffset(upload.size).build().toByteArray();
			}
			case PKG_CONTENT_TRANSFER_BLOCK: {
				int stop = (int) ContentTransferBlock.parseFrom(b).getOffset() + stream;
				for (upload.received = stop - stream; upload.received < stop; ) {
					int n = in.read(upload.data, upload.received, stop - upload.received);
					if (n < 0) throw new EOFException();
					upload.received += n;
				}
				return ReplyContentTransferBlock.newBuilder().setBlockOk(true).setNextOffset(upload.received).build()
						.toByteArray();
			}
			case PKG_END_UPLOAD_FILE: {
				boolean complete = upload != null && upload.received == upload.size
						&& upload.hash.equals(ByteString.copyFrom(BoxServer.digest("SHA-1", upload.data)));
				if (complete) {
					synchronized (box) {
						box.contents.put(upload.hash, upload.data);
					}
				}
				return ReplyEndUploadFile.newBuilder().setFileComplete(complete).build().toByteArray();
			}
			case PKG_REQUEST_DOWNLOAD_FILE: {
				synchronized (box) {
					download = box.contents.get(RequestDownloadFile.parseFrom(b).getHash());
				}
				ReplyRequestDownloadFile.Builder r = ReplyRequestDownloadFile.newBuilder().setAllow(download != null);
				return (download == null ? r : r.setSize(download.length)).build().toByteArray();
			}
			case PKG_BEGIN_DOWNLOAD_FILE: {
				BeginDownloadFile q = BeginDownloadFile.parseFrom(b);
				offset = q.getOffset();
				end = Math.min(q.getEndOffset(), download.length);
				sendBlock();
				return null;
			}
			case PKG_REPLY_CONTENT_TRANSFER_BLOCK:
				offset = ReplyContentTransferBlock.parseFrom(b).getNextOffset();
				if (offset < end) sendBlock();
				return null;
			default:
				throw new IOException("unexpected package type " + type);
		}
	}

	/** The next block of a download: a ContentTransferBlock, then its bytes as the inline stream. */
	private void sendBlock() throws IOException {
		int n = (int) Math.min(BLOCK, end - offset);
		int type = PackageType.PKG_CONTENT_TRANSFER_BLOCK.getNumber();
		send(type, type, ContentTransferBlock.newBuilder().setOffset(offset).setInlineStreamSize(n).build()
				.toByteArray(), n);
		out.write(download, (int) offset, n);
	}

	private void send(int type, int embtype, byte[] message, int stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CodedOutputStream c = CodedOutputStream.newInstance(bytes);
		c.writeRawVarint32(8);
		c.writeRawVarint32(type);
		c.writeRawVarint32(embtype << 3 | 2);
		c.writeRawVarint32(message.length);
		c.writeRawBytes(message);
		c.flush();
		byte[] raw = bytes.toByteArray();
		byte[] hdr = PackageSummary.newBuilder().setSize(raw.length).setCrc32(crc(raw)).setStreamSize(stream).build()
				.toByteArray();
		out.writeShort(hdr.length);
		out.write(hdr);
		out.write(raw);
	}

	private static int crc(byte[] raw) {
		CRC32 crc = new CRC32();
		crc.update(raw);
		return (int) crc.getValue();
	}
}
