/*
 * Moves a file or directory node on the server to a new parent directory and group through one
 * request/reply exchange over the executor's connection. execute reads the source and destination
 * ids from the extras bundle and picks the file or directory message by testing the flag. It
 * returns whether the server accepted the move and writes nothing to the local provider.
 */
package cn.ixdevik.android.client.io;

import android.os.Bundle;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.protocol.Version;

import java.io.IOException;

public class MoveNodeHandler extends ProtobufHandler {
	
	private Bundle mExtra = null;
	
	public MoveNodeHandler(Bundle extra) {
		super(extra);
		mExtra=extra;
	}
	
	@Override
	public boolean execute(ProtobufExecutor exec) throws IOException {
		
		// Must run first: it stores the executor that the getExecutor calls below rely on.
		super.execute(exec);
		// Missing keys read as 0, so an absent "flag" selects the directory path and absent ids
		// are sent as 0.
		int flag=mExtra.getInt("flag");
		long nodeId=mExtra.getLong("node");
		long groupId=mExtra.getLong("group");
		long destNodeId=mExtra.getLong("dnode");
		long destGroupId=mExtra.getLong("dgroup");

		// bit 0 of the flag marks a file node, otherwise it is a directory
		if((flag&BoxContract.Flags.TYPE_FILE)!=0){
			return moveFile(nodeId,groupId,destNodeId,destGroupId);
		}else{
			return moveDirectory(nodeId,groupId,destNodeId,destGroupId);
		}
	}
	
	
	private boolean moveFile(long nodeId,long groupId,long destNodeId,long destGroupId) throws IOException{
		PackageWraper.RawBuf request=new PackageWraper.RawBuf();
		request.type=Version.PackageType.PKG_MOVE_FILE.getNumber();
		request.buffer=Version.MoveFile.newBuilder()
			.setFileid(nodeId)
			.setGroupId(groupId)
			.setNewPdirid(destNodeId)
			.setNewGroupid(destGroupId)
			.build()
			.toByteArray();
		// Blocks for the reply; a transport failure surfaces as ProtobufHandlerException from
		// syncSwapRawBuf, which makes the executor run the whole handler again once.
		PackageWraper.RawBuf reply=getExecutor().syncSwapRawBuf(request);
		Version.ReplyMoveFile replyMoveFile=Version.ReplyMoveFile.parseFrom(reply.buffer);
		return replyMoveFile.getIsOk();
	}
		
	
	private boolean moveDirectory(long nodeId,long groupId,long destNodeId,long destGroupId) throws IOException{
		PackageWraper.RawBuf request=new PackageWraper.RawBuf();
		request.type=Version.PackageType.PKG_MOVE_DIR.getNumber();
		request.buffer=Version.MoveDir.newBuilder()
			.setDirid(nodeId)
			.setGroupId(groupId)
			.setNewPdirid(destNodeId)
			.setNewGroupid(destGroupId)
			.build()
			.toByteArray();
		PackageWraper.RawBuf reply=getExecutor().syncSwapRawBuf(request);
		Version.ReplyMoveDir replyMoveDir=Version.ReplyMoveDir.parseFrom(reply.buffer);
		return replyMoveDir.getIsOk();
	}


}
