/*
 * Lets the user browse directories in a list and confirm one as the destination for a given source
 * path. Both paths live in the fragment's argument bundle. Tapping a directory or parent entry
 * rewrites "target_path" and restarts the loader, which reads that key, shows it in the path label
 * and lists its contents into the adapter through a FileListLoader. New folder opens an
 * EditTextDialog whose result creates a subdirectory of the current target and reloads, with any
 * failure reported by a MessageDialog posted through a Handler. OK passes the source file and the
 * current target directory to the listener and dismisses.
 */
package com.dallevo.flashplayer.fragment.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.adapter.FileListAdapter;
import com.dallevo.flashplayer.entry.FileEntry;
import com.dallevo.flashplayer.loader.FileListLoader;
import com.fennenia.log.L;

import java.io.File;
import java.util.List;

/**
 * ディレクトリ選択ダイアログ
 */
public class SelectDirectoryDialog extends CommonListDialogFragment implements
        LoaderManager.LoaderCallbacks<List<FileEntry>>, AdapterView.OnItemClickListener,
        MessageDialog.MessageDialogListener {

    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;
    private TextView mPathTextView;

    private FileListAdapter mAdapter;

    private SelectDirectoryDialogListener mSelectDirectoryDialogListener;

    private Handler mHandler = new Handler();

    public SelectDirectoryDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Both paths go into the arguments, which the buttons and the loader read later. "path" comes
     * back to the listener as the source file; "target_path" is the directory being browsed and
     * changes as the user navigates. The no-argument constructor leaves getArguments() null, which
     * those reads need to be non-null.
     */
    public static SelectDirectoryDialog newInstance(String path, String targetPath) {
        L.v("newInstance()");
        SelectDirectoryDialog fragment = new SelectDirectoryDialog();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("target_path", targetPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the list found in onCreateView; it is null before that runs.
     */
    @Override
    public ListView getListView() {
        return mListView;
    }

    @Override
    public ArrayAdapter<?> getListAdapter() {
        return mAdapter;
    }

    public void setSelectDirectoryDialogListener(SelectDirectoryDialogListener l) {
        this.mSelectDirectoryDialogListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_directory, container);
        mListView = (ListView) view.findViewById(android.R.id.list);
        // プログレスバー
        mProgressBar = (ProgressBar) view.findViewById(R.id.loading);
        // 空白ビュー
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);

        mPathTextView = (TextView) view.findViewById(R.id.path);

        // Registered before the loader starts, because initLoader calls onCreateLoader at once and
        // that calls setListShown(false).
        setListView(mListView);
        setProgressBar(mProgressBar);
        setEmptyView(mEmptyView);

        // ダイアログのタイトルを設定
        getDialog().setTitle(getTitle());
        // 外側タッチでのキャンセルを無効
        getDialog().setCanceledOnTouchOutside(false);
        // ダイアログを画面上部に配置
        WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        // Pins the dialog to the top of the screen instead of centring it.
        params.gravity = Gravity.TOP;
        getDialog().getWindow().setAttributes(params);

        // OKボタン
        Button okButton = (Button) view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both paths are read from the arguments at click time, so the target is the
                // directory the user has navigated to, not necessarily the one given to
                // newInstance.
                File targetDir = new File(
                        getArguments().getString("target_path"));
                File sourceFile = new File(getArguments().getString("path"));
                if (mSelectDirectoryDialogListener != null) {
                    mSelectDirectoryDialogListener.onFinishSelectDirectoryDialog(
                            SelectDirectoryDialog.this, sourceFile, targetDir);
                }
                // The listener is called before the dialog closes.
                dismiss();
            }
        });
        // CANCELボタン
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 新規作成ボタン
        Button newFolderButton = (Button) view.findViewById(R.id.new_folder);
        newFolderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickNewFolder();
            }
        });

        View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.list_main_header, null);
        View footerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.list_main_footer, null);
        // ヘッダー・フッター追加
        mListView.addHeaderView(headerView, null, false);
        mListView.addFooterView(footerView, null, false);

        mAdapter = new FileListAdapter(getActivity(), R.layout.list_item_1);

        mListView.setAdapter(mAdapter);

        setHasOptionsMenu(true);

        // ファイル一覧の読み込みを開始
        getLoaderManager().initLoader(0, getArguments(), this);

        mListView.setOnItemClickListener(this);

        return view;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        L.v("onItemClick() position=" + position + ", id=" + id);
        FileEntry fileEntry = (FileEntry) getListView().getItemAtPosition(position);
        L.v("onItemClick() fileEntry:[" + fileEntry + "]");
        // 開くアクションへ
        onClickOpen(fileEntry);

    }

    private void onClickNewFolder() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EditTextDialog editTextDialog = new EditTextDialog();
        // An empty default leaves the name field blank.
        editTextDialog.setDefaultText("");
        editTextDialog.setTitle(getString(R.string.new_folder));

        editTextDialog
                .setEditTextDialogListener(new EditTextDialog.EditTextDialogListener() {

                    @Override
                    public void onFinishEditTextDialog(
                            EditTextDialog editTextDialog, String changedText) {
                        // The typed name is used as is, under the current target. An empty name
                        // resolves to the target itself, which already exists, so mkdir returns
                        // false and the error path runs.
                        File destFile = new File(getArguments().getString("target_path"), changedText);
                        if (destFile.mkdir()) {
                            // Restarting re-reads the directory so the new folder appears.
                            // notifyDataSetChanged only redraws the old contents until
                            // onLoadFinished refills the adapter.
                            getLoaderManager().restartLoader(0, getArguments(), SelectDirectoryDialog.this);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // エラーメッセージを表示
                            showMessage(getString(R.string.error), getString(R.string.message_failed, getString(R.string.new_folder)));
                        }
                    }
                });

        // フォルダ名入力ダイアログを表示
        editTextDialog.show(fm, "fragment_edit_filename");
    }

    /** ファイルをクリックしたとき */
    private void onClickOpen(FileEntry fileEntry) {
        // Parent and directory entries are browsed into. All other entries are ignored.
        switch (fileEntry.getType()) {
            // ディレクトリ種別
            case FileEntry.TYPE_PARENT_DIR:
            case FileEntry.TYPE_DIR:
                onClickDir(fileEntry);
                break;
            default:
                // ディレクトリ以外は何もしない
                break;
        }
    }

    /** ディレクトリをクリックしたとき */
    private void onClickDir(FileEntry fileEntry) {
        // Parent and directory entries alike supply the directory to open through getFile.
        File file = fileEntry.getFile();
        // 選択したディレクトリに変更
        getArguments().putString("target_path", file.getAbsolutePath());
        // ListShownを防ぐ
        setListShown(false);
        // Storing the path in the arguments means the OK button, folder creation and this
        // restarted loader all use the new location. restartLoader drops the old loader and calls
        // onCreateLoader with the updated bundle.
        getLoaderManager().restartLoader(0, getArguments(),
                SelectDirectoryDialog.this);
    }

    /**
     * Nothing happens when the error message closes; the list stays as it was.
     */
    @Override
    public void onFinishMessageDialog(MessageDialog messageDialog) {
    }

    /**
     * Posting defers the message until the current callback returns. When called from the edit
     * dialog's listener, the edit dialog's dismiss() therefore runs before this dialog is shown.
     */
    private void showMessage(final String title, final String message) {
        // メッセージダイアログの表示をHandler経由で行う
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setTitle(title);
                messageDialog.setMessage(message);
                messageDialog.setMessageDialogListener(SelectDirectoryDialog.this);
                messageDialog.show(fm, "fragment_show_message");
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        L.v("onCreateLoader() args=" + args);
        // ファイルの取得
        // BusyなのでListShownを防ぐ
        setListShown(false);
        // パスを表示
        File targetFile = new File(args.getString("target_path"));
        // The path label changes as soon as a load starts, before the directory's contents arrive.
        mPathTextView.setText(targetFile.getAbsolutePath());

        // ローダーを作成
        return new FileListLoader(getActivity(), targetFile, false, true, null, 0);
    }

    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> entries) {
        L.v("onLoadFinished()");
        // 一覧の表示
        mAdapter.clear();
        // The adapter is cleared and refilled on every load, so a reload after navigating or
        // creating a folder replaces the list rather than adding to it.
        for (FileEntry entry : entries) {
            mAdapter.add(entry);
        }
        // The list appears with animation only when the fragment is resumed; a load that finishes
        // earlier, such as during first creation, shows it without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        L.v("onLoaderReset()");
        // Clearing drops entries that came from the loader being reset.
        mAdapter.clear();
    }

    /**
     * file is the "path" argument, and dir is the target directory chosen when OK was pressed.
     */
    public interface SelectDirectoryDialogListener {
        void onFinishSelectDirectoryDialog(SelectDirectoryDialog selectDirectoryDialog, File file,
                File dir);
    }
}
