/*
 * Shows the help page in a WebView. onCreateView enables JavaScript, zoom controls and third-party
 * cookies, and installs a client that shows the progress bar while a page loads and hides it when
 * loading finishes. onResume loads the url_help string, so the page reloads each time the fragment
 * resumes.
 */
package app.com.lightwave.connected.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.com.lightwave.connected.R;

public class AppHelpFragment extends SmartControlFragment
{
	// region member variables
	private WebView helpWebView;
	// endregion

	// region lifecycle

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Only delegates to the superclass and adds no menu items.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_app_help, container, false);

		helpWebView = rootView.findViewById(R.id.help_web_view);
		ProgressBar progressBar = rootView.findViewById(R.id.loading_page_progress_bar);

		helpWebView.getSettings().setJavaScriptEnabled(true);
		helpWebView.getSettings().setBuiltInZoomControls(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(helpWebView, true);
		helpWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// INVISIBLE keeps the bar's space in the layout, so the page does not shift when
				// loading finishes.
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		String helpUrl = getString(R.string.url_help);
		// helpWebView is assigned in onCreateView, which runs before onResume.
		helpWebView.loadUrl(helpUrl);
	}

	// endregion
}
