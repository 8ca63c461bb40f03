/*
 * Shows the installer manual inside a WebView. The page address comes from a string resource
 * picked by the current app flavor. A progress bar is shown while each page loads. A file that the
 * page offers as a download is opened in the same WebView through the Google Docs viewer, instead
 * of being saved.
 */
package app.com.lightwave.connected.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;

public class InstallerManualFragment extends SmartControlFragment {

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_installer_manual, container, false);

        WebView manualWebView = rootView.findViewById(R.id.installer_manual_web_view);
        // JavaScript, zoom controls, mixed content in compatibility mode, and third-party cookies
        // are all turned on for this single WebView before any page is loaded.
        manualWebView.getSettings().setJavaScriptEnabled(true);
        manualWebView.getSettings().setBuiltInZoomControls(true);
        manualWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        manualWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            loadDownloadInViewer(manualWebView, url, userAgent, contentDisposition, mimetype, contentLength);
        });
        CookieManager.getInstance().setAcceptThirdPartyCookies(manualWebView, true);

        ProgressBar loadingProgress = rootView.findViewById(R.id.loading_page_progress_bar);
        loadingProgress.setVisibility(View.INVISIBLE);
        // The bar is visible from onPageStarted until onPageFinished, and it starts out hidden in
        // case no load ever begins.
        manualWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingProgress.setVisibility(View.INVISIBLE);
            }
        });

        // getInstallerManualUrl returns a string resource id, and getString turns it into the URL
        // to load.
        manualWebView.loadUrl(getString(FlavorAppFactory.makeFlavorApp().getInstallerManualUrl()));

        return rootView;
    }

    /**
     * Only the URL is used, and the other download details are ignored. The URL is appended to the
     * viewer address as it is, without encoding, and the viewer page replaces the current one in
     * the WebView.
     */
    private static void loadDownloadInViewer(WebView manualWebView, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        manualWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
    }
}
