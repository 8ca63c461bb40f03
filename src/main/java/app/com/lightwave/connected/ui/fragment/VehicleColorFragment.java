/*
 * Shows a full-width image of a vehicle in one color, fetched by DownloadVehicleIcon using the
 * color id. newInstance stores the id, onCreateView builds an ImageView in code and starts the
 * download, and the callback places the resulting bitmap in that view.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.com.lightwave.connected.services.DownloadVehicleIcon;
import app.com.lightwave.connected.utils.BitmapAsyncResponse;

import java.util.HashMap;
import java.util.Map;

public class VehicleColorFragment extends Fragment {

    private String vehicleColor;

    /**
     * The color is held in a field and in the arguments, from which onCreate restores it when the
     * system recreates the fragment.
     */
    public static VehicleColorFragment newInstance(String vehicleColor) {
        VehicleColorFragment vehicleColorFragment = new VehicleColorFragment();
        vehicleColorFragment.vehicleColor = vehicleColor;
        Bundle arguments = new Bundle();
        arguments.putString("vehicleColor", vehicleColor);
        vehicleColorFragment.setArguments(arguments);

        return vehicleColorFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            vehicleColor = getArguments().getString("vehicleColor");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is returned before the download finishes, so the image stays blank until the
        // callback sets the bitmap.
        ImageView img = new ImageView(getActivity());

        loadVehicleIcon(vehicleColor, img);

        img.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));

        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.requestLayout();

        return img;
    }

    private void loadVehicleIcon(String colorId, final ImageView imageView){
        // The download takes an array of ids; a single color id is wrapped in a one-element array.
        String[] ids = new String[1];
        ids[0] = colorId;

        DownloadVehicleIcon downloadVehicleIcon = new DownloadVehicleIcon(new BitmapAsyncResponse() {
            @Override
            public void didFinish(HashMap<String, Bitmap> bmpHashMap) {
                // Each map entry is set in turn, so with one id the view ends up showing that
                // bitmap, and an empty map leaves it blank.
                for (Map.Entry<String, Bitmap> entry : bmpHashMap.entrySet())  {
                    imageView.setImageBitmap(entry.getValue());
                }
            }
        });
        downloadVehicleIcon.execute(ids);
    }

    /**
     * Returns the color id this page shows, restored from the arguments after recreation.
     */
    public String getVehicleColor() {
        return vehicleColor;
    }
}
