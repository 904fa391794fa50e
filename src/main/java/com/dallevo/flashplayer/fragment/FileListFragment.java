/*
 * Lists the entries of one directory and lets the user open, rename, delete, copy, move or share
 * them. A loader reads the directory, the chosen sort order is applied in onLoadFinished, and the
 * result fills the adapter. Tapping a directory pushes a new instance of this fragment onto the
 * back stack. Tapping a file either returns it to the calling activity, in file-choose mode, or
 * opens it in a viewer. Each dialog reports back to this same instance through the listener
 * interfaces. Copy and move run on a worker thread, which sends its progress, errors and list
 * refresh back through a main-thread handler.
 */
package com.dallevo.flashplayer.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.adapter.FileListAdapter;
import com.dallevo.flashplayer.comparator.AlphaComparator;
import com.dallevo.flashplayer.comparator.ExtensionComparator;
import com.dallevo.flashplayer.comparator.FileModifiedComparator;
import com.dallevo.flashplayer.comparator.FileSizeComparator;
import com.dallevo.flashplayer.entry.FileEntry;
import com.dallevo.flashplayer.fragment.dialog.DeleteFileDialog;
import com.dallevo.flashplayer.fragment.dialog.EditTextDialog;
import com.dallevo.flashplayer.fragment.dialog.MessageDialog;
import com.dallevo.flashplayer.fragment.dialog.ProgressDialog;
import com.dallevo.flashplayer.fragment.dialog.SelectDialog;
import com.dallevo.flashplayer.fragment.dialog.SelectDirectoryDialog;
import com.dallevo.flashplayer.loader.FileListLoader;
import com.dallevo.flashplayer.util.Utils;
import com.fennenia.fragment.MeenuuListFragment;
import com.fennenia.log.L;
import com.fennenia.pref.Pref;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * State shared across callbacks is the adapter, the sort order, the running copy or move thread
 * and its progress dialog. Every dialog this fragment shows is given the fragment itself as its
 * listener, so results come back through the interface methods below.
 */
