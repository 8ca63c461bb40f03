/*
 * Displays the terms and conditions page, loaded from a URL string resource, in a WebView with
 * built-in zoom. A WebViewClient shows the progress bar from the moment a page starts loading
 * until it finishes, so link navigation inside the view also shows progress.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.com.lightwave.connected.R;

public class TermsAndConditionsFragment extends SmartControlFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View termsAndConditionsLayout = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
        WebView termsWebView = termsAndConditionsLayout.findViewById(R.id.terms_conditions_web_view);
        termsWebView.getSettings().setBuiltInZoomControls(true);

        final ProgressBar progressBar = termsAndConditionsLayout.findViewById(R.id.loading_page_progress_bar);
        // Hidden until the first onPageStarted callback, so the bar does not appear before loading
        // begins.
        progressBar.setVisibility(View.INVISIBLE);

        // Setting any WebViewClient makes link navigation load in this WebView, and each
        // navigation shows the bar again.
        termsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
            }

        });

        termsWebView.loadUrl(getString(R.string.url_terms_and_conditions));
        return termsAndConditionsLayout;
    }
}
