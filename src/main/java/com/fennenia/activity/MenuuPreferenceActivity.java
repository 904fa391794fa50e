package com.fennenia.activity;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.fennenia.a.b;

/**
 * A Activity for Enter/Exit Transition.
 * 
 * Override following methods to set Custom Transition Animation.
 * - startActivity
 * - startActivityForResult
 * - finish
 * 
 * @see Activity#startActivity
 * @see Activity#startActivityForResult
 * @see Activity#finish
 *
 */
public class MenuuPreferenceActivity extends SherlockPreferenceActivity
{
	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		overridePendingTransition(b.a, b.c);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(b.a, b.c);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		overridePendingTransition(b.b, b.d);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(b.b, b.d);
	}
}
