package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.com.lightwave.connected.R;

public class AboutAppFragment extends SmartControlFragment
{
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_about_app, container, false);
		TextView version = rootView.findViewById(R.id.app_version_text_view);
		// The version label is a fixed literal, so it must be edited by hand for each release.
		version.setText("3.3.75");

		return rootView;
	}
}
