package app.com.lightwave.connected.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import app.com.lightwave.connected.models.VehicleColor;
import app.com.lightwave.connected.ui.fragment.VehicleColorFragment;

import java.util.List;

/**
 * Pager adapter showing one fragment per vehicle color.
 */
public class VehicleColorAdapter extends FragmentStatePagerAdapter
{
    /**
     * Holds VehicleColor objects, one pager page for each entry.
     */
    private List<VehicleColor> vehicleColors;

    // region lifecycle

    public VehicleColorAdapter(List<VehicleColor> colors, FragmentManager fm)
    {
        super(fm);
        this.vehicleColors = colors;
    }

    // endregion

    // region adapter

    @Override
    public Fragment getItem(int position)
    {
        return VehicleColorFragment.newInstance(this.vehicleColors.get(position).getColor());
    }

    /**
     * Lets the pager drop pages whose color no longer appears in the list after setVehicleColors.
     */
    @Override
    public int getItemPosition(@NonNull Object object)
    {
        String color = ((VehicleColorFragment) object).getVehicleColor();
        // The page's color is looked up among the colors' names. Not found maps to
        // POSITION_NONE, which makes the pager destroy that page.
        for (int index = 0; index < vehicleColors.size(); index++)
            if (vehicleColors.get(index).getColor() != null && vehicleColors.get(index).getColor().equals(color))
                return index;
        return POSITION_NONE;
    }

    @Override
    public int getCount()
    {
        return vehicleColors != null ? vehicleColors.size() : 0;
    }

    // endregion

    // region setters

    public void setVehicleColors(List<VehicleColor> vehicleColors)
    {
        // Only swaps the reference. The pager refreshes only once the caller notifies it of the
        // change.
        this.vehicleColors = vehicleColors;
    }

    // endregion
}
