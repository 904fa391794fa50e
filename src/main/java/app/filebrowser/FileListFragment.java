/*
 * Shows the entries of one directory in a list, loaded through loader id 0 with the path from the
 * fragment's arguments, or the external storage root when there is none, sorted by sortMode and
 * put into the adapter. A tap opens a subdirectory as a new instance of this fragment on the back
 * stack. A tap on a file either opens it with another app or, when AppUtils.isFileChooseIntent
 * accepts the activity's intent, returns it to the caller. A long press offers open, rename,
 * delete, copy, move and share through dialog fragments that call back into this class. Copy and
 * move run on a worker thread kept in workerThread, which posts its progress, error and reload
 * work to the UI thread through the shared handler. Below Android R, storage permissions are
 * requested before the first reload and again before each tap is acted on.
 */
package app.filebrowser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.fennenia.fragment.MeenuuListFragment;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.dallevo.flashplayer.R;

import app.util.AppUtils;
import ui.adapter.AppListAdapter;
import log.Logger;
import sorting.NameAscComparator;
import sorting.SortByExtensionComparator;
import sorting.SortBySizeComparator;
import sorting.SortByDateComparator;
import filelist.FileEntry;
import app.dialogs.DeleteConfirmDialogFragment;
import app.dialogs.DirectorySelectDialogFragment;
import app.dialogs.MessageDialogFragment;
import app.dialogs.ProgressDialogFragment;
import app.dialogs.RenameDialogFragment;
import app.dialogs.SortOrderDialogFragment;
import com.dallevo.flashplayer.loader.FileListLoader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * ファイルリストフラグメント
 *
 * FileListFragmentは、ファイルまたはディレクトリリストを表示するためのフラグメントです。
 */
