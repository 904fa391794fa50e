/*
 * Opens MainListActivity and immediately finishes itself, so it does not stay on the back stack
 * behind the list.
 */
package com.dallevo.flashplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dallevo.flashplayer.activity.MainListActivity;

public class IsFlashPlayerList extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startActivity(new Intent(this, MainListActivity.class));
        finish();
    }
}
