/*
 * Lets the user browse folders and pick one, keeping the current folder in the fragment's own
 * arguments bundle under "target_path". onCreateView wires the views and starts loader 0 with that
 * bundle. onCreateLoader shows the path and builds a FileListLoader, and populate copies the
 * results into the adapter. Clicking a directory or parent entry rewrites "target_path" and
 * restarts the loader, and the new-folder button creates a child of that folder and reloads. OK
 * hands the unchanged "path" and the current "target_path" to the listener.
 */
package app.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.dallevo.flashplayer.R;

import log.Logger;
import ui.adapter.AppListAdapter;
import androidx.loader.content.Loader;
import filelist.FileEntry;
import com.dallevo.flashplayer.loader.FileListLoader;

import java.io.File;
import java.util.List;

/**
 * The loader callbacks are declared without type parameters, so onLoadFinished receives an Object
 * and has to cast it to a List before populate can use it.
 */
@SuppressWarnings({"ReturnOfNull", "SameReturnValue"})
public class DirectorySelectDialogFragment extends PathDialogBase implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, MessageDialogFragment.MessageDialogListener {
    private ListView listView;
    private TextView emptyView, pathView;
    private AppListAdapter adapter;
    private DirectorySelectListener listener;
    private ProgressBar progressBar;
    // Created when the fragment is constructed; showMessage posts to it so the error dialog is
    // shown on a later pass rather than inside the rename callback.
    private Handler handler = new Handler();

    // srcPath is stored under "path" and is never rewritten. targetPath under "target_path" is the
    // starting folder and is overwritten on each navigation step.
    public static DirectorySelectDialogFragment newInstance(String srcPath, String targetPath) {
        Logger.debug("newInstance()");
        DirectorySelectDialogFragment f = new DirectorySelectDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", srcPath);
        args.putString("target_path", targetPath);
        f.setArguments(args);

        return f;
    }

    // Changes the arguments bundle in place, so both the restarted loader and the OK button see
    // the newly entered folder. The list stays hidden until populate shows it again.
    private void enterDirectory(FileEntry fileEntry) {
        File newTargetPath = fileEntry.getFile();
        getArguments().putString("target_path", newTargetPath.getAbsolutePath());
        setListShown(false);
        getLoaderManager().restartLoader(0, getArguments(), this);

    }


