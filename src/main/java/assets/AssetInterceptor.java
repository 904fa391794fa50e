package assets;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.util.Collections;

/**
 * Answers the WebView's requests for one virtual host, each path prefix by its handler, and hands
 * the work on to androidx.webkit's WebViewAssetLoader. Both http and https are served: the player
 * page is https, the SWF URL in it is http.
 */
public class AssetInterceptor {
    private final boolean mEnabled;

    private final WebViewAssetLoader mLoader;

    private AssetInterceptor(boolean enabled, WebViewAssetLoader loader) {
        mEnabled = enabled;
        mLoader = loader;
    }

    /**
     * The response for a URL on the domain under one of the prefixes, else null. The page (https) and
     * the SWF (http) are two origins, so every response lets any origin read it.
     */
    public WebResourceResponse handle(Uri url) {
        WebResourceResponse response = mEnabled ? mLoader.shouldInterceptRequest(url) : null;
        if (response != null) {
            response.setResponseHeaders(Collections.singletonMap("Access-Control-Allow-Origin", "*"));
        }
        return response;
    }

    public static class AssetInterceptorBuilder {
        private boolean mEnabled;

        private final WebViewAssetLoader.Builder mBuilder = new WebViewAssetLoader.Builder().setHttpAllowed(true);

        public AssetInterceptorBuilder setEnabled(boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        public AssetInterceptorBuilder setDomain(String domain) {
            mBuilder.setDomain(domain);
            return this;
        }

        /** The prefix starts and ends with "/"; handlers are tried in the order added. */
        public AssetInterceptorBuilder addHandler(String prefix, WebViewAssetLoader.PathHandler handler) {
            mBuilder.addPathHandler(prefix, handler);
            return this;
        }

        public AssetInterceptor build() {
            return new AssetInterceptor(mEnabled, mBuilder.build());
        }
    }

    /** Serves Ruffle, which the build unpacks into the app's assets under ruffle/. */
    public static class RuffleAssetHandler implements WebViewAssetLoader.PathHandler {
        private final WebViewAssetLoader.AssetsPathHandler mAssets;

        public RuffleAssetHandler(Context context) {
            mAssets = new WebViewAssetLoader.AssetsPathHandler(context);
        }

        @Override
        public WebResourceResponse handle(String path) {
            return mAssets.handle("ruffle/" + path);
        }
    }

    /** Serves the files of a folder in the app's own storage. */
    public static class FileAssetHandler implements WebViewAssetLoader.PathHandler {
        private final WebViewAssetLoader.InternalStoragePathHandler mFiles;

        public FileAssetHandler(Context context, File directory) {
            mFiles = new WebViewAssetLoader.InternalStoragePathHandler(context, directory);
        }

        @Override
        public WebResourceResponse handle(String path) {
            return mFiles.handle(path);
        }
    }
}
