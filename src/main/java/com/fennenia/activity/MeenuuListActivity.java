/*
 * Base ListActivity giving list screens the same animated navigation as the other bases.
 * startActivity and startActivityForResult(Intent, int) play the forward slide pair. finish and
 * onActivityResult play the reverse pair.
 */
package com.fennenia.activity;

import android.content.Intent;
import android.app.ListActivity;

import com.fennenia.R;

/**
 * A ListActivity for Enter/Exit Transition.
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
public class MeenuuListActivity extends ListActivity
{
	@Override
	public void startActivity(Intent intent)
	{
		// overridePendingTransition must run immediately after the start call to replace the
		// default animation.
		super.startActivity(intent);
		overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left_with_scale_down);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left_with_scale_down);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The reverse pair is played here as well because a result means the child screen was
		// closed.
		super.onActivityResult(requestCode, resultCode, data);
		overridePendingTransition(R.anim.activity_slide_in_right_with_scale_up, R.anim.activity_slide_out_right);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.activity_slide_in_right_with_scale_up, R.anim.activity_slide_out_right);
	}
}
