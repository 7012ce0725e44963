/*
 * File list for shared groups, which changes several behaviors depending on isHome. At the top
 * level, directory rows open a group popup instead of the base directory popup, the add action
 * offers a new-group dialog, and node and group are both reported as -1. Below the top level,
 * these calls go to the base class. Rows are loaded at the top level through the group loader,
 * rows carrying the groups flag bit open that group's contents, and details open in the group
 * detail activity.
 */
package cn.ixdevik.android.client.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.view.View;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.phone.GroupDetailActivity;
import cn.ixdevik.android.client.ui.widget.QuickAction;
import cn.ixdevik.android.client.ui.widget.QuickActionInflater;
import cn.ixdevik.android.client.util.BoxLoaderHelper;

import com.actionbarsherlock.view.MenuItem;

public class ShareListFragment extends FileListFragment {

    /**
     * Popup for group rows at the top level; it is built in onCreate and filled from the group
     * quick-action menu.
     */
    private QuickAction mGroupAction;

    @Override
    protected int getTitle() {
        return R.string.tab_share;
    }

    @Override
    protected int getFolderIcon() {
        return R.drawable.ic_type_folder_user;
    }

    @Override
    protected void showDetail(ViewHolder holder) {
        Intent intent = new Intent(getActivity(), GroupDetailActivity.class);
        intent.putExtra("node", holder.node);
        intent.putExtra("group", holder.group);
        intent.putExtra("parent", holder.parent);
        intent.putExtra("position", holder.position);
        startActivity(intent);
    }

    public void onCreateGroupAction(QuickAction action, QuickActionInflater inflater) {
        inflater.inflate(R.menu.quick_action_group, action);
    }

    public void onGroupActionSelected(QuickAction action, int position, int which) {
    }

    /**
     * Does nothing until onCreate has built the popup; otherwise the row view's tag travels with
     * the popup so the selection handler can tell which row was tapped.
     */
    protected void openGroupAction(View view) {
        if (null != mGroupAction) {
            mGroupAction.setTag(view.getTag());
            mGroupAction.show(view);
        }
    }

    @Override
    protected void openDirectoryAction(View view) {
        if (isHome()) {
            openGroupAction(view);
        } else {
            super.openDirectoryAction(view);
        }
    }

    @Override
    public DialogFragment getAddDialogFragment() {
        return isHome() ? AddGroupDialog.newInstance() : super.getAddDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGroupAction = new QuickAction(getActivity());
        mGroupAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction action, int position, int which) {
                onGroupActionSelected(action, position, which);
            }
        });
        // Menu items are inflated after the click listener is attached, using the inflater
        // supplied by the base class.
        onCreateGroupAction(mGroupAction, getQuickActionInflater());
    }

    @Override
    protected void onListItemClick(ViewHolder holder, int position, long id) {
        // group entries open the group's root directory
        if ((holder.flag & BoxContract.Flags.TYPE_GROUPS) != 0) {
            // Node 0 is passed as the directory, together with the row's group id.
            onDirectoryClick(holder, 0L, holder.group);
        } else {
            super.onListItemClick(holder, position, id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_add:
                // The add item goes through getAddDialogFragment, so it opens the group dialog at
                // the top level and the base dialog deeper in.
                startDialog(getAddDialogFragment());
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected Loader<Cursor> getRootLoader(int id, Bundle args) {
        return BoxLoaderHelper.getGroupLoader(getActivity());
    }

    @Override
    public long getNode() {
        return (isHome())
            ? -1L
            : super.getNode();
    }

    @Override
    public long getGroup() {
        return (isHome())
            ? -1L
            : super.getGroup();
    }
}
