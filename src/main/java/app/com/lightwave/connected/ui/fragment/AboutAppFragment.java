/*
 * Shows the About screen by inflating its layout and writing the build's version name into the
 * version text view.
 */
package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;

public class AboutAppFragment extends SmartControlFragment
{
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_about_app, container, false);
		TextView version = rootView.findViewById(R.id.app_version_text_view);
		// VERSION_NAME is fixed at build time, so the text matches the installed build.
		version.setText(BuildConfig.VERSION_NAME);

		return rootView;
	}
}
