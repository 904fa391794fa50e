/*
 * Lists three bundled sample SWF files and opens a tapped one in whichever app the user picks from
 * a chooser. onActivityCreated builds the list with a header and footer, fills the adapter from a
 * fixed set of entries, and copies the matching assets into the cache folder "assetLoader".
 * onItemClick maps the tapped row to an entry, and openSwf hands that cached file out through a
 * FileProvider URI. Errors are shown in a dialog posted through the handler, and the last tapped
 * entry id survives recreation through the saved state.
 */
package com.dallevo.flashplayer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import app.util.AppUtils;

import com.fennenia.fragment.MeenuuListFragment;

import com.dallevo.flashplayer.R;

import log.Logger;

import java.io.File;

import ui.adapter.SectionListAdapter;

import filelist.SwfEntry;

import app.dialogs.MessageDialogFragment;
import app.dialogs.MessageDialogFragment.MessageDialogListener;

public class SampleListFragment extends MeenuuListFragment 	//サンプルのリストを定義
                                implements AdapterView.OnItemClickListener, MessageDialogListener {

	/**
	 * Assigned in onActivityCreated; list callbacks read it and assume that has already run.
	 */
	private SectionListAdapter entryAdapter;
    /**
     * Lets showErrorMessage run its dialog code on the thread that created the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Id of the last tapped entry, saved in onSaveInstanceState and restored with a default of 1.
     */
    private int currentId=1;
    
    //アセットフォルダにあるswfファイルをキャッシュにコピーします。
    private void copySamplesToCache() {
		// Copies happen only when a file is missing, so later launches reuse the cached copies.
		File dir = new File(getContext().getCacheDir(), "assetLoader");
		dir.mkdirs();
    	File file1 = new File(dir,"sample1.swf");
    	File file2 = new File(dir,"sample2.swf");
    	File file3 = new File(dir,"sample3.swf");
    	if(file1.exists()==false) {
    		AppUtils.copyAssetToFile(getActivity(),"sample1.swf", file1.getAbsolutePath());
    	}
    	if(file2.exists()==false) {
    		AppUtils.copyAssetToFile(getActivity(),"sample2.swf", file2.getAbsolutePath());    		
    	}
    	if(file3.exists()==false) {
    		AppUtils.copyAssetToFile(getActivity(),"sample3.swf", file3.getAbsolutePath());    		
    	}
    }
    
	/**
	 * Stores the position under "main_id" in the fragment arguments so it survives recreation by
	 * the framework.
	 */
	public static SampleListFragment newInstance(int position) {
    	Logger.log("newInstance()");
    	SampleListFragment f = new SampleListFragment();
    	//パラメータの設定
    	Bundle args = new Bundle();
    	args.putInt("main_id", position);
    	f.setArguments(args);
        return f;                                                      
	}
	
	private boolean isTitlesFragment;
	private boolean isTwoPane;

	
	//URIを生成してSWFを実行します。
	private void openSwf(SwfEntry mainEntry) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Must name the same folder copySamplesToCache writes to, and the entry title must equal
		// the file name there.
		File dir = new File(getContext().getCacheDir(), "assetLoader");
		String type;
		type = AppUtils.resolveMimeType("swf");
		// The authority is the package name plus ".fileprovider", so it has to match the provider
		// declared by the app.
		Uri data = FileProvider.getUriForFile(getContext(),
				getContext().getApplicationContext().getPackageName() + ".fileprovider", new File(dir, mainEntry.getTitle()));
		intent.setDataAndType(data, type);
		Logger.log("type="+type);
		Logger.log("data="+data);
		// Lets the chosen app read the content URI without having file access of its own.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooserIntent = Intent.createChooser(intent, null);
		try {
			// Failures such as no app accepting the type are caught and shown as an error dialog.
			startActivityForResult(chooserIntent, 2);
		} catch (Exception e) {
			Logger.logError(e);
			showErrorMessage(getString(R.string.error), e.getMessage());
		}
	}
	
	//サンプルのリストを読み込みます。
	private void loadSampleList() {
		entryAdapter.clear();
		// Each title doubles as the cache file name that openSwf resolves.
		entryAdapter.add(new SwfEntry("sample1.swf",null,true,1,1));
		entryAdapter.add(new SwfEntry("sample2.swf",null,true,1,1));
		entryAdapter.add(new SwfEntry("sample3.swf",null,true,1,1));
		entryAdapter.notifyDataSetChanged();
	}
	
    /**
     *  エラーメッセージ ダイアログを表示します。
     */
    private void showErrorMessage(final String title, final String message) {
    	// Posting defers the dialog to the handler's thread, and getActivity() is read only when
    	// the runnable runs.
    	handler.post(new Runnable() {
			@Override
			public void run() {
	    		FragmentManager fm = getActivity().getSupportFragmentManager();
	    		MessageDialogFragment dialog = new MessageDialogFragment();
	    		dialog.setTitle(title);
	    		dialog.setMessage(message);
	    		dialog.setListener(SampleListFragment.this);
	    		dialog.show(fm, "fragment_show_message");
			}
    	});
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Logger.log("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

		ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();

		// Only a custom action bar view gets the title, and the subtitle is hidden there.
		if(bar.getCustomView()!=null) {
			((TextView)bar.getCustomView().findViewById(R.id.actionbar_title)).setText(getString(R.string.samples));
			((TextView)bar.getCustomView().findViewById(R.id.actionbar_subtitle)).setVisibility(View.GONE);
		}

		//リストの追加
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_header, null);
		View footer = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_footer, null);
        // The header is not selectable, yet it still takes list position 0, which onItemClick
        // compensates for.
        getListView().addHeaderView(header, null, false);
		getListView().addFooterView(footer, null, false);
		
        //アダプタを設定
        setListAdapter(entryAdapter = new SectionListAdapter(getActivity()));
		//サンプルのリストを読み込み
        loadSampleList();
		setListShown(true);
        //SHOW ACTION BAR MENU
        setHasOptionsMenu(true);

        getListView().setOnItemClickListener(this);
		registerForContextMenu(getListView());

        // Two-pane mode holds only when a details view exists and is visible.
        isTwoPane = (getActivity().findViewById(R.id.details)!=null && getActivity().findViewById(R.id.details).getVisibility()==View.VISIBLE);
        
        //RESTORE STATUS
        if(savedInstanceState!=null) {
			currentId = savedInstanceState.getInt("current_id",1);
        }
        
        if(isTwoPane) {
        	//タイトル欄にこのフラグメントがあるか
        	isTitlesFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.titles)==this;
        }
        
        //アセットフォルダにあるswfファイルをキャッシュにコピーします。
        copySamplesToCache();
    }
    
    @Override
    public void onStart() {
    	super.onStart();

    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    }

    @Override
    public void onDialogClosed(MessageDialogFragment dialog) {
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Logger.log("onCreateContextMenu()");
		if(v==getListView()) {
			Logger.log("nPosition:"+((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Logger.log("onContextItemSelected()");
		super.onContextItemSelected(menuItem);
		// 選択されているアイテムの情報取得
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		Logger.log("nPosition:"+info.position);
 
		switch(menuItem.getItemId()){
		default:break;
		}
		// Returning false reports the item as unhandled, since no menu ids are matched.
		return false;
	}

	@Override
   	public void onItemClick(AdapterView parent, View view, int position, long id) {
    	Logger.log("onItemClick() position:"+position+" id:"+id);
		// Subtracts 1 for the header row: tapping position 1 reads adapter index 0, which is
		// sample1.swf.
		SwfEntry mainEntry = (SwfEntry)entryAdapter.getItem(position-1);
		Logger.log("onItemClick() mainEntry:["+mainEntry+"]");
		// The id is stored in currentId before the test, and only an entry whose id is 1 is
		// opened.
		if((currentId = mainEntry.getId())==1) {
			openSwf(mainEntry);
		}
	}
 
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	Logger.log("onSaveInstanceState()");
    	super.onSaveInstanceState(outState);
    	outState.putInt("current_id", currentId);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
