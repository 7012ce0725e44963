/*
 * Shows a browsable list of remote box entries loaded from a content provider, using a stack of
 * Level records as the current path. Tapping a directory pushes a Level and restarts loader 0,
 * back() pops one, and an empty stack lists the root. Each row's action button opens one of three
 * quick-action popups (transit, file, directory), whose choices become file-system calls on the
 * tapped row. A long press starts an ActionMode in which FileAdapter records checked rows by
 * cursor position and hands them as MetaData to batch download, copy, cut or delete.
 * ImageLoaderAdapter wraps FileAdapter and is what the list actually uses, so rows can show
 * thumbnails.
 */
package cn.ixdevik.android.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.phone.FileDetailActivity;
import cn.ixdevik.android.client.ui.widget.PathBarView;
import cn.ixdevik.android.client.ui.widget.QuickAction;
import cn.ixdevik.android.client.ui.widget.QuickActionInflater;
import cn.ixdevik.android.client.util.BoxActivity;
import cn.ixdevik.android.client.util.BoxFileHelper;
import cn.ixdevik.android.client.util.BoxFragment;
import cn.ixdevik.android.client.util.BoxLoaderHelper;
import cn.ixdevik.android.client.util.BoxServiceHelper;
import cn.ixdevik.android.client.util.Clipboard;
import cn.ixdevik.android.client.util.IBoxExplorer;
import cn.ixdevik.android.client.util.ImageCache;
import cn.ixdevik.android.client.util.ImageLoaderAdapter;
import cn.ixdevik.android.client.util.MetaData;
import cn.ixdevik.android.client.util.QueryHelper;
import cn.ixdevik.android.client.util.UIUtils;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FileListFragment extends BoxFragment implements
        IBoxExplorer, LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = FileListFragment.class.getSimpleName();
    private View mView;
    private PathBarView mPathView;
    
    /**
     * Feeds the path bar from mLevelStack; it is told to refresh each time a load finishes.
     */
    private PathAdapter mPathAdapter;

    private ListView mListView;
    /**
     * Wraps mAdapter and is set as both the list adapter and the scroll listener, so the list
     * talks to this object rather than to mAdapter directly.
     */
    private ImageLoaderAdapter mImageAdapter;
    private FileAdapter mAdapter;
    
    /**
     * Non-null only while batch selection is active; click, long-click and the checkbox listener
     * branch on it.
     */
    private ActionMode mActionMode = null;
    private QuickAction mTransitAction;
    private QuickAction mFileAction;
    private QuickAction mDirectoryAction;

    private QuickActionInflater mQuickActionInflater;
    private View mEmptyView;
    private View mLoadingView;

    /**
     * Bottom is the level nearest the root and top is the directory being shown; empty means the
     * root.
     */
    private Stack<Level> mLevelStack = new Stack<Level>();
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
        
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.setCheckable(false);
            mActionMode = null;
        }
        
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.batch_action_file, menu);
            return true;
        }
        
        // getCheckedData is read before mode.finish(), because finishing runs onDestroyActionMode,
        // which clears the selection. Only select-all leaves the mode open, so the user can keep
        // editing the selection.
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean finishMode = true;
            switch (item.getItemId()) {
            case R.id.menu_save:
                BoxServiceHelper.
                    downloadFile(getActivity(), null, mAdapter.getCheckedData());
                break;
            case R.id.menu_copy:
                // 2: copy
                Clipboard.setMetaData(2, mAdapter.getCheckedData());
                break;
            case R.id.menu_cut:
                // 1: cut
                Clipboard.setMetaData(1, mAdapter.getCheckedData());
                break;
            case R.id.menu_delete:
                BoxServiceHelper.
                deleteNode(getActivity(), null, mAdapter.getCheckedData());
                break;
            case R.id.menu_all:
                mAdapter.setCheckedAll();
                finishMode = false;
                break;
                default:
                    break;
            }
            if (finishMode) {
                mode.finish();
            }
            return true;
        }
        
    };

    /**
     * This class stores the hierarchy information.
     */
    public static class Level {
        public final String name;
        public final int flag;
        public final long group;
        public final long parent;
        
        /**
         * onDirectoryClick passes the tapped row's node as parent, so parent holds the node id of
         * the directory this level opens; getNode and getLevelLoader read it back.
         */
        public Level(long parent, long group, int dirtype, String name) {
            this.name = name;
            this.flag = dirtype;
            this.group = group;
            this.parent = parent;
        }
        
        public String toString() {
            return name;
        }
    }

    /**
     * This method initializes levelStack with the given hierarchy information.
     */
    public void initLevelStack(Stack<Level> stackClone) {
        // Popping the clone and pushing here reverses the order: the clone's top element ends up
        // at the bottom of mLevelStack. The clone is empty afterwards, and the levels are added on
        // top of any already present.
        while(!stackClone.empty()) {
            mLevelStack.push(stackClone.pop());
        }
    }

    /**
     * Also decides which loader onCreateLoader builds and whether back() has anything to pop.
     */
    protected boolean isHome() {
        return mLevelStack.isEmpty();
    }

    protected int getTitle() {
        return R.string.tab_file;
    }

    protected int getFolderIcon() {
        return R.drawable.ic_type_folder;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        super.onCreateOptionsMenu(menu, menuinflater);
        menuinflater.inflate(R.menu.fragment_explorer, menu);
    }

    /**
     * Paste targets the directory being shown, using getNode and getGroup, which are 0 at the
     * root.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            getFileSystem().refresh();
            handled = true;
            break;
        case R.id.menu_add:
            startDialog(getAddDialogFragment());
            handled = true;
            break;
        case R.id.menu_paste:
            getFileSystem().pasteNode(getNode(), getGroup(), BoxContract.Flags.TYPE_DIRECTORY);
            handled = true;
            break;
        default :
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void onCreateTransitAction(QuickAction action,
            QuickActionInflater inflater) {
        inflater.inflate(R.menu.quick_action_transit, action);
    }

    /**
     * The popup's tag is the row's ViewHolder, set by openFileAction before the popup is shown.
     * Restore restarts the transfer: a positive node id goes through getNode and any other id
     * through putNode.
     */
    public void onTransitActionSelected(QuickAction action, int pos, int actionId) {
        ViewHolder holder = (ViewHolder)action.getTag();
        switch (actionId) {
        case R.id.action_detail:
            showDetail(holder);
            break;
        case R.id.action_cancel:
            QueryHelper.transitCancel(getActivity().getContentResolver(), holder.node, holder.group);
            break;
        case R.id.action_restore:
            if (holder.node > 0) {
                getFileSystem().getNode(holder.node, holder.group, false);
            } else {
                getFileSystem().putNode(holder.node, holder.group, null);
            }
            break;
        case R.id.action_pause:
            QueryHelper.transitPause(getActivity().getContentResolver(), holder.node, holder.group);
            break;
            default:
                break;
        }
    }

    public void onCreateFileAction(QuickAction action, QuickActionInflater inflater) {
        inflater.inflate(R.menu.quick_action_file, action);
    }

    public void onFileActionSelected(QuickAction action, int pos, int actionId) {
        onGeneralActionSelected(action, pos, actionId);
    }

    public void onCreateDirectoryAction(QuickAction action, QuickActionInflater inflater) {
        inflater.inflate(R.menu.quick_action_directory, action);
    }

    public void onDirectoryActionSelected(QuickAction action, int pos, int actionId) {
        onGeneralActionSelected(action, pos, actionId);
    }

    protected void showDetail(ViewHolder holder) {
        // The node, group, parent id and cursor position are passed as extras to the detail
        // screen.
        Intent i = new Intent(getActivity(), FileDetailActivity.class);
        i.putExtra("node", holder.node);
        i.putExtra("group", holder.group);
        i.putExtra("parent", holder.parent);
        i.putExtra("position", holder.position);
        startActivity(i);
    }

    /**
     * Rows with no transfer or a finished one get the file menu; paused, pending or transferring
     * rows get the transit menu. The view is the row's action button, whose tag is its ViewHolder,
     * and that tag is copied onto the popup for the selection handler.
     */
    protected void openFileAction(View view) {
        ViewHolder holder = (ViewHolder)view.getTag();
        // 0: normal, 1024: synced; anything else is still in transit
        if (holder.status == BoxContract.TransitStatus.TYPE_NOACTION || holder.status == BoxContract.TransitStatus.TYPE_COMPLETE) {
            if (mFileAction != null) {
                mFileAction.setTag(view.getTag());
                mFileAction.show(view);
            }
        } else {
            if (mTransitAction != null) {
                mTransitAction.setTag(view.getTag());
                mTransitAction.show(view);
            }
        }
    }

    protected void openDirectoryAction(View view) {
        if (mDirectoryAction != null) {
            mDirectoryAction.setTag(view.getTag());
            mDirectoryAction.show(view);
        }
    }

    public DialogFragment getAddDialogFragment() {
        return AddFromDialog.newInstance(getNode(), getGroup());
    }

    /**
     * Shared by the file and directory popups. Each case takes its target from the ViewHolder
     * stored as the popup's tag, and unknown ids are only logged.
     */
    private void onGeneralActionSelected(QuickAction action, int pos, int actionId) {
        Log.d(TAG, "action item position: " + pos + " id: " + actionId);
        ViewHolder holder = (ViewHolder)action.getTag();
        switch (actionId) {
        case R.id.action_save:
            getFileSystem().getNode(holder.node, holder.group, false);
            break;
        case R.id.action_copy:
            getFileSystem().copyNode(holder.node, holder.group, holder.flag);
            break;
        case R.id.action_cut:
            getFileSystem().cutNode(holder.node, holder.group, holder.flag);
            break;
        case R.id.action_paste:
            getFileSystem().pasteNode(holder.node, holder.group, holder.flag);
            break;
        case R.id.action_rename:
            DialogFragment fragment = RenameDialog.newInstance(holder.node, holder.group, holder.flag, holder.name);
            startDialog(fragment);
            break;
        case R.id.action_delete:
            getFileSystem().deleteNode(holder.node, holder.group, holder.flag);
            break;
        case R.id.action_detail:
            showDetail(holder);
            break;
        default:
            Log.w(TAG, "unsupport operation id: " + actionId);
            break;
        }
    }

    /**
     * Snapshot of a row's identifying data. ViewHolders are reused when rows are recycled, so the
     * checked selection stores copies of this type, not the live holder.
     */
    protected class MetaHolder {
        int flag;
        int status;
        long node;
        long group;
        long parent;
        byte[] hash;
        String name;
        int position;
    }

    /**
     * Created once per inflated row by newView, stored as the row view's tag and refilled by every
     * bindView.
     */
    protected class ViewHolder extends MetaHolder 
                implements ImageLoaderAdapter.ImageViewHolder {
        View detail;
        View fileInfo;
        View progressInfo;
        Button action;
        ImageView image;
        ImageView overlay;
        CheckBox check;

        TextView title;
        TextView date;
        TextView size;
        ProgressBar progress;
        TextView parcent;

        /**
         * Swaps between the size/date line and the progress line. INVISIBLE rather than GONE keeps
         * the row height fixed.
         */
        public void showProgressInfo(boolean progressed) {
            if (progressed) {
                fileInfo.setVisibility(View.INVISIBLE);
                progressInfo.setVisibility(View.VISIBLE);
            } else {
                fileInfo.setVisibility(View.VISIBLE);
                progressInfo.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Copies the scalar fields; hash is an array reference, so the copy shares the same byte
         * array.
         */
        public MetaHolder copyMetaHolder() {
            MetaHolder holder = new MetaHolder();
            holder.flag = flag;
            holder.status = status;
            holder.node = node;
            holder.group = group;
            holder.parent = parent;
            holder.hash = hash;
            holder.name = name;
            holder.position = position;
            return holder;
        }

        /**
         * Only the main icon is offered to the image loader; the status overlay never receives a
         * thumbnail.
         */
        @Override
        public ImageView[] getImageViews() {
            return new ImageView[] {image};
        }
    }

    /**
     * A list row is a directory or a file depending on its flag bits. Checked state lives in
     * mCheckArray, keyed by cursor position, so it survives view recycling.
     */
    public class FileAdapter extends CursorAdapter{

        /**
         * mCheckable shows checkboxes instead of action buttons. mCheckedAll makes every file
         * count as selected regardless of mCheckArray.
         */
        private boolean mCheckable = false;
        private boolean mCheckedAll = false;
        SparseArray<MetaHolder> mCheckArray = new SparseArray<MetaHolder>();

        public FileAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        /**
         * Returns the cursor position, not a row id, so list click ids equal positions.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are read by index, so they depend on the loader's projection order: 1 node,
            // 2 parent, 3 group, 4 name, 6 flag, and for files 8 modified time, 9 length, 10 hash,
            // 12 completed bytes, 13 transit status.
            int flag = cursor.getInt(6);
            ViewHolder holder = (ViewHolder)view.getTag(); 
            holder.flag = cursor.getInt(6);
            holder.name = cursor.getString(4);
            holder.node = cursor.getLong(1);
            holder.group = cursor.getLong(3);
            holder.parent = cursor.getLong(2);
            holder.position = cursor.getPosition();
            holder.title.setText(holder.name);
            holder.overlay.setVisibility(View.INVISIBLE);
            // a rebound row is unchecked without its listener, set again below
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(false);

            // bit 1 marks a file
            if ((flag & BoxContract.Flags.TYPE_FILE) != 0) {
                long len = cursor.getLong(9);
                int status = cursor.getInt(13);
                holder.status = status;
                // statuses that are still being transferred
                if (status == BoxContract.TransitStatus.TYPE_PAUSE ||
                        status == BoxContract.TransitStatus.TYPE_TRANSIT ||
                        status == BoxContract.TransitStatus.TYPE_PENDDING) {
                    holder.showProgressInfo(true);
                    long completed = cursor.getLong(12);
                    // Adding 1 to the length keeps a zero-length file from dividing by zero.
                    // Example: 500 of 999 bytes gives 50000 / 1000 = 50, and 0 of 0 gives 0 / 1 =
                    // 0.
                    int parcent = (int)((completed * 100)/(1 + len));
                    holder.progress.setProgress(parcent);
                    holder.parcent.setText(parcent + "%");
                    // The bar stays indeterminate while the transfer is pending or below 1%, and
                    // becomes determinate once progress reaches at least 1%.
                    if (parcent >= 1 && status != BoxContract.TransitStatus.TYPE_PENDDING) {
                        holder.progress.setIndeterminate(false);
                    } else {
                        holder.progress.setIndeterminate(true);
                    }
                    holder.overlay.setVisibility(View.VISIBLE);
                    holder.overlay.setImageResource(R.drawable.ic_status_syncing);
                } else {
                    holder.showProgressInfo(false);
                    // The first two strings from formatSize are joined with no separator to make
                    // the size label.
                    String[] sizes = UIUtils.formatSize(len, 1);
                    StringBuilder sb = new StringBuilder();
                    sb.append(sizes[0]).append(sizes[1]);
                    holder.size.setText(sb.toString());
                    // The modified time in column 8 is passed to DateFormat.format as
                    // milliseconds.
                    holder.date.setText(DateFormat.format("MMM dd, h:mmaa", cursor.getLong(8)));
                    if (status == BoxContract.TransitStatus.TYPE_COMPLETE) {
                        holder.overlay.setVisibility(View.VISIBLE);
                        holder.overlay.setImageResource(R.drawable.ic_status_synced);
                    }
                }
                // The hash is kept on the holder for opening the file, the progress dialog and the
                // thumbnail request.
                holder.hash = cursor.getBlob(10);

                // The type icon is set first, so it shows until a thumbnail replaces it.
                holder.image.setImageResource(UIUtils.getFlagTypeResourceID(flag));
                // media types that get a thumbnail
                if ((flag & BoxContract.Flags.TYPE_IMAGE) != 0 ||
                        (flag & BoxContract.Flags.TYPE_MEDIA) != 0 || 
                        (flag & BoxContract.Flags.TYPE_DOCUMENT) != 0) {
                    // An ImageHolder left on a recycled view is reused and refilled, so no new
                    // object is made per bind.
                    ImageCache.ImageHolder imgholder = (ImageCache.ImageHolder) holder.image.getTag();
                    if (imgholder == null) {
                        imgholder = new ImageCache.ImageHolder();
                    }
                    imgholder.node = holder.node;
                    imgholder.group = holder.group;
                    imgholder.hash = holder.hash;

                    imgholder.level = ImageCache.LEVEL_MEDIUM;
                    holder.image.setTag(imgholder);
                } else {
                    // Clearing the tag keeps a recycled view from carrying the previous row's
                    // ImageHolder.
                    holder.image.setTag(null);
                }
                // Checked state is restored while the listener is detached, so it is not counted
                // again in mCheckArray. Select-all marks every file row without filling the array.
                if (mCheckable && 
                        (mCheckedAll || mCheckArray.get(holder.position) != null)) {
                    holder.check.setChecked(true);
                }
                holder.check.setEnabled(true);
                holder.action.setEnabled(true);
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                holder.image.setTag(null);
                holder.image.setImageResource(getFolderIcon());
                // Directories can never be checked, which keeps them out of per-item batch
                // selections.
                holder.check.setEnabled(false);
                holder.action.setEnabled(true);
                holder.detail.setVisibility(View.GONE);
                // read-only directory
                if ((flag & BoxContract.Flags.TYPE_GROUPS) != 0) {
                    holder.action.setEnabled(false);
                }
            }
            // The holder is the tag of both the button and the checkbox, because their listeners
            // receive only the clicked view. The checkbox listener goes back on only after all
            // programmatic setChecked calls are done.
            holder.action.setTag(holder);
            holder.action.setOnClickListener(mActionListener);
            holder.check.setTag(holder);
            holder.check.setOnCheckedChangeListener(mCheckListener);
            // Checkboxes and action buttons swap places, so each row shows only one of them.
            if (mCheckable) {
                holder.check.setVisibility(View.VISIBLE);
                holder.action.setVisibility(View.INVISIBLE);
            } else {
                holder.check.setVisibility(View.INVISIBLE);
                holder.action.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            Activity ac = getActivity();
            LayoutInflater inflater= ac.getLayoutInflater();
            View view = inflater.inflate(R.layout.list_item_explorer, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.detail = view.findViewById(R.id.detail);
            holder.fileInfo = view.findViewById(R.id.file_info);
            holder.progressInfo = view.findViewById(R.id.progress_info);
            holder.check = (CheckBox) view.findViewById(R.id.check);
            holder.action = (Button) view.findViewById(R.id.action);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.overlay = (ImageView) view.findViewById(R.id.overlay);
            holder.progress = (ProgressBar) view.findViewById(R.id.progress);
            holder.parcent = (TextView) view.findViewById(R.id.parcent);
            holder.size = (TextView) view.findViewById(R.id.size);
            holder.date = (TextView) view.findViewById(R.id.date);
            view.setTag(holder);
            return view;
        }
        
        /**
         * The clicked view is the action button, whose tag is the row's ViewHolder. The TYPE_FILE
         * bit picks the file or transit popup over the directory popup.
         */
        private View.OnClickListener mActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder)view.getTag();
                if ((holder.flag & BoxContract.Flags.TYPE_FILE) != 0) {
                    openFileAction(view);
                } else {
                    openDirectoryAction(view);
                }
            }
            
        };

        private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                ViewHolder holder = (ViewHolder)buttonView.getTag();
                // Adds a copy on check and removes it on uncheck; a change that matches the
                // array's current state leaves it untouched.
                boolean itemChecked = mCheckArray.get(holder.position) != null;
                if (itemChecked && !isChecked) {
                    mCheckArray.remove(holder.position);
                } else if (!itemChecked && isChecked){
                    MetaHolder mholder = holder.copyMetaHolder();
                    mCheckArray.put(holder.position, mholder);
                }
                // The title shows "all" while select-all is on and otherwise the number of entries
                // in mCheckArray, for example "3 " followed by the selected label.
                if (mActionMode != null) {
                    if (mCheckedAll) {
                        mActionMode.setTitle(R.string.menu_title_selected_all);
                    } else {
                        mActionMode.setTitle(mCheckArray.size() + " " +
                                getString(R.string.menu_title_selected));
                    }
                }
            }
        };
        
        /**
         * Does nothing outside checkable mode. Each call toggles select-all and drops individual
         * checks, and the rebind then ticks or clears every file row.
         */
        public void setCheckedAll() {
            if (mCheckable) {
                mCheckedAll = !mCheckedAll;
                mCheckArray.clear();
                notifyDataSetChanged();
            }
        }
        
        /**
         * Every switch resets all selection state and rebinds rows so checkboxes and buttons swap
         * visibility.
         */
        public void setCheckable(boolean checkable) {
            mCheckable = checkable;
            mCheckedAll = false;
            mCheckArray.clear();
            notifyDataSetChanged();
        }

        /**
         * Under select-all, walks the whole cursor and keeps only rows with the TYPE_FILE bit, so
         * directories are never included. Otherwise converts the snapshots in mCheckArray. Returns
         * null if nothing is checked or the cursor is null or empty.
         */
        public MetaData[] getCheckedData() {
            MetaData[] data = null;
            if (mCheckedAll) {
                Cursor cursor = getCursor();
                if (cursor != null && cursor.moveToFirst()) {
                    List<MetaData> listData = new ArrayList<MetaData>(cursor.getCount());
                    do {
                        int flag = cursor.getInt(6);
                        long node = cursor.getLong(1);
                        long group = cursor.getLong(3);
                        if ((flag & BoxContract.Flags.TYPE_FILE) != 0) {
                            listData.add(new MetaData(node, group, flag));
                        }
                    } while (cursor.moveToNext());
                    data = listData.toArray(new MetaData[listData.size()]);
                }
            } else {
                if (mCheckArray.size() > 0) {
                    int length = mCheckArray.size();
                    data = new MetaData[length];
                    for (int i = 0; i < length; i++) {
                        MetaHolder holder = mCheckArray.valueAt(i);
                        data[i] = new MetaData(holder.node, holder.group, holder.flag);
                    }
                }
            }
            return data;
        }

    }

    /**
     * Built lazily and shared by all three popups set up in onCreate.
     */
    public QuickActionInflater getQuickActionInflater() {
        if (mQuickActionInflater == null) {
            mQuickActionInflater = new QuickActionInflater(getActivity());
        }
        return mQuickActionInflater;
    }

    /**
     * The three popups are built here, before any view exists, and each routes its choice to an
     * overridable selection method while an overridable create method fills its items.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // transit task
        mTransitAction = new QuickAction(getActivity());
        mTransitAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickaction, int pos, int actionId) {
                onTransitActionSelected(quickaction, pos, actionId);
            }
        });
        onCreateTransitAction(mTransitAction, getQuickActionInflater());

        // file click operation
        mFileAction = new QuickAction(getActivity());
        mFileAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickaction, int pos, int actionId) {
                onFileActionSelected(quickaction, pos, actionId);
            }
        });
        onCreateFileAction(mFileAction, getQuickActionInflater());

        // directory click operation
        mDirectoryAction = new QuickAction(getActivity());
        mDirectoryAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickaction, int pos, int actionId) {
                onDirectoryActionSelected(quickaction, pos, actionId);
            }
        });
        onCreateDirectoryAction(mDirectoryAction, getQuickActionInflater());

        // mAdapter starts with no cursor; the first cursor comes from onLoadFinished. Thumbnails
        // are requested at 48 by 48 dip.
        mPathAdapter = new PathAdapter();
        ImageCache cache = ImageCache.getInstance(getActivity());
        mAdapter = new FileAdapter(getActivity(), null, true);
        mImageAdapter = new ImageLoaderAdapter(getActivity(), mAdapter, cache, 48, 48, ImageLoaderAdapter.UNIT_DIP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only looks up the child views; adapters and listeners are attached in onActivityCreated,
        // after onCreate has built them.
        mView = inflater.inflate(R.layout.fragment_file_list, container, false);
        mListView = (ListView) mView.findViewById(R.id.list);
        mPathView = (PathBarView) mView.findViewById(R.id.path_bar);
        mEmptyView = mView.findViewById(R.id.empty);
        mLoadingView = mView.findViewById(R.id.loading);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loading view is shown only for this first load; later directory changes restart the
        // loader without showing it.
        showLoading(true);
        mListView.setAdapter(mImageAdapter);
        mListView.setOnScrollListener(mImageAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int pos,
                    long id) {
                ViewHolder holder = (ViewHolder)view.getTag();
                onListItemClick(holder, pos, id);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> list, View view,
                    int pos, long id) {
                ViewHolder holder = (ViewHolder)view.getTag();
                return onListItemLongClick(holder, pos, id);
            }
        });
        mPathView.setIcon(getFolderIcon());
        mPathView.setAdapter(mPathAdapter);
        // Starts the first load for whatever levels are on the stack, for example ones set by
        // initLevelStack.
        onCurrentDirectoryChange();
    }

    /**
     * Finishing the mode runs onDestroyActionMode, which turns off checkable mode and clears the
     * selection.
     */
    public void setNormalMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void showEmpty(boolean show) {
        if (show) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoading(boolean show) {
        if (show) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mLoadingView.setVisibility(View.INVISIBLE);
        }
    }

    protected void onFileClick(ViewHolder holder, long node, long group) {
        DialogFragment dialog = null;
        //Open file
        switch (holder.status) {
        case BoxContract.TransitStatus.TYPE_NOACTION:
        case BoxContract.TransitStatus.TYPE_PAUSE:
            if (holder.node > 0) {
                getFileSystem().getNode(holder.node, holder.group, false);
                dialog = FileProgressDialog.newInstance(holder.node, holder.group, holder.hash);
            } else {
                getFileSystem().putNode(holder.node, holder.group, null);
                dialog = FileProgressDialog.newInstance(holder.node, holder.group, holder.hash);
            }
            break;
        case BoxContract.TransitStatus.TYPE_PENDDING:
        case BoxContract.TransitStatus.TYPE_TRANSIT:
            dialog = FileProgressDialog.newInstance(holder.node, holder.group, holder.hash);
            break;
        case BoxContract.TransitStatus.TYPE_COMPLETE: 
            // Open the file.
            BoxFileHelper.tryOpenIntent(getActivity(), holder.hash);
            break;
        default:
            break;
        }

        startDialog(dialog);
    }

    /**
     * The new level must be pushed before the reload, because onCreateLoader reads the top of the
     * stack.
     */
    protected void onDirectoryClick(ViewHolder holder, long node, long group) {
        Level level = new Level(node, group, holder.flag, holder.name);
        mLevelStack.push(level);
        onCurrentDirectoryChange();
    }

    protected void onListItemClick(ViewHolder holder, int pos, long id) {
        // In batch mode a tap toggles the checkbox instead of opening the item, and the checkbox
        // listener then updates the selection. Directory checkboxes are disabled, so tapping a
        // directory does nothing.
        if (mActionMode != null) {
            CheckBox check = holder.check;
            if (check.isEnabled()) {
                if (check.isChecked()) {
                    check.setChecked(false);
                } else {
                    check.setChecked(true);
                }
            }
            return;
        }

        // bit 2 marks a directory, bit 1 a file
        if ((holder.flag & BoxContract.Flags.TYPE_DIRECTORY) != 0) {
            onDirectoryClick(holder, holder.node, holder.group);
        } else if ((holder.flag & BoxContract.Flags.TYPE_FILE) != 0) {
            onFileClick(holder, holder.node, holder.group);
        }
    }

    /**
     * The first long press starts batch mode and consumes the event. While the mode is already
     * active it returns false, leaving the long press unconsumed.
     */
    protected boolean onListItemLongClick(ViewHolder holder, int pos, long id) {
        boolean processed = true;
        if (mActionMode != null) {
            processed = false;
        } else {
            BoxActivity ac = (BoxActivity)getActivity();
            mActionMode = ac.startActionMode(mActionModeCallback);
            mAdapter.setCheckable(true);
        }

        return processed;
    }

    /**
     * Restarting loader 0 discards the old load and calls onCreateLoader again, so the new stack
     * state is used. Any change to mLevelStack must be followed by this call.
     */
    public void onCurrentDirectoryChange() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        if (mLevelStack.isEmpty()) {
            loader = getRootLoader(id, bundle);
        } else {
                loader = getLevelLoader(id, bundle);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // After the new cursor is in place, the empty view is chosen from the adapter count, so a
        // directory with no rows shows the empty view.
        mAdapter.swapCursor(cursor);
        mPathAdapter.notifyDataSetChanged();
        showLoading(false);
        if (mAdapter.getCount() == 0) {
            showEmpty(true);
        } else {
            showEmpty(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is about to close, so the adapter never reads a closed
        // cursor.
        mAdapter.swapCursor(null);
    }

    protected Loader<Cursor> getLevelLoader(int id, Bundle bundle) {
        // Lists the contents of the top level, using its node id (stored as parent) and its group.
        Level current = mLevelStack.peek();
        return BoxLoaderHelper.getLevelLoader(getActivity(), current.parent, current.group);
    }

    protected Loader<Cursor> getRootLoader(int id, Bundle bundle) {
        return BoxLoaderHelper.getRootLoader(getActivity());
    }

    /**
     * Exposes the level stack bottom-up, so position 0 is the level nearest the root.
     */
    public class PathAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLevelStack.size();
        }

        @Override
        public Object getItem(int position) {
            return mLevelStack.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Passed straight to the wrapping ImageLoaderAdapter.
     */
    public void setLoadImage(boolean load) {
        mImageAdapter.setLoadImage(load);
    }

    @Override
    public boolean back() {
        // At the root nothing is popped and false is returned, leaving the back press to the
        // caller.
        boolean handled = false;
        if (!isHome()) {
            mLevelStack.pop();
            onCurrentDirectoryChange();
            handled = true;
        }
        return handled;
    }

    @Override
    public long getNode() {
        // The id of the directory being shown, or 0 at the root; the add dialog and toolbar paste
        // use it as their target.
        return isHome() ? 0L : mLevelStack.peek().parent;
    }

    @Override
    public long getGroup() {
        return isHome() ? 0l : mLevelStack.peek().group;
    }
}
