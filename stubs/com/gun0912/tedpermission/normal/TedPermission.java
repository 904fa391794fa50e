// Stand-in for the TedPermission library (not served): checks the permissions and, where some
// are not granted, asks the platform for them from a small activity, then calls the listener.
package com.gun0912.tedpermission.normal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the requested permissions with the platform and, where any are missing, keeps the
 * listener and denied message in static fields and starts PermissionActivity, which requests them
 * and reports the outcome; a second check before that answer overwrites the pending listener.
 */
public class TedPermission {
    private static PermissionListener pendingListener;
    private static int pendingDeniedMessage;
    private PermissionListener listener;
    private int rationaleMessage;
    private int deniedMessage;
    private String[] permissions = new String[0];

    public static TedPermission create() {
        return new TedPermission();
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setRationaleMessage(int rationaleMessage) {
        this.rationaleMessage = rationaleMessage;
        return this;
    }

    public TedPermission setDeniedMessage(int deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        Context context = TedPermissionProvider.context;
        if (denied(context, permissions).isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        pendingListener = listener;
        pendingDeniedMessage = deniedMessage;
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra("permissions", permissions)
                .putExtra("rationale", rationaleMessage)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static List<String> denied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** Asks the platform for the permissions and reports the answer to the pending listener. */
    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            int rationale = getIntent().getIntExtra("rationale", 0);
            if (rationale != 0) {
                // Rationale and denied messages show as toasts here, where the library shows them
                // in dialogs.
                Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
            }
            requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> denied = denied(this, permissions);
            PermissionListener listener = pendingListener;
            pendingListener = null;
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                if (pendingDeniedMessage != 0) {
                    Toast.makeText(this, pendingDeniedMessage, Toast.LENGTH_LONG).show();
                }
                listener.onPermissionDenied(denied);
            }
            finish();
        }
    }
}
