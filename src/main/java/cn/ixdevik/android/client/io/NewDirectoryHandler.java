/*
 * Creates a directory on the server under a given parent and, on success, inserts the directory
 * the server reports into the local directories table. It first allocates an action id in the
 * target group and sends the create request with that id, parent and name. It then maps the
 * returned DirectoryInfo fields onto provider columns.
 */
package cn.ixdevik.android.client.io;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.protocol.Version;

import java.io.IOException;

public class NewDirectoryHandler extends ProtobufHandler {

	private static final String TAG = "NewDirectoryHandler";
	private Bundle mExtra = null;
	
	public NewDirectoryHandler(Bundle extra) {
		super(extra);
		mExtra = extra;
	}
	
    @Override
	public boolean execute(ProtobufExecutor exec) throws IOException {
    	
		super.execute(exec);
		long node = mExtra.getLong("node");
		long group = mExtra.getLong("group");
		String directoryName = mExtra.getString("name");
		// Costs a separate round trip before the create request; the row's _action is later taken
		// from the reply, not from this variable.
		long action=getExecutor().allocUniqueId(group);
		
		PackageWraper.RawBuf request = new PackageWraper.RawBuf();
		request.type = Version.PackageType.PKG_CREATE_DIRECTORY.getNumber();
		request.buffer = Version.CreateDirectory.newBuilder()
			.setActionid(action)
			.setDirName(directoryName)
			.setParentDirid(node)
			.setGroupId(group)
			.build()
			.toByteArray();
		
		PackageWraper.RawBuf reply = getExecutor().syncSwapRawBuf(request);
		Version.ReplyCreateDirectory replyCreateDirectory = Version.ReplyCreateDirectory.parseFrom(reply.buffer);
		
		boolean status = replyCreateDirectory.getIsOk();
		// A refused create is logged with the numeric and named error code and reported as false,
		// and nothing is inserted.
		if(!status){
			int errCode=replyCreateDirectory.getErrCode().getNumber();
			String errDesc=replyCreateDirectory.getErrCode().toString();
			Log.e(TAG, ": "+errCode+"/"+errDesc);
			return false;
		}
		
		Version.DirectoryInfo directoryInfo = replyCreateDirectory.getDir();

		if(directoryInfo == null) {
			return false;
		}
		
		int flag=0;
		flag|=BoxContract.Flags.TYPE_DIRECTORY;

		// Server times are seconds as a double; for example 12.5 becomes 12500 milliseconds for
		// _ctime.
		long creatTime = convertTimeToLocal(directoryInfo.getCreateTime());
		
		ContentValues values = new ContentValues();
		values.put("_node",directoryInfo.getDirid());
		values.put("_parent",directoryInfo.getParentDirid());
		values.put("_group",directoryInfo.getGroupId());
		values.put("_finish",directoryInfo.getFinishId());
		values.put("_action",directoryInfo.getActionid());
		values.put("_ctime",creatTime);
		values.put("_name",directoryInfo.getDirName());
		// New rows carry only the directory type bit in _flag.
		values.put("_flag",(long) flag);
		
		Log.d(TAG, "Add directory: "+directoryInfo.getDirName()+" name:"+directoryInfo.getDirName());
		getContentResolver().insert(BoxContract.Directorys.CONTENT_URI, values);
		
        return true;
	}
}
