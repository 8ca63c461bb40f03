/*
 * Shows the account settings screen with rows for modifying information, modifying the password
 * and managing the PIN. Each row's click goes through the TableRowListener, which is this
 * fragment, and opens the matching screen on the hosting AccountConfigurationActivity. Row icons
 * and separators are tinted with the current skin's main color. When the arguments carry
 * mustChangePassword, onResume opens the password-change activity once and passes it the temporary
 * password taken from the stored credentials.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.ui.TableRowListener;
import app.com.lightwave.connected.ui.activity.AccountConfigurationActivity;
import app.com.lightwave.connected.ui.activity.ModifyPasswordActivity;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

public class AccountConfigurationFragment extends SmartControlFragment implements TableRowListener
{

	// region member variables
	private TableRow modifyInformationRow;
	private TableRow modifyPasswordRow;
	private TableRow pinManagementRow;
	private View firstSeparator;
	private View secondSeparator;
	/**
	 * Set to this fragment in onCreate; clicks are routed through it rather than calling
	 * onRowSelected directly.
	 */
	private TableRowListener rowListener;

	// endregion

	// region lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		rowListener = this;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Bundle args = getArguments();
		if (args != null && args.getBoolean("mustChangePassword"))
		{
			Intent modifyPasswordIntent = new Intent(getActivity(), ModifyPasswordActivity.class);
			UserAccount current = AuthenticationManager.getInstance().getCurrentUser();
			// The stored credentials are Base64 text. The decoded form is split at its first colon
			// only, and the part after it becomes the temporary password. The decoded value must
			// therefore contain a colon, or index 1 does not exist.
			String temporaryPassword = (new String(Base64.decode(current.getCredentials().getBytes(), Base64.DEFAULT))).split(":", 2)[1];
			modifyPasswordIntent.putExtra("temporaryPassword", temporaryPassword);
			// Once: back from the password screen, the account screen stays.
			args.remove("mustChangePassword");
			startActivity(modifyPasswordIntent);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_user_configuration, container, false);

		this.firstSeparator = rootView.findViewById(R.id.separator);
		this.secondSeparator = rootView.findViewById(R.id.second_separator);

		this.modifyInformationRow = rootView.findViewById(R.id.modify_information_table_row);
		this.modifyInformationRow.setOnClickListener(this::onModifyInformationClick);

		this.modifyPasswordRow = rootView.findViewById(R.id.modify_password_table_row);
		this.modifyPasswordRow.setOnClickListener(this::onModifyPasswordClick);

		this.pinManagementRow = rootView.findViewById(R.id.pin_management_table_row);
		this.pinManagementRow.setOnClickListener(this::onPinManagementClick);

		// The PIN row and the second separator are hidden each time the view is created, yet
		// applyThemeColors still tints them.
		this.pinManagementRow.setVisibility(View.GONE);
		this.secondSeparator.setVisibility(View.GONE);

		applyThemeColors();

		return rootView;
	}

	// endregion

	// region click listeners

	private void onModifyInformationClick(View v)
	{
		// onRowSelected switches on the row id alone, so the second argument has no effect there.
		rowListener.onRowSelected(v.getId(), 0);
	}

	private void onModifyPasswordClick(View v)
	{
		rowListener.onRowSelected(v.getId(), 2);

	}

	private void onPinManagementClick(View v)
	{
		rowListener.onRowSelected(v.getId(), 3);
	}

	// endregion

	// region utils
	private void applyThemeColors()
	{
		// Tinting runs only while the fragment is attached; otherwise the views keep the colors
		// from the layout.
		if (isAdded())
		{
			SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
			String currentSystemId = sharedPreferences.getString("currentSystemId", null);
			ApplicationSkin applicationSkin;
			// The skin is resolved from the user and the stored system id, then the default skin,
			// then the flavor's default if either lookup returns null.
			if (currentSystemId != null)
			{
				applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(),
						AuthenticationManager.getInstance().getCurrentUser().getEmail(),
						currentSystemId);
			}
			else
			{
				applicationSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
			}
			if (applicationSkin == null)
			{
				applicationSkin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity());
			}

			int color = applicationSkin.getMainColor();

			tintRowIcons(modifyInformationRow, color);
			tintRowIcons(modifyPasswordRow, color);
			tintRowIcons(pinManagementRow, color);
			firstSeparator.setBackgroundColor(color);
			secondSeparator.setBackgroundColor(color);
		}
	}

	private void tintRowIcons(TableRow row, int color)
	{
		// Each row is expected to hold ImageViews at children 0 and 2; a layout with other views
		// there makes these casts throw.
		ImageView leftIcon = (ImageView) row.getChildAt(0);
		ImageView rightIcon = (ImageView) row.getChildAt(2);

		leftIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		rightIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	// endregion

	// region account rows listener

	@Override
	public void onRowSelected(int rowId, int position)
	{
		// Each row id calls its own open method on the host, which must be an
		// AccountConfigurationActivity for the cast to hold; other ids are ignored.
		switch (rowId)
		{
			case R.id.modify_information_table_row:
				((AccountConfigurationActivity) getSmartControlActivity()).openUserInformationModification();
				break;
			case R.id.modify_password_table_row:
				((AccountConfigurationActivity) getSmartControlActivity()).openUserPasswordModification();
				break;
			case R.id.pin_management_table_row:
				((AccountConfigurationActivity) getSmartControlActivity()).openUserPinManagement();
				break;
		}
	}

	// endregion
}