    private void showNewFolderDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        RenameDialogFragment confirmDialog = new RenameDialogFragment();
        confirmDialog.setText("");
        confirmDialog.setTitle(getString(R.string.new_folder));
        confirmDialog.setListener(
                new RenameDialogFragment.RenameListener() {
                    @Override
                    public void onTextEntered(RenameDialogFragment dialog, String text) {
                        // The typed name is resolved against the current folder without any
                        // checks. An empty name resolves to that folder itself, which already
                        // exists, so mkdir returns false and the error message is shown.
                        File f = new File(getArguments().getString("target_path"), text);
                        if (f.mkdir()) {
                            // The restart reloads the current folder so the new directory appears
                            // once populate runs. notifyDataSetChanged only redraws the entries
                            // already in the adapter.
                            getLoaderManager().restartLoader(0, getArguments(), DirectorySelectDialogFragment.this);
                            adapter.notifyDataSetChanged();
                        } else {
                            showMessage(
                                    getString(R.string.error),
                                    getString(R.string.message_failed, getString(R.string.new_folder))
                            );
                        }
                    }
                }
        );
        confirmDialog.show(fragmentManager, "fragment_edit_filename");
    }


    private void handleEntryClick(FileEntry fileEntry) {
        // entry types that can be browsed into
        switch (fileEntry.getType()) {
            case FileEntry.TYPE_PARENT_DIR:
            case FileEntry.TYPE_DIR:
                enterDirectory(fileEntry);
                break;
        }
    }


    public void setListener(DirectorySelectListener listener) {
        this.listener = listener;
    }

    // Registered as the listener of the error message only; closing that message needs no
    // follow-up.
    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDialogClosed(MessageDialogFragment dialog) {
    }


    // Runs for both initLoader and restartLoader with the arguments bundle, so the path label
    // always tracks the folder being loaded.
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Logger.debug("onCreateLoader() args=" + args);
        setListShown(false);
        File f = new File(args.getString("target_path"));
        pathView.setText(f.getAbsolutePath());
        return new FileListLoader(getActivity(), f, false, true, null, 0);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Logger.debug("onLoaderReset()");
        // Emptied so the list shows no entries from a loader that no longer exists.
        adapter.clear();
    }


    // Replaces the adapter contents with the loaded entries in their given order. The cast
    // requires the loader to deliver FileEntry objects.
    public void populate(Loader loader, List data) {
        Logger.debug("onLoadFinished()");
        adapter.clear();

        for (FileEntry fe : (List<FileEntry>) data) {
            adapter.add(fe);
        }
        // When the load finishes before the fragment is resumed, for example during creation, the
        // list appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        this.populate(loader, (List) data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are handed to the base class first, because setListShown, which is called from
        // the loader callbacks, uses them.
        View view = inflater.inflate(R.layout.dialog_select_directory, container);
        listView = (ListView) view.findViewById(android.R.id.list);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        pathView = (TextView) view.findViewById(R.id.path);

        setListView(listView);
        setProgressBar(progressBar);
        setEmptyView(emptyView);
        getDialog().setTitle(getTitle());
        getDialog().setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Pins the dialog window to the top of the screen instead of the default centre.
        params.gravity = android.view.Gravity.TOP;
        getDialog().getWindow().setAttributes(params);
        view.findViewById(R.id.ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both paths are read when OK is clicked, so the chosen target is
                        // whichever folder was entered last.
                        File targetPath = new File(getArguments().getString("target_path"));
                        File path = new File(getArguments().getString("path"));
                        if (listener != null) {
                            listener.onDirectoryChosen(DirectorySelectDialogFragment.this, path, targetPath);
                        }
                        dismiss();
                    }
                }
        );

        view.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        view.findViewById(R.id.new_folder).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNewFolderDialog();
                    }
                });
        View listHeader = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_header, null);
        View listFooter = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_footer, null);

        // Passing false makes the header and footer unselectable. The header also shifts adapter
        // positions by one, which is why onItemClick asks the ListView rather than the adapter for
        // the item.
        listView.addHeaderView(listHeader, null, false);
        listView.addFooterView(listFooter, null, false);


        adapter = new AppListAdapter(getActivity(), R.layout.list_item_1);
        listView.setAdapter(adapter);
        setHasOptionsMenu(true);
        // Started last because initLoader can call onCreateLoader right away, and that writes to
        // pathView; populate then fills the adapter, and both are assigned above.
        getLoaderManager().initLoader(0, getArguments(), this);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Logger.debug("onItemClick() position=" + position + ", id=" + id);
        // getItemAtPosition on the ListView accounts for the header row, so position 1 maps to the
        // adapter's first entry.
        FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(position);
        Logger.debug("onItemClick() fileEntry:[" + fileEntry + "]");
        handleEntryClick(fileEntry);
    }




    @Override
    public ListView getListView() {
        return listView;
    }



    public interface DirectorySelectListener {
        void onDirectoryChosen(DirectorySelectDialogFragment dialog, File file, File targetPath);
    }

    @Override
    public ArrayAdapter getListAdapter() {
        return adapter;
    }

    // Final parameters are needed for the anonymous Runnable. The fragment registers itself as the
    // message's listener, which routes the close event to onDialogClosed.
    private void showMessage(final String title, final String message) {
        handler.post(new Runnable() {
                         @Override
                         public void run() {
                             FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                             MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
                             messageDialogFragment.setTitle(title);
                             messageDialogFragment.setMessage(message);
                             messageDialogFragment.setListener(DirectorySelectDialogFragment.this);
                             messageDialogFragment.show(fragmentManager, "fragment_show_message");
                         }
                     }
        );
    }
}
