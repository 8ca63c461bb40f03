/*
 * Backs a swipeable list of BleSystem rows, each showing a name, a vehicle image, a favourite star
 * tinted with the current skin color and, in installer mode, a countdown. BaseSwipeAdapter calls
 * generateView to inflate a row and fillValues to bind it. fillValues attaches a swipe listener
 * that exposes a delete button behind a confirmation dialog, replaces the row's SystemViewHolder
 * tag and sets the click handler. Selection, favouriting and deletion are reported to the
 * SystemListener. The shared itemClickEnabled flag, toggled by swipe events, keeps a tap made
 * while swiping from selecting a row.
 */
package app.com.lightwave.connected.ui.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.SystemListener;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedImageManager;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SystemAdapter extends BaseSwipeAdapter
{
	/**
	 * Binds one row to one BleSystem at construction. While that system is in installer mode, the
	 * holder stays registered with InstallerModeTimerManager, so each timer notification rewrites
	 * the countdown text; fillValues unregisters it when the row view is bound again.
	 */
	class SystemViewHolder implements Observer
	{
		final TextView    nameText;
		final ImageView   vehicleIcon;
		final ImageView   favoriteIcon;
		final TextView    installerTimerText;

		// region lifecycle

		SystemViewHolder(View item, final BleSystem system)
		{
			this.vehicleIcon = item.findViewById(R.id.list_vehicle_icon);
			this.favoriteIcon = item.findViewById(R.id.vehicle_favorite_icon);
			this.nameText = item.findViewById(R.id.vehicle_name_text_view);
			this.installerTimerText = item.findViewById(R.id.vehicle_installer_timer);

			Drawable filledStarDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_star_full);
			Drawable unfilledStarDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_star_empty);

			// show whether the system is the favorite one
			favoriteIcon.setImageDrawable(system.isDefault() ? filledStarDrawable : unfilledStarDrawable);

			// put the system name in its appropriate field
			String nameString = system.getName();
			// A null or empty name falls back to the default_system_name string, so an unnamed
			// system still gets a label.
			if (nameString == null || nameString.equals(""))
			{
				nameString = activity.getString(R.string.default_system_name);
			}
			this.nameText.setText(nameString);

			// load the vehicle image
			ConnectedImageManager.getInstance().getVehicleImage(activity, system, vehicleIcon, true);

			// handle star click to set the system as user default
			favoriteIcon.setOnClickListener(v -> onFavoriteClicked(system, v));

			// show the installer mode timer if necessary
			if (system.isInInstallerMode())
			{
				installerTimerText.setVisibility(View.VISIBLE);
				String time = InstallerModeTimerManager.getInstance().getTimeRemainingFormatted(activity);
				installerTimerText.setText(time);
				// Registering is what makes update() fire; the text is set just above so the row
				// is right before the first timer notification.
				InstallerModeTimerManager.getInstance().addObserver(this);
			}
			else
			{
				installerTimerText.setVisibility(View.GONE);
			}

			applySkinColor();
		}

		// endregion

		// region click listeners

		private void onFavoriteClicked(BleSystem system, View view)
		{
			// Only reports the tap. The star image changes only when the row is bound again and
			// the constructor rereads isDefault().
			listener.onSystemFavorite(system);
		}

		// endregion

		// region observer pattern

		@Override
		public void update(Observable observable, Object o)
		{
			// Only timer notifications are acted on. The text is recomputed from the manager
			// rather than taken from the notification argument, and is skipped while the activity
			// reference is null.
			if (observable instanceof InstallerModeTimerManager)
			{
				if (activity != null)
				{
					String time = InstallerModeTimerManager.getInstance().getTimeRemainingFormatted(activity);
					installerTimerText.setText(time);
				}
			}
		}

		// endregion

		// region utils

		private void applySkinColor()
		{
			// The skin is looked up in three steps. A system id stored under currentSystemId gives
			// the skin for the signed-in user's email and that id, so a stored id requires a
			// current user. Without a stored id, the theme manager's default skin is used. If
			// either lookup returns null, the flavor's default skin is used.
			SharedPreferences sharedPreferences = activity.getSharedPreferences();
			String currentSystemId = sharedPreferences.getString("currentSystemId", null);
			ApplicationSkin applicationSkin;
			if (currentSystemId != null)
			{
				applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(activity,
				                                                                   AuthenticationManager.getInstance().getCurrentUser().getEmail(),
				                                                                   currentSystemId);
			}
			else
			{
				applicationSkin = MBAThemeManager.getInstance().getDefaultSkin(activity);
			}
			if (applicationSkin == null)
			{
				applicationSkin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(activity);
			}

			int mainColor = applicationSkin.getMainColor();
			// SRC_IN keeps the star's shape and replaces its pixels with the main color, so filled
			// and empty stars take the same color.
			favoriteIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		// endregion
	}

	// region member variables
	private List<BleSystem> systems;
	/**
	 * Taken from the fragment at construction; every inflation, drawable, string and dialog in the
	 * adapter uses it.
	 */
	private SmartControlActivity activity;
	private SystemListener listener;
	/**
	 * One flag serves the whole list, not each row. Any row starting to open clears it, and any
	 * row closing or any fillValues call sets it; handleItemClick ignores taps while it is false.
	 */
	private boolean itemClickEnabled;

	// endregion

	// region lifecycle

	public SystemAdapter(SmartControlFragment fragment, List<BleSystem> systems, SystemListener listener)
	{
		this.systems = systems;
		this.activity = fragment.getSmartControlActivity();
		this.listener = listener;
	}
	// endregion

	// region conversion

	@Override
	public int getCount()
	{
		return systems != null ? systems.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the boxed position, not the BleSystem; code that needs the system indexes
		// systems itself.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getSwipeLayoutResourceId(int position)
	{
		return R.id.system_swipe_layout;
	}

	@SuppressLint("InflateParams")
	@Override
	public View generateView(final int position, ViewGroup parent)
	{
		// The row is inflated with no parent, so the root's layout params from the XML are not
		// applied, which is why InflateParams is suppressed.
		return LayoutInflater.from(activity).inflate(R.layout.system_item, null);
	}

	@Override
	public void fillValues(final int position, final View convertView)
	{
		final SwipeLayout swipeLayout = convertView.findViewById(R.id.system_swipe_layout);

		// handle the swipe listening to enable/disable delete button
		swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener()
		{
			@Override
			public void onClose(SwipeLayout layout)
			{
				itemClickEnabled = true;
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float xvel, float yvel)
			{
			}

			@Override
			public void onOpen(SwipeLayout layout)
			{
				// The delete handler is set on each opening and uses the position captured when
				// this row was bound.
				Button deleteSystemButton = swipeLayout.findViewById(R.id.delete_system_button);
				deleteSystemButton.setOnClickListener(v -> showDeleteDialog(position, swipeLayout, v));
			}

			private void showDeleteDialog(final int position, final SwipeLayout layout, View v)
			{
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.alert_aux_config_user_title)
						.setMessage(R.string.alert_delete_device_message)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.yes, (dialog1, i) -> deleteSystem(position, dialog1, i))
						.create();
				activity.setCurrentlyShowingDialog(dialog);
				dialog.show();
				// The row closes as soon as the dialog appears, whatever the user then chooses;
				// closing fires onClose, which re-enables item clicks.
				layout.close();
			}

			private void deleteSystem(int position, DialogInterface dialog, int i)
			{
				// delete the selected system
				BleSystem systemToDelete = systems.get(position);
				// The position was captured at bind time, so it indexes systems as the list stood
				// when the row was filled.
				SystemsListManager.getInstance().deleteSystem(activity, systemToDelete, false);
				listener.onSystemDeleted();

				// if the deleted system was in installer mode, stop timer
				BleSystem systemInInstallerMode = InstallerModeTimerManager.getInstance().getSystemInInstallerMode();
				// Matching is by MAC address: the countdown stops only when the deleted system is
				// the one the timer manager currently holds in installer mode.
				if (systemInInstallerMode != null && systemInInstallerMode.getMacAddress().equals(systemToDelete.getMacAddress()))
				{
					InstallerModeTimerManager.getInstance().stopCountdown();
				}
			}

			@Override
			public void onStartClose(SwipeLayout layout)
			{
			}

			@Override
			public void onStartOpen(SwipeLayout layout)
			{
				// Clearing the flag as soon as opening starts keeps the touch that drags a row
				// open from counting as a selection.
				itemClickEnabled = false;
			}

			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset)
			{
			}
		});

		// The holder the recycled view had stops observing the installer-mode timer.
		if (convertView.getTag() instanceof SystemViewHolder)
		{
			// Otherwise the previous holder stays registered and keeps writing its countdown into
			// this reused view, even when the new system is not in installer mode.
			InstallerModeTimerManager.getInstance().deleteObserver((SystemViewHolder) convertView.getTag());
		}
		// The holder's constructor does all the binding: name, image, star, timer and tint.
		convertView.setTag(new SystemViewHolder(convertView, systems.get(position)));
		itemClickEnabled = true;

		// handle the click
		convertView.setOnClickListener(v -> handleItemClick(convertView, position, v));
	}

	// endregion

	// region click listeners

	private void handleItemClick(View convertView, int position, View v)
	{
		SwipeLayout swipeLayout = convertView.findViewById(R.id.system_swipe_layout);
		// Both checks are needed. The flag covers a swipe in progress on any row, and the status
		// check rejects this row while it is open or half open.
		if (itemClickEnabled && swipeLayout.getOpenStatus() == SwipeLayout.Status.Close)
		{
			listener.onSystemSelected(systems.get(position));
		}
	}

	// endregion
}
