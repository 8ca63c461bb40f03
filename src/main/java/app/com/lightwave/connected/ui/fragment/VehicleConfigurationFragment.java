/*
 * Configuration screen with a single car-control row. A row click goes through rowListener, which
 * is this fragment, to onRowSelected. onRowSelected matches the row id and asks
 * VehicleConfigurationActivity to open car control.
 */
package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.TableRowListener;
import app.com.lightwave.connected.ui.activity.VehicleConfigurationActivity;

public class VehicleConfigurationFragment extends SmartControlFragment implements TableRowListener {

    private TableRowListener rowListener;

    private TableRow carControlRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Row clicks go through the TableRowListener interface instead of calling the activity
        // directly.
        rowListener = this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vehicleConfigurationLayout = inflater.inflate(R.layout.fragment_vehicle_configuration, container, false);

        carControlRow = vehicleConfigurationLayout.findViewById(R.id.car_control_table_row);
        setupRowClickListener();

        return vehicleConfigurationLayout;
    }

    private void onCarControlRowClick(View view){
        // Position is passed as 0 because this screen has a single row.
        rowListener.onRowSelected(view.getId(), 0);
    }

    private void setupRowClickListener() {
        carControlRow.setOnClickListener((view) -> {onCarControlRowClick(view);});
    }

    @Override
    public void onRowSelected(int rowId, int position) {
        // Ids other than the car-control row are ignored; the cast requires the host activity to
        // be a VehicleConfigurationActivity.
        if(rowId == R.id.car_control_table_row){
            ((VehicleConfigurationActivity)getSmartControlActivity()).goToCarControl();
        }
    }
}
