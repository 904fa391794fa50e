/*
 * Shows one board attachment full screen with pinch-zoom. The download path from the launching
 * intent is appended to the server base URL, decoded, and loaded by Glide according to its MIME
 * type. Non-image types close the screen at once, and a missing path shows a placeholder image.
 * The zoom attacher created in onCreate is released in onDestroy.
 */
package com.dallevo.flashplayer.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.util.DallevoServer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.co.senab.photoview.PhotoViewAttacher;

public class BoardPhotoActivity extends Activity {
	private PhotoViewAttacher mAttacher;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.activity_photoview);
		final ImageView mImageView = (ImageView) findViewById(R.id.iv_photo);

		String download_url = getIntent().getStringExtra("download_url");
		getIntent().getStringExtra("thumbnail_url");
		String mime = getIntent().getStringExtra("mime");

		if (!TextUtils.isEmpty(download_url)) {
			try {
				// The intent carries a server-relative path, and percent-escapes in the joined
				// string are decoded, so for example %20 becomes a space before Glide sees the
				// URL.
				String url = URLDecoder.decode(DallevoServer.getServerURL() + download_url.toString(), "UTF-8");
				mAttacher = new PhotoViewAttacher(mImageView);

				if("image/gif".equals(mime)) {
					// GIFs go through asGif so every frame plays, and the source bytes are cached
					// on disk.
					Glide.with(this).load(url).asGif().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
				} else {
					if(mime != null && mime.startsWith("image")) {
						Glide.with(this).load(url).crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
						mAttacher.setScaleType(ImageView.ScaleType.CENTER);
					} else {
						// A null or non-image MIME type ends the activity without showing
						// anything.
						finish();
					}
				}
			} catch (UnsupportedEncodingException e) {
				
			}
		} else {
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.empty_photo);
			mImageView.setImageDrawable(drawable);
		}
	}

    public void onDestroy(){
        super.onDestroy();
        // The attacher only exists when a download URL was given
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
    }
}
