/*
 * File list for the public area. It supplies its own title, folder icon and quick-action menu,
 * loads its top level through the public loader, and opens files in the public detail activity. At
 * the top level it reports fixed node and group values instead of the base class's, and its share
 * action builds the same link form as the public detail screen.
 */
package cn.ixdevik.android.client.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.ui.phone.PublicDetailActivity;
import cn.ixdevik.android.client.ui.widget.QuickAction;
import cn.ixdevik.android.client.ui.widget.QuickActionInflater;
import cn.ixdevik.android.client.util.BoxLoaderHelper;
import cn.ixdevik.android.client.util.UserInfo;

public class PublicListFragment extends FileListFragment {

    @Override
    protected int getTitle() {
        return R.string.tab_public;
    }

    @Override
    protected int getFolderIcon() {
        return R.drawable.ic_type_folder_public;
    }

    @Override
    protected void showDetail(ViewHolder holder) {
        Intent intent = new Intent(getActivity(), PublicDetailActivity.class);
        intent.putExtra("node", holder.node);
        intent.putExtra("group", holder.group);
        intent.putExtra("parent", holder.parent);
        intent.putExtra("position", holder.position);
        startActivity(intent);
    }

    @Override
    public void onCreateFileAction(QuickAction action, QuickActionInflater inflater) {
        inflater.inflate(R.menu.quick_action_public, action);
    }

    @Override
    public void onFileActionSelected(QuickAction action, int position, int which) {
        // The popup's tag holds the ViewHolder of the row it was opened for; casting it back lets
        // both actions work on that row.
        ViewHolder holder = (ViewHolder) action.getTag();

        switch (which) {
            case R.id.action_detail:
                showDetail(holder);
                break;
            case R.id.action_share:
                {
                    UserInfo userInfo = UserInfo.getUserInfo();
                    long suid = userInfo.getSuid();
                    String domain = userInfo.getDomain();
                    // The link is the domain, then "/public/", the user's suid, a fixed "/0/", the
                    // node and finally the file name.
                    String url = domain + "/public/" + suid + "/0/" + holder.node + "/" + holder.name;
                    startDialog(ShareToDialog.newInstance(url));
                } break;
            default:
                // Any other action, including those from the base menu, is handled by the base
                // class.
                super.onFileActionSelected(action, position, which);
        }
    }

    @Override
    protected Loader<Cursor> getRootLoader(int id, Bundle args) {
        return BoxLoaderHelper.getPublicLoader(getActivity());
    }

    @Override
    public long getNode() {
        // At the top level the node is fixed at 1 instead of coming from the base class's
        // navigation state.
        if (isHome()) {
            return 1L;
        } else {
            return super.getNode();
        }
    }

    @Override
    public long getGroup() {
        // Likewise, the group is fixed at 0 at the top level.
        if (isHome()) {
            return 0L;
        } else {
            return super.getGroup();
        }
    }
}
