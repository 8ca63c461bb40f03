/*
 * Shows retailer screens for one system in a single container, swapping among the hub, retailer
 * change and opening hours fragments. Each fragment gets the system through its arguments, and
 * opening hours also gets dealerInformation. That value arrives through setDealerInformation and
 * is kept across recreation by saved instance state. Back returns from the sub-screens to the hub
 * and closes from the hub.
 */
package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.RetailerChangeFragment;
import app.com.lightwave.connected.ui.fragment.RetailerHubFragment;
import app.com.lightwave.connected.ui.fragment.RetailerOpeningHoursFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;

import ca.rallador.mybrandedapplib.models.DealerInformation;

public class RetailerHubActivity extends SmartControlActivity {

	private DealerInformation dealerInformation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestForTheme = false;
		requestForCustomActionBar = false;
		super.onCreate(savedInstanceState);
		
		// Without a system from the base activity there is nothing to show, so the activity
		// finishes.
		if(system == null)
			finish();
		
		setContentView(R.layout.activity_retailer_hub);
		
		// Only on first creation; after recreation the fragment manager restores the fragment that
		// was showing.
		if(savedInstanceState == null)
			openRetailerHubFragment();
	}

	public void openRetailerHubFragment() {
		fragment = new RetailerHubFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("system", system);
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, RetailerHubFragment.class.getSimpleName()).commit();
	}

	public void openRetailerChangeFragment() {
		fragment = new RetailerChangeFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("system", system);
		fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, RetailerChangeFragment.class.getSimpleName()).commit();
	}

	public void openRetailerOpeningHoursFragment() {
		fragment = new RetailerOpeningHoursFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("system", system);
		bundle.putSerializable("dealerInformation", dealerInformation);
		fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, RetailerOpeningHoursFragment.class.getSimpleName()).commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("dealerInformation", dealerInformation);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		dealerInformation = (DealerInformation) savedInstanceState.getSerializable("dealerInformation");
	}

	@Override
    public void onBackPressed() {
		SmartControlFragment currentFragment = getFragment();
		
		// Without dealer information, back closes from any screen; otherwise the change and
		// opening hours screens return to the hub. Any other fragment type makes back do nothing.
		if(currentFragment instanceof RetailerHubFragment || dealerInformation == null)
			finish();
		else if(currentFragment instanceof RetailerChangeFragment || currentFragment instanceof RetailerOpeningHoursFragment)
			openRetailerHubFragment();

    }

	/**
	 * Stores the value that the opening hours fragment receives and that onSaveInstanceState
	 * keeps; it may be null.
	 */
	public void setDealerInformation(DealerInformation dealerInformation) {
		this.dealerInformation = dealerInformation;
	}
}
