/*
 * Adds a share action to the file detail screen. The menu comes from its own resource, and
 * choosing share builds a public link from the signed-in user's domain and suid plus the shown
 * file's node and name, then hands that link to a share dialog.
 */
package cn.ixdevik.android.client.ui;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.UserInfo;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class PublicDetailFragment extends FileDetailFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_public_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        ViewHolder holder = mActionHolder;
        // While no file is bound to the holder, every item, share included, goes to the base class
        // handling.
        if (holder == null) {
            result = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    {
                        UserInfo userInfo = UserInfo.getUserInfo();
                        long suid = userInfo.getSuid();
                        String domain = userInfo.getDomain();
                        // For example, suid 7, node 42 and name "a.jpg" give the domain followed
                        // by "/public/7/0/42/a.jpg".
                        String url = domain + "/public/" + suid + "/0/" + holder.node + "/" + holder.name;
                        startDialog(ShareToDialog.newInstance(url));
                        result = true;
                    } break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }
}
