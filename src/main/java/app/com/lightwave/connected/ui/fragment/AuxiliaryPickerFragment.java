/*
 * Lets the user choose an auxiliary for one slot, using a vertical pager of auxiliaries from
 * AuxiliaryAdapter and a number picker of command values. onCreate reads the slot's current
 * AuxConfiguration from the AuxiliaryPickerActivity and builds the label-key and command tables.
 * onCreateView wires the picker and pager, preselects both from that configuration and tints the
 * buttons. getAuxConfig then turns the current page and picker value into a new AuxConfiguration
 * for the same position.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.ui.activity.AuxiliaryPickerActivity;
import app.com.lightwave.connected.ui.adapter.AuxiliaryAdapter;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.Arrays;

public class AuxiliaryPickerFragment extends SmartControlFragment
{
	// region member variables
	private AuxConfiguration        config;
	private VerticalViewPager       auxPager;
	private NumberPicker            commandPicker;
	private Button                  cancelButton;
	private Button                  validateButton;

	private String[] auxLabelKeys;
	private String[] auxCommands;
	// endregion

	// region lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.config = ((AuxiliaryPickerActivity) getSmartControlActivity()).getConfig();

		// Indexed by pager page, so the order must match AuxiliaryAdapter.CONTENT entry for entry;
		// getAuxConfig reads auxLabelKeys at the current page.
		this.auxLabelKeys = new String[]{
				"vehiclebuttons.auxiliaries.nothing",
				"vehiclebuttons.auxiliaries.aux1",
				"vehiclebuttons.auxiliaries.aux2",
				"vehiclebuttons.auxiliaries.aux3",
				"vehiclebuttons.auxiliaries.aux4",
				"vehiclebuttons.auxiliaries.slidingdl",
				"vehiclebuttons.auxiliaries.slidingdr",
				"vehiclebuttons.auxiliaries.windowsrollup",
				"vehiclebuttons.auxiliaries.windowsrolldown",
				"vehiclebuttons.auxiliaries.defrost",
				"vehiclebuttons.auxiliaries.heatedseats.driver",
				"vehiclebuttons.auxiliaries.heatedseats.passenger",
				"vehiclebuttons.auxiliaries.trunk"
		};

		// Five commands, one for each picker value from 0 to 4; the picker shows these raw values
		// as its labels.
		this.auxCommands = new String[]{
				VehicleCommand.CommandsTypes.Aux1Activate.value,
				VehicleCommand.CommandsTypes.Aux2Activate.value,
				VehicleCommand.CommandsTypes.Aux3Activate.value,
				VehicleCommand.CommandsTypes.Aux4Activate.value,
				VehicleCommand.CommandsTypes.TrunkRelease.value
		};
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_auxiliary_picker, container, false);

		this.commandPicker = rootView.findViewById(R.id.aux_command_picker);
		this.auxPager = rootView.findViewById(R.id.vertical_view_pager);
		this.validateButton = rootView.findViewById(R.id.validate_aux_button);
		this.cancelButton = rootView.findViewById(R.id.cancel_button);

		commandPicker.setMinValue(0);
		// The displayed array has to cover every value in the range, which is five entries here.
		commandPicker.setMaxValue(4);
		commandPicker.setDisplayedValues(auxCommands);

		AuxiliaryAdapter adapter = new AuxiliaryAdapter(getSmartControlActivity(), getSmartControlActivity().getSupportFragmentManager());
		auxPager.setAdapter(adapter);

		if (config != null)
		{
			// indexOf returns -1 when the saved command or name is not in the list, for example an
			// empty command saved for a slot set to nothing. That -1 is passed to setValue and
			// setCurrentItem as is.
			commandPicker.setValue(Arrays.asList(auxCommands).indexOf(config.getAuxCommand()));
			auxPager.setCurrentItem(Arrays.asList(AuxiliaryAdapter.CONTENT).indexOf(config.getAuxName()));
		}

		applyButtonColors();

		return rootView;
	}

	// endregion

	public AuxConfiguration getAuxConfig()
	{
		// Requires config to be non-null. Only its position is kept; every other field comes from
		// the current selections.
		AuxConfiguration result = new AuxConfiguration(config.getPosition());
		int itemPosition = auxPager.getCurrentItem();

		// The "--" page means no auxiliary, so all three fields become empty strings and the
		// picker value is ignored. On any other page, for example page 3, the result takes
		// CONTENT[3], auxLabelKeys[3] and the command at the picker's current value.
		if (AuxiliaryAdapter.CONTENT[itemPosition].equals("--"))
		{
			result.setAuxName("");
			result.setAuxLabel("");
			result.setAuxCommand("");
		}
		else
		{
			result.setAuxName(AuxiliaryAdapter.CONTENT[itemPosition]);
			result.setAuxLabel(this.auxLabelKeys[itemPosition]);
			result.setAuxCommand(this.auxCommands[commandPicker.getValue()]);
		}

		return result;
	}

	private void applyButtonColors()
	{
		// The skin is resolved from the user and the stored system id, then the default skin, then
		// the flavor's default; both buttons get its main color.
		SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
		String currentSystemId = sharedPreferences.getString("currentSystemId", null);
		ApplicationSkin applicationSkin;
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
		cancelButton.setBackgroundColor(color);
		validateButton.setBackgroundColor(color);
	}
}
