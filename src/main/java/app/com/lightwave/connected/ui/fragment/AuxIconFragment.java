package app.com.lightwave.connected.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.R;

import ca.rallador.mybrandedapplib.models.ApplicationSkin;

/**
 * Fragment that just displays an image icon and a label.
 */
public class AuxIconFragment extends Fragment
{
	// region member variables
	private Drawable icon;
	/**
	 * Fields are set directly by the factories, which also keep them in the arguments, from which
	 * onCreate restores them when the system recreates the fragment.
	 */
	private String label;
	private ApplicationSkin skin;
	// endregion

	// region lifecycle

	public static AuxIconFragment newInstance(Context context, int drawableId, String label, ApplicationSkin skin)
	{
		AuxIconFragment auxIconFragment = new AuxIconFragment();
		auxIconFragment.icon = ContextCompat.getDrawable(context, drawableId);
		auxIconFragment.label = label;
		auxIconFragment.skin = skin;
		auxIconFragment.setArguments(arguments(label, skin));
		auxIconFragment.getArguments().putInt("drawableId", drawableId);

		return auxIconFragment;
	}

	/**
	 * Creates a label-only variant. icon stays null, and setImageDrawable(null) then shows no
	 * image.
	 */
	public static AuxIconFragment newInstance(String label, ApplicationSkin skin)
	{
		AuxIconFragment auxIconFragment = new AuxIconFragment();
		auxIconFragment.label = label;
		auxIconFragment.skin = skin;
		auxIconFragment.setArguments(arguments(label, skin));

		return auxIconFragment;
	}

	private static Bundle arguments(String label, ApplicationSkin skin)
	{
		Bundle arguments = new Bundle();
		arguments.putString("label", label);
		arguments.putSerializable("skin", skin);
		return arguments;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Recreated by the system: the factory's values come back from the arguments.
		if (skin == null && getArguments() != null)
		{
			label = getArguments().getString("label");
			skin = (ApplicationSkin) getArguments().getSerializable("skin");
			if (getArguments().containsKey("drawableId"))
			{
				icon = ContextCompat.getDrawable(getContext(), getArguments().getInt("drawableId"));
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.auxiliary_item, container, false);

		TextView auxCmd = rootView.findViewById(R.id.aux_command);
		ImageView auxIcon = rootView.findViewById(R.id.aux_icon);

		auxCmd.setText(label);
		auxIcon.setImageDrawable(icon);
		// skin must be non-null. Both factories store it without checking.
		auxIcon.setColorFilter(skin.getMainColor());

		return rootView;
	}

	// endregion
}
