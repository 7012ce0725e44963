/*
 * Renames a file or directory on the server, using the "flag", "node", "group" and "name" extras.
 * execute sends the file request when the flag has the TYPE_FILE bit and the directory request
 * otherwise. Each path sends one request through the executor, waits for the reply and returns its
 * success field; the local database is not touched.
 */
package cn.ixdevik.android.client.io;

import android.os.Bundle;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.protocol.Version;

import java.io.IOException;

public class RenameNodeHandler extends ProtobufHandler {
	private Bundle mExtra;
	
	public RenameNodeHandler(Bundle extra) {
		super(extra);

		mExtra = extra;
	}

	@Override
	public boolean execute(ProtobufExecutor executor) throws IOException {
		super.execute(executor);

		// Missing extras give 0 or null. A null name makes the protobuf setter throw
		// NullPointerException.
		int flag = mExtra.getInt("flag");
		long node = mExtra.getLong("node");
		long group = mExtra.getLong("group");
		String name = mExtra.getString("name");
		if ((flag & BoxContract.Flags.TYPE_FILE) != 0) {
			return renameFile(node, group, name);
		} else {
			return renameFolder(node, group, name);
		}
	}
	
	/**
	 * Returns the server's success flag. A malformed reply surfaces as an IOException from
	 * parseFrom.
	 */
	private boolean renameFile(long node, long group, String name) throws IOException {
		// send request
		Version.PackageType pt = Version.PackageType.PKG_RENAME_FILE;
		Version.RenameFile content = Version.RenameFile.newBuilder()
				.setFileid(node)
				.setGroupId(group)
				.setNewName(name).build();
		PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
		raw.type = pt.getNumber();
		raw.buffer = content.toByteArray();
		
		// send to server
		raw = getExecutor().syncSwapRawBuf(raw);
		
		// parse buffer
		Version.ReplyRenameFile reply = Version.ReplyRenameFile.parseFrom(raw.buffer);
		return reply.getSuccess();
	}
	
	/**
	 * Same exchange as renameFile, using the directory message and the dirid field.
	 */
	private boolean renameFolder(long node, long group, String name) throws IOException {
		// send request
		Version.PackageType pt = Version.PackageType.PKG_RENAME_DIRECTORY;
		Version.RenameDirectory content = Version.RenameDirectory.newBuilder()
				.setDirid(node)
				.setGroupId(group)
				.setNewName(name).build();
		PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
		raw.type = pt.getNumber();
		raw.buffer = content.toByteArray();
		
		// send to server
		raw = getExecutor().syncSwapRawBuf(raw);
		
		// parse buffer
		Version.ReplyRenameDirectory reply = Version.ReplyRenameDirectory.parseFrom(raw.buffer);
		return reply.getSuccess();
	}
}