public class FileListFragment extends MeenuuListFragment implements LoaderManager.LoaderCallbacks<List<FileEntry>>,
        AdapterView.OnItemClickListener,
        MessageDialog.MessageDialogListener,
        SelectDirectoryDialog.SelectDirectoryDialogListener,
        DeleteFileDialog.DeleteFileDialogListener,
        ProgressDialog.ProgressDialogListener,
        SelectDialog.SingleSelectDialogListener {
    /**
     * Stored on the SelectDirectoryDialog with setType and read back in
     * onFinishSelectDirectoryDialog to choose between CopyThread and MoveThread.
     */
    private static final int SELECT_TYPE_COPY = 0;
    private static final int SELECT_TYPE_MOVE = 1;

    /**
     * Each id is used both as the context menu item id and as its order, so the menu lists the
     * actions in this numeric order; onContextItemSelected dispatches on the same ids.
     */
    private static final int MENU_ID_OPEN = 1;
    private static final int MENU_ID_RENAME = 2;
    private static final int MENU_ID_DELETE = 3;
    private static final int MENU_ID_COPY = 4;
    private static final int MENU_ID_MOVE = 5;
    private static final int MENU_ID_SHARE_VIA = 6;

    /**
     * onSelectSingleItem stores the dialog's selected index directly in mSortOrder, so these
     * values have to follow the order of the sort_order string array. For example, index 3 picks
     * FileSizeComparator on the next load.
     */
    private static final int SORT_NONE = 0;
    private static final int SORT_ALPHA = 1;
    private static final int SORT_EXT = 2;
    private static final int SORT_SIZE = 3;
    private static final int SORT_MODIFIED = 4;

    /**
     * Created in onViewCreated and is null before that. onDestroyView detaches it from the list,
     * but this field still holds the object.
     */
    private FileListAdapter mAdapter;
    /**
     * Starts at 0 (SORT_NONE), so the loader's own order is kept. It is not put into the
     * arguments, so a child fragment created by openDir starts unsorted.
     */
    private int mSortOrder;
    /**
     * Assigned on the main thread by showProgress and read by dissmissProgress. A new call
     * replaces the previous dialog reference.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * worker threads post UI work through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the copy or move thread while it runs, so that cancelling from the progress dialog can
     * interrupt it. The thread's finally block and the cancel handler both set it back to null.
     */
    private Thread mThread;

    /**
     * openDir appends the current path here before it pushes the child directory's fragment.
     */
    private LinkedList<String> history = new LinkedList<>();

    /**
     * main_id is passed on unchanged by openDir, so every nested directory fragment carries the
     * same value. getPathString reads path.
     */
    public static FileListFragment newInstance(int mainId, String path) {
        L.v("newInstance()");
        FileListFragment f = new FileListFragment();

        Bundle args = new Bundle();
        args.putInt("main_id", mainId);
        args.putString("path", path);
        f.setArguments(args);

        return f;
    }

    /**
     * By the time this runs, onViewCreated has already installed the adapter. The steps follow in
     * order: action bar titles, loader start, click and long-press hooks, sample file copy, and
     * finally a storage permission check that reloads the list when permission is granted.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        L.v("onActivityCreated() arg:" + getArguments());

        super.onActivityCreated(savedInstanceState);

        // The list is shown at once only when the adapter already has entries. Otherwise the
        // progress state remains until onLoadFinished calls setListShown.
        if (mAdapter != null && !mAdapter.isEmpty()) {
            setListShown(true);
        }

        // Without this, the fragment would not receive the menu_sort selection in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        // 以下カスタマイズしたActionBarの対応
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        // The action bar is only updated when it has a custom view. The title is the last path
        // segment and the subtitle is the full path. For example, /storage/emulated/0/Download
        // shows "Download" above the full path.
        if (actionBar.getCustomView() != null) {
            File path = new File(getPathString());

            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            title.setText(path.getName());

            TextView subTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_subtitle);
            subTitle.setText(path.getAbsolutePath());
        }

        L.v("initLoader()");
        Bundle bundle = new Bundle();
        bundle.putString("path", getPathString());

        // initLoader keeps an existing loader with id 0, along with its last result, and ignores
        // the new bundle in that case. refreshList and onSelectSingleItem use restartLoader with
        // the same id to force a fresh read.
        getLoaderManager().initLoader(0, bundle, this);

        getListView().setOnItemClickListener(this);
        // Long presses on list rows then reach onCreateContextMenu, which receives an
        // AdapterContextMenuInfo for the pressed row.
        registerForContextMenu(getListView());

        // Called on every onActivityCreated, before the storage permission check below has run.
        copySampleFile();

        // The grant can arrive after the fragment has left its activity. The activity and isAdded
        // checks keep refreshList from touching a detached fragment.
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                L.v("onPermissionGranted");

                Activity activity = getActivity();
                if (activity != null && isAdded()) {
                    refreshList(new File(getPathString()));
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // do nothing
            }

        };

        // Both read and write external storage permissions are requested. The list is only
        // reloaded from the grant callback above, and a denial does nothing.
        new TedPermission(getActivity())
                .setPermissionListener(permissionListener)
                .setDeniedMessage(R.string.permission_denied_message)
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * 表示するパスを取得する。引数の指定がなければルートパスを返す。
     *
     * @return 表示するパス
     */
    private String getPathString() {
        String rootPath;
        // Both checks are needed, because the arguments may be missing or may lack path. For
        // example, newInstance(id, null) falls back to the external storage root.
        if (getArguments() != null && getArguments().getString("path") != null) {
            rootPath = getArguments().getString("path");
        } else {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return rootPath;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        L.v("onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        // Header and footer are added with isSelectable false, so they get no clicks. They do
        // shift list positions by one, which is why rows are read with getItemAtPosition, which
        // skips the header, and not by adapter index.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_header, null);
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_footer, null);

        // The header and footer are added before setListAdapter below; older Android versions
        // require this order.
        getListView().addHeaderView(headerView, null, false);
        getListView().addFooterView(footerView, null, false);

        // create our list and custom adapter
        mAdapter = new FileListAdapter(getActivity(), R.layout.list_item_1);
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        L.v("onDestroyView()");
        super.onDestroyView();
        // Detaches the adapter from the destroyed list view after the superclass has torn the view
        // down.
        setListAdapter(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The viewer started by openFile with request code 2 returns here, and its result is only
        // passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The storage permission is checked again on every tap. The position is captured as final so
     * that the listener, which may run later, can resolve it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        L.v("onItemClick() position:" + position + ", id:" + id);

        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // If the grant callback arrives after the view is gone, getListView throws
                // IllegalStateException, and a missing activity leads to NullPointerException.
                // Both are logged, and the tap is dropped.
                try {
                    // get item
                    FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(position);

                    L.v("onItemClick() fileEntry:[" + fileEntry + "]");

                    openFileDir(fileEntry);

                } catch (NullPointerException e) {
                    L.w(e);
                } catch (IllegalStateException e) {
                    L.w(e);
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // do nothing
            }
        };

        new TedPermission(getActivity())
                .setPermissionListener(permissionListener)
                .setDeniedMessage(R.string.permission_denied_message)
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * 引数のファイルを開く。
     *
     * @param fileEntry 開くファイルエントリ
     */
    private void openFileDir(FileEntry fileEntry) {
        // Parent and directory entries are opened as directories; a file is opened; any other
        // type is ignored.
        switch (fileEntry.getType()) {
            // directory entries
            case FileEntry.TYPE_PARENT_DIR:
            case FileEntry.TYPE_DIR:
                openDir(fileEntry);
                break;

            // file entries
            case FileEntry.TYPE_FILE:
                // Whether the activity was started in file-choose mode is decided from its
                // launching intent.
                if (Utils.isFileChooseMode(getActivity().getIntent())) {
                    selectFile(fileEntry);

                } else {
                    openFile(fileEntry);
                }
                break;

            default:
                break;
        }
    }

    /**
     * ディレクトリを開く。サブフラグメントを作成して開く。
     *
     * @param fileEntry ディレクトリ
     */
    private void openDir(FileEntry fileEntry) {
        // The current path is recorded before the child fragment replaces this one.
        history.add(getPathString());

        // Falls back to -1 only when the arguments are missing, so the child still gets an id.
        int mainId = -1;
        if (getArguments() != null) {
            mainId = getArguments().getInt("main_id");
        } else {
            L.e("getArguments() is null!");
        }

        Fragment newFragment = newInstance(mainId, fileEntry.getFile().getAbsolutePath());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // Dual pane means the layout has a visible details view. For example, a layout without
        // R.id.details puts the child directory in the titles container.
        View detailsFrame = getActivity().findViewById(R.id.details);
        boolean dualPane = (detailsFrame != null) && (detailsFrame.getVisibility() == View.VISIBLE);

        // Replace whatever is in the fragment_container view with this
        // fragment, and add the transaction to the back stack so the user
        // can navigate back
        if (dualPane) {
            ft.replace(R.id.details, newFragment);
        } else {
            ft.replace(R.id.titles, newFragment);
        }

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Putting the transaction on the back stack lets Back return to the parent directory's
        // fragment. commitAllowingStateLoss avoids an exception when the tap is handled after the
        // activity has saved its state, but then the transaction may not survive a restore.
        ft.addToBackStack(null);

        // Commit the transaction
        ft.commitAllowingStateLoss();
    }

    /**
     * ファイルリストを更新する。
     *
     * @param file 表示するディレクトリ
     */
    public void refreshList(File file) {
        L.v("restartLoader()");
        // Shows the progress state until onLoadFinished makes the list visible again.
        // restartLoader drops the old loader and calls onCreateLoader with the given path. That
        // path may differ from the arguments, which still drive the title and getPathString.
        setListShown(false);

        Bundle bundle = new Bundle();
        bundle.putString("path", file.getAbsolutePath());
        getLoaderManager().restartLoader(0, bundle, this);
    }

    /**
     * ファイルを選択する。ファイル選択モードで起動された場合に使用する。
     *
     * @param fileEntry 選択するフィルエントリ
     */
    private void selectFile(FileEntry fileEntry) {
        // The result carries the file's content URI from the provider. The read grant flag lets
        // the calling app open it, and finish returns control to that app.
        Intent intent = new Intent();
        intent.setData(fileEntry.getUriFromProvider(getContext()));
        // ContentProviderを利用する場合は権限が必要。
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void openFile(FileEntry fileEntry) {
        // ACTION_VIEW is sent with the provider URI and the entry's MIME type. When no app can
        // handle it, the ActivityNotFoundException is caught below and shown as an error dialog.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(fileEntry.getUriFromProvider(getContext()), fileEntry.getMIME());
        // ContentProviderを利用する場合は権限が必要
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivityForResult(intent, 2);

        } catch (Exception e) {
            L.e(e);
            showMessage(getString(R.string.error), e.getMessage());
        }
    }

    /*
     * 長押し時(onCreateContextMenu)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        L.v("onCreateContextMenu()");

        // Only long presses on the list view are handled. The menu position includes the header
        // row, and getItemAtPosition takes that into account.
        if (v == getListView()) {
            // ListViewのContextMenu
            int nPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

            L.v("nPosition:" + nPosition);

            // get selected item (FileEntry)
            final FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(nPosition);

            // the parent entry can't be operated on
            if (fileEntry.getType() == FileEntry.TYPE_PARENT_DIR) {
                showMessage(getString(R.string.error), getActivity().getString(R.string.could_not_select_this_item));

            } else {
                // The header shows the entry's full name. The six actions are added in the order
                // of their ids.
                menu.setHeaderTitle(fileEntry.getFullName());
                // create menu
                menu.add(Menu.NONE, MENU_ID_OPEN, 1, getString(R.string.open));
                menu.add(Menu.NONE, MENU_ID_RENAME, 2, getString(R.string.rename));
                menu.add(Menu.NONE, MENU_ID_DELETE, 3, getString(R.string.delete));
                menu.add(Menu.NONE, MENU_ID_COPY, 4, getString(R.string.copy));
                menu.add(Menu.NONE, MENU_ID_MOVE, 5, getString(R.string.move));
                menu.add(Menu.NONE, MENU_ID_SHARE_VIA, 6, getString(R.string.share_via));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.v("onOptionsItemSelected()");

        // Stays true only for the sort item. Every other id is left to the superclass, and its
        // answer is returned.
        boolean result = true;
        switch (item.getItemId()) {
            // SortOrder
            case R.id.menu_sort: {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The dialog lists the sort_order strings and reports the chosen index to
                // onSelectSingleItem on this fragment.
                SelectDialog attachFileDialog = new SelectDialog();
                attachFileDialog.setTitle(getResources().getString(R.string.sort));
                attachFileDialog.setItems(getResources().getStringArray(R.array.sort_order));
                attachFileDialog.setSingleSelectDialogListener(this);
                attachFileDialog.show(fm, "fragment_attach_file");
            }
            break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * ソート順序が選択される
     *
     * @param selectDialog イベントソース
     * @param which        選択された項目
     */
    @Override
    public void onSelectSingleItem(SelectDialog selectDialog, DialogInterface dialog, int which) {
        L.v("onSelectSingleItem() which:" + which);
        // Instead of reordering the adapter in place, the current directory is loaded again, and
        // onLoadFinished sorts the new data with the stored order. For example, which=1 sorts by
        // AlphaComparator.
        mSortOrder = which;


        Bundle bundle = new Bundle();
        bundle.putString("path", getPathString());

        getLoaderManager().restartLoader(0, bundle, this);
    }

    /*
     * ContextMenuアイテムクリック時
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        L.v("onContextItemSelected()");

        // The superclass result is ignored. The position is taken from the menu info that
        // onCreateContextMenu received for the pressed row.
        super.onContextItemSelected(item);

        int nPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        final FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(nPosition);

        // Returning false when no entry is found lets other handlers try the selection.
        if (fileEntry == null) {
            L.w("fileEntry is null! position:" + nPosition);
            return false;

        } else {
            switch (item.getItemId()) {
                // Open
                case MENU_ID_OPEN:
                    openFileDir(fileEntry);
                    break;

                // Rename
                case MENU_ID_RENAME:
                    onClickRename(fileEntry);
                    break;

                // Delete
                case MENU_ID_DELETE:
                    onClickDelete(fileEntry);
                    break;

                case MENU_ID_COPY:
                    onClickCopy(fileEntry);
                    break;

                case MENU_ID_MOVE:
                    onClickMove(fileEntry);
                    break;

                case MENU_ID_SHARE_VIA:
                    onClickShareVia(fileEntry);
                    break;

                default:
                    return false;
            }
        }

        // Returning true once handled keeps other fragments from acting on the selection.
        return true;
    }

    /**
     * The dialog starts with the entry's full name. The new name is resolved in the same parent
     * directory, so "b.swf" renames /x/a.swf to /x/b.swf. On success the adapter keeps the same
     * entry object and is only redrawn, so the sort order is not applied again. On failure a
     * "failed" message with the word rename is shown.
     */
    private void onClickRename(final FileEntry fileEntry) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EditTextDialog editTextDialog = new EditTextDialog();
        editTextDialog.setDefaultText(fileEntry.getFullName());
        editTextDialog.setTitle(getString(R.string.rename));
        editTextDialog.setEditTextDialogListener(new EditTextDialog.EditTextDialogListener() {
            @Override
            public void onFinishEditTextDialog(EditTextDialog editTextDialog, String changedText) {
                File destFile = new File(fileEntry.getFile().getParentFile(), changedText);
                if (fileEntry.renameTo(destFile)) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    showMessage(getString(R.string.error), getString(R.string.message_failed, getString(R.string.rename)));
                }
            }
        });
        editTextDialog.show(fm, "fragment_edit_filename");
    }

    /**
     * ファイルを削除する。
     *
     * @param dialog    ダイアログ
     * @param fileEntry ファイルエントリ
     */
    @Override
    public void onFinishDeleteDialog(DeleteFileDialog dialog, FileEntry fileEntry) {
        // File.equals compares path names, so deletion is refused only when the entry's path names
        // the external storage root itself.
        if (Environment.getExternalStorageDirectory().equals(fileEntry.getFile())) {
            L.e("ignore ExternalStorageDirectory");
        } else {
            // A plain file is deleted directly, and a directory is deleted recursively through
            // FileUtils, where an IOException is only logged. An entry that is neither, such as
            // one already gone, is not touched, but it is still removed from the list by the
            // existence check below.
            if (fileEntry.getFile().isFile()) {
                fileEntry.getFile().delete();
            } else if (fileEntry.getFile().isDirectory()) {
                try {
                    FileUtils.deleteDirectory(fileEntry.getFile());
                } catch (IOException e) {
                    L.v("DIALOG_FILE_DELETE IOException", e);
                }
            }
            // The entry leaves the adapter only once the file is gone; a failed delete keeps it.
            if (!fileEntry.getFile().exists()) {
                mAdapter.remove(fileEntry);
            }
        }
    }

    /**
     * Closing a message dialog needs no follow-up.
     */
    @Override
    public void onFinishMessageDialog(MessageDialog dialog) {

    }

    /**
     * 削除するユーザに決定を求める。
     *
     * @param fileEntry 削除するファイルエントリ
     */
    private void onClickDelete(FileEntry fileEntry) {
        // Only asks for confirmation. The entry travels with the dialog and comes back in
        // onFinishDeleteDialog, which does the deletion.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DeleteFileDialog deleteFileDialog = new DeleteFileDialog();
        deleteFileDialog.setFileEntry(fileEntry);
        deleteFileDialog.setTitle(fileEntry.getFullName());
        deleteFileDialog.setMessage(getString(R.string.are_you_sure_to_delete));
        deleteFileDialog.setDeleteFileDialogListener(this);
        deleteFileDialog.show(fm, "fragment_delete_file");
    }

    /**
     * コピーするフォルダの選択をユーザに求める。
     *
     * @param fileEntry コピーするファイルエントリ
     */
    private void onClickCopy(FileEntry fileEntry) {
        // The dialog is given the source's absolute path and its parent directory's path. It is
        // tagged as a copy, so its result starts a CopyThread.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SelectDirectoryDialog selectDirectoryDialog =
                SelectDirectoryDialog.newInstance(
                        fileEntry.getFile().getAbsolutePath(),
                        fileEntry.getFile().getParentFile().getAbsolutePath());

        selectDirectoryDialog.setTitle(getString(R.string.copy) + " <" + fileEntry.getFullName() + ">");
        selectDirectoryDialog.setSelectDirectoryDialogListener(this);
        selectDirectoryDialog.setType(SELECT_TYPE_COPY);
        selectDirectoryDialog.show(fm, "fragment_select_directory_copy");
    }

    /**
     * フォルダ選択ダイアログから結果を受け取る。
     *
     * @param dialog  ダイアログ
     * @param srcFile 操作対象ファイル
     * @param desPath 選択されたフォルダ
     */
    @Override
    public void onFinishSelectDirectoryDialog(SelectDirectoryDialog dialog, File srcFile, File desPath) {
        L.v("onFinishSelectDirectoryDialog() sourceFile:" + srcFile + " targetDir:" + desPath);

        // The type set when the dialog was built decides which worker runs. The new thread is kept
        // in mThread so that the progress dialog can cancel it.
        switch (dialog.getType()) {
            case SELECT_TYPE_COPY:
                mThread = new CopyThread(srcFile, desPath);
                mThread.start();
                break;

            case SELECT_TYPE_MOVE:
                mThread = new MoveThread(srcFile, desPath);
                mThread.start();
                break;

            default:
                L.w("unknown type! type:" + dialog.getType());
                break;
        }
    }

    /** プログレスダイアログのイベント
     *
     *
     * @param dialog ダイアログ
     * @param action イベントタイプ
     */
    @Override
    public void onFinishProgressDialog(ProgressDialog dialog, int action) {
        L.v("onFinishMessageDialog() action:" + action);

        switch (action) {
            // cancel: stop the running copy/move thread
            case 2:
                // interrupt only signals the worker. Clearing mThread here makes a second cancel
                // do nothing.
                if (mThread != null) {
                    mThread.interrupt();
                    mThread = null;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 移動するフォルダの選択をユーザに求める。
     *
     * @param fileEntry 移動するファイル
     */
    private void onClickMove(FileEntry fileEntry) {
        // Built like the copy dialog but tagged as a move, so its result starts a MoveThread.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SelectDirectoryDialog selectDirectoryDialog =
                SelectDirectoryDialog.newInstance(
                        fileEntry.getFile().getAbsolutePath(),
                        fileEntry.getFile().getParentFile().getAbsolutePath());

        selectDirectoryDialog.setTitle(getString(R.string.move) + " <" + fileEntry.getFullName() + ">");
        selectDirectoryDialog.setSelectDirectoryDialogListener(this);
        selectDirectoryDialog.setType(SELECT_TYPE_MOVE);
        selectDirectoryDialog.show(fm, "fragment_select_directory_move");
    }

    /**
     * ファイル共有を実行する。
     * @param fileEntry 共有するファイル
     */
    private void onClickShareVia(FileEntry fileEntry) {
        // ShareCompat builds a send intent with the entry's MIME type and URI as the stream, then
        // opens the system chooser. Any failure, such as no app accepting the type, is shown as an
        // error dialog.
        try {
            ShareCompat.IntentBuilder.from(getActivity())
                    .setType(fileEntry.getMIME())
                    .setStream(fileEntry.getUri())
                    .startChooser();
        } catch (Exception e) {
            showMessage(getString(R.string.error), e.getMessage());
        }
    }

    /**
     * Controlled by the copy_sample_preference setting, which defaults to true. Each sample is
     * copied from the app's assets into download/swf_player only when that file is missing, so
     * existing files are never overwritten.
     */
    private void copySampleFile() {
        boolean isEnableCopySampleFile =
                Pref.getBoolean(getActivity(), "copy_sample_preference", true);

        if (isEnableCopySampleFile) {
            File dir = new File(Environment.getExternalStorageDirectory(), "download" + File.separator + "swf_player");
            dir.mkdirs();

            File file1 = new File(dir, "sample1.swf");
            File file2 = new File(dir, "sample2.swf");
            File file3 = new File(dir, "sample3.swf");

            if (!file1.exists()) {
                Utils.copyAsset(getActivity(), "sample1.swf", file1.getAbsolutePath());
            }

            if (!file2.exists()) {
                Utils.copyAsset(getActivity(), "sample2.swf", file2.getAbsolutePath());
            }

            if (!file3.exists()) {
                Utils.copyAsset(getActivity(), "sample3.swf", file3.getAbsolutePath());
            }
        }
    }

    private void showMessage(final String title, final String message) {
        // Posted to the main handler so the worker threads can call it; if the fragment is
        // detached by then, getActivity is null and the message is dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setTitle(title);
                messageDialog.setMessage(message);
                // Registering this fragment means the dialog's close goes to
                // onFinishMessageDialog, which does nothing.
                messageDialog.setMessageDialogListener(FileListFragment.this);
                messageDialog.show(fm, "fragment_show_message");
            }
        });
    }

    /**
     * The worker threads call this, so the dialog is shown through the main handler, and only while
     * the fragment still has its activity; showNow adds it at once, so the dismiss posted after it
     * always finds it.
     */
    private void showProgress(final String title, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Each call creates a fresh dialog and stores it, so dissmissProgress always
                // dismisses the most recently shown one.
                mProgressDialog = new ProgressDialog();
                mProgressDialog.setTitle(title);
                mProgressDialog.setMessage(message);
                mProgressDialog.setProgressDialogListener(FileListFragment.this);
                mProgressDialog.showNow(fm, "fragment_show_message");
            }
        });
    }

    /**
     * Posted to the main handler too; it allows state loss, since the screen may be stopped by
     * then, and skips a dialog that is gone with its screen.
     */
    private void dissmissProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isAdded()) {
                    mProgressDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Runs off the UI thread; showProgress and dissmissProgress post their dialog work to the main
     * handler. finally clears mThread and dismisses the dialog whether the copy succeeded, was
     * refused or failed.
     */
    private class CopyThread extends Thread {
        /**
         * The file or directory to copy, and the directory that will receive it.
         */
        private File sourceFile;
        private File targetDir;

        public CopyThread(File src, File dest) {
            super("copy thread");
            this.sourceFile = src;
            this.targetDir = dest;
        }

        @Override
        public void run() {
            try {
                L.v("copy start! src:" + sourceFile + " dest:" + targetDir);
                showProgress(getString(R.string.copying), sourceFile.getName());

                // Copying into the source's own parent is refused. For example, /sdcard/a.swf into
                // /sdcard fails with an error. The return still runs finally, so the progress
                // dialog is dismissed and mThread is cleared.
                if (sourceFile.getParentFile().getAbsoluteFile().equals(targetDir.getAbsoluteFile())) {
                    L.w(sourceFile.getParentFile().getAbsoluteFile() + " and " + targetDir.getAbsoluteFile()
                            + " are the same file...");

                    showMessage(getString(R.string.error), getString(R.string.could_not_copy_files));

                    return;

                } else {
                    // A name clash is refused rather than overwritten. For example, if
                    // target/a.swf already exists, the copy stops with the "already exists"
                    // message.
                    File existCheckFile = new File(targetDir, sourceFile.getName());

                    if (existCheckFile.exists()) {
                        L.w("already exist ...");
                        showMessage(getString(R.string.error),
                                getString(R.string.could_not_copy_files) + " ("
                                        + getString(R.string.file_already_exists) + ")");
                        return;
                    }
                }

                // Both calls create the source as a child of the target. For example, copying the
                // directory /sdcard/music into /sdcard/backup produces /sdcard/backup/music with
                // all its contents.
                if (sourceFile.isFile()) {
                    FileUtils.copyFileToDirectory(sourceFile, targetDir);
                } else {
                    FileUtils.copyDirectoryToDirectory(sourceFile, targetDir);
                }

                // refreshList touches the list view and loader, so it must run on the UI thread;
                // it reloads the source's parent directory while the fragment is still added.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            refreshList(sourceFile.getParentFile());
                        }
                    }
                });


            } catch (IOException e) {
                L.e(e);
                // A null message would show an empty dialog, so only failures that carry a message
                // are reported, and only while the fragment is still added.
                if (e.getMessage() != null && isAdded()) {
                    showMessage(getString(R.string.error), e.getMessage());
                }

            } finally {
                L.v("copy end!");

                mThread = null;
                dissmissProgress();
            }
        }
    }

    /**
     * Follows the same steps as CopyThread: show progress, refuse a move into the same directory
     * or onto an existing name, move, refresh, then dismiss the dialog and clear mThread in
     * finally.
     */
    private class MoveThread extends Thread {
        private File sourceFile;
        private File targetDir;

        public MoveThread(File src, File dest) {
            super("copy thread");
            this.sourceFile = src;
            this.targetDir = dest;
        }

        @Override
        public void run() {
            try {
                L.v("copy start! src:" + sourceFile + " dest:" + targetDir);
                showProgress(getString(R.string.moving), sourceFile.getName());

                if (sourceFile.getParentFile().getAbsoluteFile().equals(targetDir.getAbsoluteFile())) {
                    L.w(sourceFile.getParentFile().getAbsoluteFile() + " and " + targetDir.getAbsoluteFile()
                            + " are the same file...");

                    showMessage(getString(R.string.error), getString(R.string.could_not_move_files));

                    return;

                } else {
                    File existCheckFile = new File(targetDir, sourceFile.getName());

                    if (existCheckFile.exists()) {
                        L.w("already exist ...");
                        showMessage(getString(R.string.error),
                                getString(R.string.could_not_move_files) + " ("
                                        + getString(R.string.file_already_exists) + ")");
                        return;
                    }
                }


                if (sourceFile.isFile()) {
                    // The true argument makes FileUtils create the target directory when it does
                    // not exist yet.
                    FileUtils.moveFileToDirectory(sourceFile, targetDir, true);
                } else {
                    FileUtils.moveDirectoryToDirectory(sourceFile, targetDir, true);
                }

                // Reloads the source's parent, the directory that has just lost the moved entry,
                // but only while the fragment is still added.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            refreshList(sourceFile.getParentFile());
                        }
                    }
                });


            } catch (IOException e) {
                L.e(e);
                // Only failures that carry a message are shown, and only while the fragment is
                // attached.
                if (e.getMessage() != null && isAdded()) {
                    showMessage(getString(R.string.error), e.getMessage());
                }

            } finally {
                L.v("copy end!");

                mThread = null;
                dissmissProgress();
            }
        }
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        L.v("onCreateLoader() args:" + args);

        // Every initLoader and restartLoader call here supplies a bundle with path, so args and
        // the path are present.
        String rootPath = args.getString("path");
        File targetFile = new File(rootPath);

        // The launching intent's MIME type is passed to the loader along with the target
        // directory.
        return new FileListLoader(
                getActivity(),
                targetFile,
                false,
                false,
                getActivity().getIntent().getType(),
                0);
    }

    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> data) {
        L.v("onLoadFinished()");

        // Sorting happens in place before the adapter is refilled, so the list shows entries in
        // the chosen order. The adapter is cleared first so that entries from the previous load do
        // not remain.
        sort(data);

        mAdapter.clear();
        for (FileEntry entry : data) {
            mAdapter.add(entry);
        }

        // Animates the list in only while the fragment is resumed. Otherwise it switches without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Collections.sort is stable, so entries that compare equal keep the loader's order. Unknown
     * order values leave the data unsorted.
     */
    private void sort(List<FileEntry> data) {
        switch (mSortOrder) {
            case SORT_NONE:
                break;

            case SORT_ALPHA:
                Collections.sort(data, new AlphaComparator());
                break;

            case SORT_EXT:
                Collections.sort(data, new ExtensionComparator());
                break;

            case SORT_SIZE:
                Collections.sort(data, new FileSizeComparator());
                break;

            case SORT_MODIFIED:
                Collections.sort(data, new FileModifiedComparator());
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        L.v("onLoaderReset()");

        // The loader's data is no longer valid, so the adapter is emptied and the progress state
        // is shown until a new load finishes.
        setListShown(false);
        mAdapter.clear();
    }
}