public class FileListFragment extends MeenuuListFragment implements LoaderManager.LoaderCallbacks<List<FileEntry>>,
        AdapterView.OnItemClickListener, MessageDialogFragment.MessageDialogListener,
        DirectorySelectDialogFragment.DirectorySelectListener,
        DeleteConfirmDialogFragment.DeleteConfirmListener,
        ProgressDialogFragment.ProgressDialogListener, SortOrderDialogFragment.SortOrderListener {

    /**
     * Created in onViewCreated and filled by loadEntries; rename, delete and the loader callbacks
     * all change its contents directly.
     */
    private AppListAdapter adapter;

    /**
     * Gets the current path appended each time openDirectory opens another directory.
     */
    private LinkedList pathHistory = new LinkedList();

    /**
     * Bound to the looper of the thread that builds the fragment; showMessage, showProgress,
     * dismissProgressDialog and the worker threads post their UI work through it.
     */
    private Handler handler = new Handler();

    /**
     * Index chosen in the sort dialog: sortEntries maps 1 to name, 2 to extension, 3 to size and 4
     * to date, while 0 or any other value keeps the loader's order. It starts at 0 and lives only
     * in this instance, so a directory opened by openDirectory starts unsorted.
     */
    private int sortMode;

    /**
     * Set on the UI thread by showProgress and read by dismissProgressDialog; only the most recent
     * dialog is kept here.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Worker threads call this from their finally block, so the dismiss is posted to the UI thread;
     * it allows state loss, since the screen may be stopped by then, and skips a dialog that is
     * gone with its screen.
     */
    private void dismissProgressDialog() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isAdded()) {
                    progressDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * restartLoader does not change this value, so the action bar title, sort reloads, permission
     * reloads and openDirectory keep using the argument path even after a copy or move has listed
     * another directory.
     */
    private String getCurrentPath() {
        if (getArguments() == null
                || getArguments().getString("path") == null) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else {
            return getArguments().getString("path");
        }
    }

    /**
     * In the code here main_id is only read back by openDirectory, which passes it on to the next
     * instance; path is the directory the new instance lists.
     */
    public static FileListFragment newInstance(int mainId, String path) {
        Logger.debug("newInstance()");
        FileListFragment frag = new FileListFragment();
        Bundle args = new Bundle();

        args.putInt("main_id", mainId);
        args.putString("path", path);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The dialog starts in the entry's parent directory, so the entry's file must have a parent
     * because getParentFile is dereferenced.
     */
    private void pickCopyDestination(FileEntry fileEntry) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DirectorySelectDialogFragment selectDirDialog = DirectorySelectDialogFragment
                .newInstance(fileEntry.getFile().getAbsolutePath(),
                        fileEntry.getFile().getParentFile().getAbsolutePath());
        selectDirDialog.setTitle(getString(R.string.copy) + " <" + fileEntry.getName() + ">");
        selectDirDialog.setListener(this);
        // Type 0 is read back by onDirectoryChosen to start a CopyThread.
        selectDirDialog.setType(0);
        selectDirDialog.show(fm, "fragment_select_directory_copy");
    }

    /**
     * The dialog carries the entry itself and hands it back to onConfirm, which does the actual
     * deleting.
     */
    private void confirmDelete(FileEntry fileEntry) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DeleteConfirmDialogFragment confirmDeleteDialog = new DeleteConfirmDialogFragment();
        confirmDeleteDialog.setEntry(fileEntry);
        confirmDeleteDialog.setTitle(fileEntry.getName());
        confirmDeleteDialog.setMessage(getString(R.string.are_you_sure_to_delete));
        confirmDeleteDialog.setListener(this);
        confirmDeleteDialog.show(fm, "fragment_delete_file");
    }

    private void pickMoveDestination(FileEntry fileEntry) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DirectorySelectDialogFragment selectDirDialog = DirectorySelectDialogFragment
                .newInstance(fileEntry.getFile().getAbsolutePath(),
                        fileEntry.getFile().getParentFile().getAbsolutePath());
        selectDirDialog.setTitle(getString(R.string.move) + " <" + fileEntry.getName() + ">");
        selectDirDialog.setListener(this);
        // Type 1 makes onDirectoryChosen start a MoveThread instead.
        selectDirDialog.setType(1);
        selectDirDialog.show(fm, "fragment_select_directory_move");
    }

    /**
     * Renaming goes through FileEntry.renameTo; on success only notifyDataSetChanged runs, so the
     * entry keeps its row and the list is not sorted again.
     */
    private void showRenameDialog(final FileEntry fileEntry) {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        RenameDialogFragment dialog = new RenameDialogFragment();
        dialog.setText(fileEntry.getName());
        dialog.setTitle(getString(R.string.rename));
        dialog.setListener(new RenameDialogFragment.RenameListener() {

            @Override
            public void onTextEntered(RenameDialogFragment dialog, String newFileName) {
                // Resolved against the parent, so the entry stays in the same directory; for
                // example, dir/a.txt renamed to b.txt becomes dir/b.txt.
                File newFile = new File(fileEntry.getFile().getParentFile(), newFileName);
                if (fileEntry.renameTo(newFile)) {
                    adapter.notifyDataSetChanged();
                }
                else {
                    showMessage(getString(R.string.error),
                            getString(R.string.message_failed, getString(R.string.rename)));
                }
            }
        });
        dialog.show(fm, "fragment_edit_filename");
    }

    /**
     * Any exception from building the content URI or starting the chooser is shown in an error
     * dialog with its message.
     */
    private void shareFile(FileEntry fileEntry) {
        try {
            ShareCompat.IntentBuilder.from(getActivity())
                    .setType(fileEntry.getMimeType())
                    .setStream(fileEntry.getContentUri(getContext())).startChooser();
        }
        catch (Exception e) {
            showMessage(getString(R.string.error), e.getMessage());
        }
    }

    /**
     * ファイルの一覧を表示します
     */
    private void openDirectory(FileEntry fileEntry) {
        // Records the path being left before the new instance replaces this one.
        pathHistory.add(getCurrentPath());
        int mainId;
        // Without arguments the next instance gets -1 as its main id.
        if (getArguments() != null) {
            mainId = getArguments().getInt("main_id");
        }
        else {
            Logger.warning("getArguments() is null!");
            mainId = -1;
        }
        FileListFragment fileListFragment = FileListFragment.newInstance(
                mainId, fileEntry.getFile().getAbsolutePath());
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        // When the details pane exists and is visible, the new list replaces it; otherwise it
        // replaces the titles pane. Either way it joins the back stack, so Back returns to this
        // directory.
        View view = getActivity().findViewById(R.id.details);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // 2ペイン
            ft.replace(R.id.details, fileListFragment);
        }
        else {
            ft.replace(R.id.titles, fileListFragment);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        // Allowing state loss lets the navigation commit even after state was saved, at the cost
        // that the step may be lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * Grants read access to the content URI so the chosen app can open it; the result of request
     * code 2 reaches only the super call in onActivityResult.
     */
    private void openWithChooser(final FileEntry fileEntry) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileEntry.getContentUri(getContext()), fileEntry.getMimeType());
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intentChooser = Intent.createChooser(intent, null);
        try {
            // Any failure to start the chooser is logged and shown in an error dialog.
            startActivityForResult(intentChooser, 2);
        }
        catch (Exception e) {
            Logger.logException(e);
            showMessage(getString(R.string.error), e.getMessage());
        }
    }

    /**
     * Parent and directory entries open as directories; a file opens; anything else does nothing.
     */
    private void openEntry(final FileEntry entry) {
        switch (entry.getType()) {
            case FileEntry.TYPE_PARENT_DIR:
            case FileEntry.TYPE_DIR:
                openDirectory(entry);
                break;
            case FileEntry.TYPE_FILE:
                // In pick mode the file is handed back to the caller instead of being opened.
                if (AppUtils.isFileChooseIntent(getActivity().getIntent())) {
                    returnPickedFile(entry);
                }
                else {
                    openWithChooser(entry);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns a content URI with read permission as RESULT_OK and finishes the activity, which
     * ends the pick.
     */
    private void returnPickedFile(FileEntry fileEntry) {
        Intent returnIntent = new Intent();
        returnIntent.setData(fileEntry.getContentUri(getContext()));
        returnIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /**
     * Posted through the handler so worker threads can call it; the dialog reports back to
     * onDialogClosed, which does nothing, and without an activity a long toast is shown instead.
     */
    private void showMessage(final String title, final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    MessageDialogFragment dialog = new MessageDialogFragment();
                    dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setListener(FileListFragment.this);
                    dialog.show(fm, "fragment_show_message");
                }
                else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Called from worker threads, so the dialog is shown through the handler on the UI thread, and
     * only while the fragment still has its activity; showNow adds it at once, so the dismiss posted
     * after it always finds it.
     */
    private void showProgress(final String title, final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    // Overwritten on every call, so dismissProgressDialog closes only the latest
                    // progress dialog.
                    progressDialog = new ProgressDialogFragment();
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setListener(FileListFragment.this);
                    progressDialog.showNow(fm, "fragment_show_message");
                }
            }
        });
    }

    /**
     * Sorts the loader's list in place with a new comparator each time, before loadEntries fills
     * the adapter.
     */
    private void sortEntries(List<FileEntry> entries) {
        switch (sortMode) {
            case 1:
                Collections.sort(entries, new NameAscComparator());
                break;
            case 2:
                Collections.sort(entries, new SortByExtensionComparator());
                break;
            case 3:
                Collections.sort(entries, new SortBySizeComparator());
                break;
            case 4:
                Collections.sort(entries, new SortByDateComparator());
                break;
            default:
        }
    }

    /**
     * Replaces the adapter contents with the sorted entries, then shows the list, animated only
     * while the fragment is resumed.
     */
    public void loadEntries(Loader<List<FileEntry>> loader, List<FileEntry> data) {
        Logger.debug("onLoadFinished()");
        sortEntries(data);

        // Clearing first drops the previous load's rows, so a reload never duplicates entries.
        adapter.clear();
        for (FileEntry entry : data) {
            adapter.add(entry);
        }
        if (isResumed()) {
            setListShown(true);
        }
        else {
            setListShownNoAnimation(true);
        }


    }

    @Override
    public void onDialogClosed(MessageDialogFragment dialog) {
    }

    /**
     * Holds the running copy or move thread so that a cancel from the progress dialog can
     * interrupt it; it is set in onDirectoryChosen and cleared both by the cancel and by the
     * thread's finally block.
     */
    private Thread workerThread;

    @Override
    public void onProgressChanged(ProgressDialogFragment dialog, int event) {
        Logger.debug("onFinishMessageDialog() action:" + event);
        // Event 2 (cancelled) interrupts the worker, which stops a copy only if the copy notices
        // the interrupt.
        switch (event) {
            case 2:
                if (workerThread != null) {
                    workerThread.interrupt();
                    // Cleared at once; the thread clears it again when it ends.
                    workerThread = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies sourceFile into the directory targetFile. The same-directory and name-clash checks
     * run before anything is copied, and each outcome ends with the progress dialog dismissed in
     * finally.
     */
    private class CopyThread extends Thread {
        private File sourceFile;
        private File targetFile;

        public CopyThread(File src, File dest) {
            super("copy thread");
            sourceFile = src;
            targetFile = dest;
        }

        @Override
        public void run() {
            try {
                Logger.debug("copy start! src:" + sourceFile + " dest:" + targetFile);
                // showProgress only posts, so the dialog can appear after the copy has already
                // begun.
                showProgress(getString(R.string.copying), sourceFile.getName());
                // Example: copying dir/a.txt into dir makes the parent equal the target, so an
                // error is shown and nothing is copied.
                if (sourceFile.getParentFile().getAbsoluteFile().equals(targetFile.getAbsoluteFile())) {
                    Logger.error(sourceFile.getParentFile().getAbsoluteFile() + " and "
                            + targetFile.getAbsoluteFile() + " are the same file...");

                    showMessage(getString(R.string.error),
                            getString(R.string.could_not_copy_files));
                }
                else if (new File(targetFile, sourceFile.getName()).exists()) {
                    // 同一ファイル名が存在する場合
                    Logger.error("already exist ...");
                    showMessage(getString(R.string.error),
                            getString(R.string.could_not_copy_files) + " ("
                                    + getString(R.string.file_already_exists) + ")");
                }
                else {
                    if (sourceFile.isFile()) {
                        // The source lands in targetFile as a child that keeps its name; for a
                        // directory, all of its contents are copied with it.
                        FileUtils.copyFileToDirectory(sourceFile, targetFile);
                    }
                    else {
                        FileUtils.copyDirectoryToDirectory(sourceFile, targetFile);
                    }
                    // The reload must run on the UI thread; it lists the source's parent again,
                    // not the target, and only while the fragment is still added.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                restartLoader(sourceFile.getParentFile());
                            }
                        }
                    });
                }
            }
            catch (IOException e) {
                Logger.logException(e);
                // IOExceptions with no message, or ending after the fragment left its activity,
                // are only logged; the user sees nothing.
                if (e.getMessage() != null && isAdded()) {
                    showMessage(getString(R.string.error),
                            e.getMessage());
                }
            }
            finally {
                Logger.debug("copy end!");
                // Cleared here as well, since the cancel path may never run.
                workerThread = null;
                dismissProgressDialog();
            }
        }
    }

    /**
     * Follows the same flow as CopyThread, but the source is moved, so after success it is gone
     * from the directory it was listed in.
     */
    private class MoveThread extends Thread {
        private File sourceFile;
        private File targetFile;

        public MoveThread(File src, File dest) {
            super("copy thread");
            sourceFile = src;
            targetFile = dest;
        }

        @Override
        public void run() {
            try {
                Logger.debug("copy start! src:" + sourceFile + " dest:" + targetFile);
                showProgress(getString(R.string.moving), sourceFile.getName());

                if (sourceFile.getParentFile().getAbsoluteFile().equals(targetFile.getAbsoluteFile())) {
                    Logger.error(sourceFile.getParentFile().getAbsoluteFile() + " and "
                            + targetFile.getAbsoluteFile() + " are the same file...");

                    showMessage(getString(R.string.error),
                            getString(R.string.could_not_move_files));
                }
                else if (new File(targetFile, sourceFile.getName()).exists()) {
                    // 同一ファイル名が存在する場合
                    Logger.error("already exist ...");
                    showMessage(getString(R.string.error),
                            getString(R.string.could_not_move_files) + " ("
                                    + getString(R.string.file_already_exists) + ")");
                }
                else {
                    if (sourceFile.isFile()) {
                        // The true flag lets FileUtils create targetFile when it is missing; when
                        // a plain rename fails, FileUtils falls back to copying and then deleting
                        // the source.
                        FileUtils.moveFileToDirectory(sourceFile, targetFile, true);
                    }
                    else {
                        FileUtils.moveDirectoryToDirectory(sourceFile, targetFile, true);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // Reloading the source's parent makes the moved entry disappear
                                // from this list.
                                restartLoader(sourceFile.getParentFile());
                            }
                        }
                    });
                }
            }
            catch (IOException e) {
                Logger.logException(e);
                if (e.getMessage() != null && isAdded()) {
                    showMessage(getString(R.string.error),
                            e.getMessage());
                }
            }
            finally {
                Logger.debug("copy end!");
                workerThread = null;
                dismissProgressDialog();
            }
        }
    }

    /************************************************
     * @see DirectorySelectDialogFragment.DirectorySelectListener
     ************************************************/
    @Override
    public void onDirectoryChosen(DirectorySelectDialogFragment fragment,
                                    File sourceFile, File targetFile) {
        Logger.debug("onFinishSelectDirectoryDialog() sourceFile:" + sourceFile
                + " targetDir:" + targetFile);
        // The type set by pickCopyDestination or pickMoveDestination chooses the thread; starting
        // a new one replaces workerThread, so only the latest thread can be cancelled.
        switch (fragment.getType()) {
            case 0: // copy
                workerThread = new CopyThread(sourceFile, targetFile);
                workerThread.start();
                break;
            case 1: // move
                workerThread = new MoveThread(sourceFile, targetFile);
                workerThread.start();
                break;
            default:
                Logger.error("unknown type! type:" + fragment.getType());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug("onActivityCreated() arg:" + getArguments());
        super.onActivityCreated(savedInstanceState);
        // A non-empty adapter shows the list right away instead of the loading view.
        if (adapter != null && !adapter.isEmpty()) {
            setListShown(true);
        }

        setHasOptionsMenu(true);

        // Needs an AppCompatActivity with a support action bar; when a custom view is set, it gets
        // the directory name as title and the full path as subtitle.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar.getCustomView() != null) {
            final File file = new File(getCurrentPath());
            ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title))
                    .setText(file.getName());
            ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_subtitle))
                    .setText(file.getAbsolutePath());
        }

        Logger.debug("initLoader()");
        // The first load uses the argument path.
        Bundle args = new Bundle();
        args.putString("path", getCurrentPath());
        // Loader id 0 is the one that restartLoader and onItemSelected restart later.
        getLoaderManager().initLoader(0, args, this);

        getListView().setOnItemClickListener(this);

        // Long presses on the list then reach onCreateContextMenu.
        registerForContextMenu(getListView());

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Logger.debug("onPermissionGranted");
                FragmentActivity activity = FileListFragment.this.getActivity();
                // The grant can arrive after the fragment has left, in which case the reload is
                // skipped.
                if (activity != null && isAdded()) {
                    restartLoader(new File(getCurrentPath()));
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Logger.debug("onPermissionDenied");
            }
        };
        // Below Android R the storage permissions are requested and a grant reloads the directory;
        // from R on, the directory is reloaded at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            TedPermission.create()
                    .setPermissionListener(permissionlistener)
                    .setRationaleMessage(R.string.permission_rationale_message)
                    .setDeniedMessage(R.string.permission_denied_message)
                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        }
        else if (isAdded()) {
            restartLoader(new File(getCurrentPath()));
        }
    }

    /**
     * Hides the list until loadEntries shows it again; the given directory affects only this load,
     * not getCurrentPath.
     */
    public void restartLoader(File targetDir) {
        Logger.debug("restartLoader()");
        setListShown(false);
        Bundle args = new Bundle();
        args.putString("path", targetDir.getAbsolutePath());
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id,
                                                  final Bundle args) {
        Logger.debug("onCreateLoader() args:" + args);
        // Each call to initLoader and restartLoader in this class passes a bundle with the path
        // key.
        String dir = args.getString("path");
        File file = new File(dir);
        // The activity intent's MIME type, which may be null, is passed to the loader.
        return new FileListLoader(getActivity(),
                file,
                false,
                false,
                getActivity().getIntent().getType(),
                0);
    }

    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> data) {
        loadEntries(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        Logger.debug("onLoaderReset()");
        // Hides the list and drops rows built from the reset loader's data.
        setListShown(false);
        adapter.clear();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.debug("onContextItemSelected()");
        // Returns true once handled, so no other fragment acts on this menu item.
        super.onContextItemSelected(item);
        // The position counts the header row added in onViewCreated, and getItemAtPosition
        // resolves it the same way; the header and footer rows have no data and so yield null.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int position = menuInfo.position;
        FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(position);
        if (fileEntry == null) {
            Logger.error("fileEntry is null! position:" + position);
            return false;
        }

        // The item ids are the ones added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 1: // open
                openEntry(fileEntry);
                break;
            case 2: // rename
                showRenameDialog(fileEntry);
                break;
            case 3: // delete
                confirmDelete(fileEntry);
                break;
            case 4: // copy
                pickCopyDestination(fileEntry);
                break;
            case 5: // move
                pickMoveDestination(fileEntry);
                break;
            case 6: // share via other app
                shareFile(fileEntry);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Logger.debug("onCreateContextMenu()");
        if (v == getListView()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            int nPosition = info.position;
            Logger.debug("nPosition:" + nPosition);

            FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(nPosition);
            // The parent entry gets no menu, only an error message.
            if (fileEntry.getType() == FileEntry.TYPE_PARENT_DIR) {
                showMessage(getString(R.string.error),
                        getActivity().getString(R.string.could_not_select_this_item));
            }
            else {
                menu.setHeaderTitle(fileEntry.getName());
                // Ids 1 to 6 must match the switch in onContextItemSelected; group 0 and the order
                // follow the ids.
                menu.add(0, 1, 1, getString(R.string.open));
                menu.add(0, 2, 2, getString(R.string.rename));
                menu.add(0, 3, 3, getString(R.string.delete));
                menu.add(0, 4, 4, getString(R.string.copy));
                menu.add(0, 5, 5, getString(R.string.move));
                menu.add(0, 6, 6, getString(R.string.share_via));
            }
        }
    }

    @Override
    public void onDestroyView() {
        Logger.debug("onDestroyView()");
        super.onDestroyView();
        // Dropping the adapter lets the old view go; onViewCreated builds a new adapter for the
        // next view.
        setListAdapter(null);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view,
                            final int position, long id) {
        Logger.debug("onItemClick() position:" + position + ", id:" + id);

        // Below R the tap is acted on only from the grant callback, so each tap checks the
        // permissions again.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                try {
                    FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(position);
                    Logger.debug("onItemClick() fileEntry:[" + fileEntry + "]");
                    openEntry(fileEntry);

                }
                catch (NullPointerException e) {
                    // A null entry, for example from a header or footer position, or a list view
                    // that is gone, is logged and the tap is ignored.
                    Logger.logStackTrace(e);
                }
                catch (IllegalStateException e) {
                    Logger.logStackTrace(e);
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Logger.debug("onPermissionDenied");
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            TedPermission.create()
                    .setPermissionListener(permissionlistener)
                    .setRationaleMessage(R.string.permission_rationale_message)
                    .setDeniedMessage(R.string.permission_denied_message)
                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        }
        else {
            try {
                FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(position);
                Logger.debug("onItemClick() fileEntry:[" + fileEntry + "]");

                openEntry(fileEntry);
            }
            catch (NullPointerException e) {
                Logger.logStackTrace(e);
            }
            catch (IllegalStateException e) {
                Logger.logStackTrace(e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menu_sort:
                FragmentManager fm = getActivity().getSupportFragmentManager();
                SortOrderDialogFragment sortOrderDialog = new SortOrderDialogFragment();
                // The title is the sort string; the dialog tag is the attach name.
                sortOrderDialog.setTitle(getResources().getString(R.string.sort));
                sortOrderDialog.setItems(getResources().getStringArray(R.array.sort_order));
                sortOrderDialog.setListener(this);
                sortOrderDialog.show(fm, "fragment_attach_file");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /************************************************
     * @see SortOrderDialogFragment.SortOrderListener
     ************************************************/

    @Override
    public void onItemSelected(SortOrderDialogFragment dialog, DialogInterface dialogInterface, int which) {
        Logger.debug("onSelectSingleItem() which:" + which);
        // which is the dialog's item index and becomes sortMode directly; the reload lists the
        // argument path again, and sortEntries applies the new order when it finishes.
        sortMode = which;
        Bundle args = new Bundle();
        args.putString("path", getCurrentPath());
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.debug("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Header and footer are added as not selectable before setListAdapter, so taps on them
        // never reach onItemClick.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_header, null);
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_footer, null);
        getListView().addHeaderView(headerView, null, false);
        getListView().addFooterView(footerView, null, false);
        adapter = new AppListAdapter(getActivity(), R.layout.list_item_1);
        setListAdapter(adapter);
    }

    /************************************************
     * @see DeleteConfirmDialogFragment.DeleteConfirmListener
     ************************************************/
    @Override
    public void onConfirm(DeleteConfirmDialogFragment dialog, FileEntry fileEntry) {
        // The storage root itself is never deleted, even when it is listed.
        if (Environment.getExternalStorageDirectory().equals(fileEntry.getFile())) {
            Logger.warning("ignore ExternalStorageDirectory");
            return;
        }
        if (fileEntry.getFile().isFile()) {
            // A file leaves the adapter only when delete reports success.
            boolean result = fileEntry.getFile().delete();
            Logger.debug("result=" + result);
            if (result) {
                adapter.remove(fileEntry);
            }
        }
        else if (fileEntry.getFile().isDirectory()) {
            try {
                // Directories are deleted recursively; on IOException the entry stays listed and
                // the error is only logged, although part of the tree may already be gone.
                FileUtils.deleteDirectory(fileEntry.getFile());
                adapter.remove(fileEntry);
            }
            catch (IOException e) {
                Logger.logException("DIALOG_FILE_DELETE IOException", e);
            }
        }
    }
}
