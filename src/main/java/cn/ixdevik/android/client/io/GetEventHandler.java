/*
 * Fetches a group's event list from the HTTP service and stores it in the Events table. The group
 * id is read once in the constructor. execute posts it as groupid to /service/getevent, and
 * parseJson turns each JSON event into one ContentValues row. The whole batch then goes in with a
 * single bulkInsert. A parse or insert failure is printed and reported as false, while an
 * IOException from the post propagates to HttpExecutor, which may retry.
 */
package cn.ixdevik.android.client.io;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.ByteArrayUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetEventHandler extends HttpHandler {
    private static final String TAG = "GetEventHandler";
    private Bundle mExtra;
    private long mGroup;

    public GetEventHandler(Bundle extra) {
        mExtra = extra;
        mGroup = mExtra.getLong("group");
    }

    public boolean execute(HttpExecutor executor) throws IOException {
        ContentResolver resolver = executor.getResolver();

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("groupid", Long.toString(mGroup)));
        JSONObject eventGroup = executor.doJsonPost("/service/getevent", params);
        try {
            parseJson(eventGroup, values);
            resolver.bulkInsert(BoxContract.Events.CONTENT_URI,
                values.toArray(new ContentValues[values.size()]));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Appends one row per element of the events array to values and always returns true; a missing
     * key or an unparsable time throws instead, which discards the whole batch in execute.
     */
    public boolean parseJson(JSONObject jsonObj, ArrayList<ContentValues> values)
            throws Exception {
        // Without an explicit time zone, event times are parsed in the device's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int end = jsonObj.getInt("end");
        int begin = jsonObj.getInt("begin");
        int total = jsonObj.getInt("total");
        JSONArray events = jsonObj.getJSONArray("events");

        Log.d(TAG, "total: " + total + " begin: " + begin + " end: " + end);
        for (int i = 0; i < events.length(); i++) {
            ContentValues cv = new ContentValues();
            JSONObject each = events.getJSONObject(i);

            int type = each.getInt("type");
            int option_code = each.getInt("option_code");
            String target = each.getString("target");
            String time = each.getString("time");
            String user = each.getString("user");
            int groupid = each.getInt("groupid");
            int node = 0;
            int flag = 0;
            byte[] hash = null;

            // Type 0 is a file with a hash and fileid, type 1 a directory with dirid; any other
            // type keeps node 0, flag 0 and no hash.
            if (type == 0) {
                // file
                hash = ByteArrayUtils.stringToByte(each.getString("hash"));
                node = each.getInt("fileid");
                flag = BoxContract.Flags.TYPE_FILE;
            } else if (type == 1) {
                node = each.getInt("dirid");
                flag = BoxContract.Flags.TYPE_DIRECTORY;
            }

            // Numbers count down from total by position, e.g. total 50 gives the first event 50,
            // the second 49 and so on.
            int number = total - i;
            // Stored as milliseconds since the epoch.
            long timestamp = format.parse(time).getTime();

            cv.put("_number", number);
            cv.put("_node", node);
            cv.put("_group", groupid);
            cv.put("_target", target);
            // _type holds option_code; the file-or-directory distinction is kept in _flag instead.
            cv.put("_type", option_code);
            cv.put("_user", user);
            cv.put("_time", timestamp);
            cv.put("_flag", flag);
            if (hash != null) {
                cv.put("_hash", hash);
            }

            values.add(cv);
        }

        return true;
    }
}
