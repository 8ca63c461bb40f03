/*
 * Lets the user pick a vehicle by year, make, model and trim on cascading number pickers, and a
 * color on a vertical pager, filling each level from a web service. A year change calls loadMakes,
 * and each response fills its picker through a populate method and then chains into the next load,
 * from makes to models to trims. Colors load only once a real trim is chosen. Every request
 * replaces the shared webProxy field, and each callback compares its own proxy with it, so only
 * the newest request's answer is applied. getSystem reads the pickers back into the BleSystem
 * passed in the "system" argument.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleColor;
import app.com.lightwave.connected.models.VehicleMake;
import app.com.lightwave.connected.models.VehicleModel;
import app.com.lightwave.connected.models.VehicleTrim;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.services.WebProxy;
import app.com.lightwave.connected.services.callbacks.ICallback;
import app.com.lightwave.connected.services.callbacks.IResponse;
import app.com.lightwave.connected.services.callbacks.VehicleColorListResponse;
import app.com.lightwave.connected.services.callbacks.VehicleMakeListResponse;
import app.com.lightwave.connected.services.callbacks.VehicleModelListResponse;
import app.com.lightwave.connected.services.callbacks.VehicleTrimListResponse;
import app.com.lightwave.connected.services.queries.VehicleColorQuery;
import app.com.lightwave.connected.services.queries.VehicleModelQuery;
import app.com.lightwave.connected.services.queries.VehicleTrimQuery;
import app.com.lightwave.connected.ui.adapter.VehicleColorAdapter;
import app.com.lightwave.connected.utils.ListUtils;
import app.com.lightwave.connected.utils.NumberPickerListener;
import app.com.lightwave.connected.utils.SnackBarFactory;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class VehicleIconFragment extends SmartControlFragment{

    /**
     * Holds the proxy of the most recent request of any of the four kinds. Every callback drops
     * itself unless its own proxy is still this one, and onStop interrupts only this one.
     */
    private WebProxy webProxy;
    private ProgressBar colorProgressBar;
    private VerticalViewPager colorPager;
    private NumberPicker yearPicker;
    private NumberPicker makePicker;
    private NumberPicker modelPicker;
    private NumberPicker trimPicker;
    private VehicleColorAdapter colorAdapter;

    /**
     * colors is the raw list from the last color response, with no placeholder, and it is indexed
     * by the pager's current page.
     */
    private List<VehicleColor> colors;
    /**
     * These three lists each carry a "--" placeholder at index 0, so a picker value is also an
     * index into its list. They stay null until their first response arrives.
     */
    private List<VehicleTrim> trims;
    private List<VehicleModel> models;
    private List<VehicleMake> makes;
    /**
     * years holds "--" followed by year strings, and each year's index is also its picker value.
     */
    private List<String> years;

    /**
     * The saved selection is used to preselect the pickers and is rewritten by getSystem.
     */
    private BleSystem vehicleSystem;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle fragmentBundle = getArguments();
        // The fragment must be created with arguments holding a BleSystem under "system".
        vehicleSystem = (BleSystem) fragmentBundle.getSerializable("system");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_vehicle_icon, parent, false);

        yearPicker = mainView.findViewById(R.id.vehicle_year_number_picker);
        makePicker = mainView.findViewById(R.id.vehicle_make_number_picker);
        modelPicker = mainView.findViewById(R.id.vehicle_model_number_picker);
        trimPicker = mainView.findViewById(R.id.vehicle_trim_number_picker);
        colorPager = mainView.findViewById(R.id.vehicle_color_vertical_pager);


        // Years must be filled before the year picker's value is set, because NumberPicker
        // confines a value to its current range and the index lookup below reads years.
        populateYears();

        String currentYear = vehicleSystem.getYear();
        // Only a non-null "--" or empty year counts as unset. Then each dependent picker shows a
        // single "--" and no request is made, so the lists stay null and the color spinner keeps
        // showing.
        boolean isDefault = currentYear != null && (currentYear.equals("--") || currentYear.equals(""));
        if (isDefault) {
            String[] emptyPicker = {"--"};
            yearPicker.setValue(0);
            makePicker.setDisplayedValues(emptyPicker);
            makePicker.setValue(0);
            modelPicker.setDisplayedValues(emptyPicker);
            modelPicker.setValue(0);
            trimPicker.setDisplayedValues(emptyPicker);
            trimPicker.setValue(0);
        }
        else{
            // A saved year maps to its index in years. For example, "2015" sits at 2015 - 1999 + 1
            // = 17 because "--" takes index 0. Loading its makes then chains down to models and
            // trims.
            yearPicker.setValue(years.indexOf(currentYear));
            loadMakes(Integer.parseInt(years.get(yearPicker.getValue())));
        }

        // The same listener serves scroll and value-change events. Each change hides the color
        // pager behind the spinner because colors are about to be reloaded. Picking "--" loads
        // nothing, so the spinner stays up and the lower pickers keep their old lists.
        NumberPickerListener yearListener = new NumberPickerListener() {
            @Override
            public void onChange(NumberPicker picker) {
                colorPager.setVisibility(View.INVISIBLE);
                colorProgressBar.setVisibility(View.VISIBLE);
                String newYear = years.get(yearPicker.getValue());
                if (!newYear.equals("--")) {
                    loadMakes(Integer.parseInt(newYear));
                }
            }
        };

        yearPicker.setOnScrollListener(yearListener);
        yearPicker.setOnValueChangedListener(yearListener);

        NumberPickerListener makeListener = new NumberPickerListener() {
            @Override
            public void onChange(NumberPicker picker) {
                colorPager.setVisibility(View.INVISIBLE);
                colorProgressBar.setVisibility(View.VISIBLE);
                // makes is only filled after the first make response; a change before that has
                // no make to load.
                if (makes == null) return;
                // Picker value and list index line up because populateMakes built the displayed
                // strings from makes in order. The "--" placeholder at index 0 is passed on too
                // and still triggers a model request.
                VehicleMake make = makes.get(picker.getValue());
                loadModels(make);
            }
        };

        makePicker.setOnScrollListener(makeListener);
        makePicker.setOnValueChangedListener(makeListener);

        NumberPickerListener modelListener = new NumberPickerListener() {
            @Override
            public void onChange(NumberPicker picker) {
                colorPager.setVisibility(View.INVISIBLE);
                colorProgressBar.setVisibility(View.VISIBLE);
                // The chosen model's trims are requested, and as with makes the placeholder at
                // index 0 is loaded too.
                VehicleModel model = models.get(picker.getValue());
                loadTrims(model);
            }
        };

        modelPicker.setOnScrollListener(modelListener);
        modelPicker.setOnValueChangedListener(modelListener);

        NumberPickerListener trimListener = new NumberPickerListener() {
            @Override
            public void onChange(NumberPicker picker) {
                colorPager.setVisibility(View.INVISIBLE);
                colorProgressBar.setVisibility(View.VISIBLE);
                // Colors load only for a real trim. Before the first trim response, or on "--",
                // the spinner stays up and nothing is requested.
                if (trims != null) {
                    VehicleTrim trim = trims.get(picker.getValue());
                    if (!trim.getTrim().equals("--")) {
                        loadColors(trim);
                    }
                }
            }
        };

        trimPicker.setOnScrollListener(trimListener);
        trimPicker.setOnValueChangedListener(trimListener);


        // The progress bar is looked up after the listeners are attached. They touch it only when
        // a picker changes, which happens after this method has returned.
        colorProgressBar = mainView.findViewById(R.id.vehicle_color_progress_bar);

        // SRC_IN keeps the spinner's own shape and alpha and paints it in the tuatara color.
        colorProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.tuatara), PorterDuff.Mode.SRC_IN);

        // Colors start hidden, and only populateColors shows the pager again.
        colorPager.setVisibility(View.INVISIBLE);
        colorProgressBar.setVisibility(View.VISIBLE);



        return mainView;
    }

    @Override
    public void onStop(){
        super.onStop();
        // Only the latest request is referenced, so only its postman is interrupted. A callback
        // that still arrives is screened by the isAdded check.
        if (webProxy != null) {
            webProxy.getPostMan().interrupt();
        }
    }
    /**
     * Builds "--" followed by every year from 1999 through the next calendar year. For a current
     * year Y that is Y - 1996 entries with maximum index Y - 1997.
     */
    private void populateYears() {
        years = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1);
        years.add("--");
        for (int i = 1999; i<= calendar.get(Calendar.YEAR); i++){
            String year = Integer.toString(i);
            years.add(year);
        }

        String[] yearStrings = new String[years.size()];
        for (int i = 0; i<years.size(); i++){
            yearStrings[i] = years.get(i);
        }
        // The array goes in before the maximum so that it already covers the widened range when
        // the maximum rises.
        yearPicker.setDisplayedValues(yearStrings);
        yearPicker.setMaxValue(yearStrings.length - 1);
    }

    /**
     * Selects index 0 for an empty list, index 1 (the first entry after the placeholder) when the
     * system has no saved make, and otherwise the position of the saved make's exact string.
     */
    private void populateMakes(List<VehicleMake> list){
        String[] makeStrings = new String[list.size()];
        for (int i = 0; i< list.size(); i++){
            makeStrings[i] = list.get(i).getMake();
        }

        int currentMaxIndex = makePicker.getMaxValue();
        int maxVehicle = makeStrings.length - 1;
        // NumberPicker indexes its displayed array by value, so the array must cover the whole
        // range at every step. When the list grows, the longer array goes in first and then the
        // maximum. When it shrinks, the maximum drops first, so that going from 40 makes to 5, for
        // example, the picker never holds a 5-entry array with a maximum of 39.
        if (maxVehicle > currentMaxIndex){
            makePicker.setDisplayedValues(makeStrings);
            makePicker.setMaxValue(maxVehicle);
        }
        else{
            makePicker.setMaxValue(maxVehicle);
            makePicker.setDisplayedValues(makeStrings);
        }
        if (list.size() == 0){
            makePicker.setValue(0);
        }
        else if (vehicleSystem.getMake() == null || vehicleSystem.getMake().equals("") || vehicleSystem.getMake().equals("--")){
            // When the list holds only the placeholder, the maximum is 0 and a value of 1 resolves
            // to 0.
            makePicker.setValue(1);
        }
        else{
            int makeIndex = Arrays.asList(makeStrings).indexOf(vehicleSystem.getMake());
            makePicker.setValue(makeIndex);
        }
    }

    /**
     * Follows the same steps as populateMakes, with the saved model string deciding the selection.
     */
    private void populateModels(List<VehicleModel> list){
        String[] modelStrings = new String[list.size()];
        for (int i = 0; i<list.size(); i++){
            modelStrings[i] = list.get(i).getModel();
        }


        int currentMaxIndex = modelPicker.getMaxValue();
        int maxVehicle = modelStrings.length - 1;

        if (maxVehicle > currentMaxIndex){
            modelPicker.setDisplayedValues(modelStrings);
            modelPicker.setMaxValue(maxVehicle);
        }
        else{
            modelPicker.setMaxValue(maxVehicle);
            modelPicker.setDisplayedValues(modelStrings);
        }

        if (list.size() == 0){
            modelPicker.setValue(0);
        }
        else if (vehicleSystem.getModel() == null || vehicleSystem.getModel().equals("") || vehicleSystem.getModel().equals("--")){
            modelPicker.setValue(1);
        }
        else{
            int modelIndex = Arrays.asList(modelStrings).indexOf(vehicleSystem.getModel());
            modelPicker.setValue(modelIndex);
        }
    }

    /**
     * Unlike makes and models, the saved trim is never preselected.
     */
    private void populateTrims(List<VehicleTrim> list){
        String[] trimStrings = new String[list.size()];
        for (int i = 0; i < list.size(); i++){
            trimStrings[i] = list.get(i).getTrim();
        }

        int currentMaxIndex = trimPicker.getMaxValue();
        int maxVehicle = trimStrings.length - 1;

        if (maxVehicle > currentMaxIndex){
            trimPicker.setDisplayedValues(trimStrings);
            trimPicker.setMaxValue(maxVehicle);
        }
        else{
            trimPicker.setMaxValue(maxVehicle);
            trimPicker.setDisplayedValues(trimStrings);
        }

        // Because of this reset to the placeholder, the trim callback in loadTrims sees "--" and
        // requests no colors. Colors then load only when the user picks a trim.
        trimPicker.setValue(0);
    }
    /**
     * Expects the pager to already have a VehicleColorAdapter, which the color callback sets
     * before calling this.
     */
    private void populateColors(List<VehicleColor> list){
        colorPager.setVisibility(View.VISIBLE);
        colorProgressBar.setVisibility(View.INVISIBLE);
        VehicleColorAdapter vehicleColorPagerAdapter = (VehicleColorAdapter) colorPager.getAdapter();
        vehicleColorPagerAdapter.setVehicleColors(list);
        colorPager.getAdapter().notifyDataSetChanged();
        colorPager.destroyDrawingCache();

        // Select the color that matches the system's saved image
        if (vehicleSystem.getImageUrl() != null && !vehicleSystem.getImageUrl().equals("") && !vehicleSystem.getYear().equals("--")) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getImageUrl().equals(vehicleSystem.getImageUrl())) {
                    colorPager.setCurrentItem(list.indexOf(list.get(i)));
                }
            }
        }
    }

    /**
     * Requests the makes for one year with a GET. The result gets a "--" head entry, fills the
     * make picker and chains into loadModels for the selected make.
     */
    private void loadMakes(int year){
        String vehicleMakeListEndPoint = Constants.buildVehicleMakeList(year);
        String ACDBServer = Constants.vehicleListServiceUrl();
        String requestURL = String.format("%s%s", ACDBServer, vehicleMakeListEndPoint);
        WebProxy proxy = new WebProxy<>(getSmartControlActivity(), requestURL);
        proxy.Get(new ICallback<List<VehicleMake>>() {
            @Override
            public void onResult(IResponse<List<VehicleMake>> response) {
                // An answer to an older request (the user has picked again since), or one for a
                // screen that was left, is dropped.
                if (proxy != webProxy || !isAdded()) return;
                // The previous list is emptied before the field is pointed at the new one.
                if (makes != null) {
                    makes.clear();
                }

                VehicleMake make = new VehicleMake();
                make.setMake("--");
                makes = response.getData();
                // The placeholder goes in before populateMakes, so index 0 shows "--" and each
                // later index is the response order shifted by one.
                makes.add(0, make);
                ListUtils.adjustPickerFields(makes);
                populateMakes(makes);
                // Chains on with whatever populateMakes selected, for example the saved make or,
                // if there is none, index 1.
                loadModels(makes.get(makePicker.getValue()));
            }

            @Override
            public void onError(int errorCode) {
                if (proxy != webProxy || !isAdded()) return;
                // Only -500 (shown as no connection) and 400 raise a snackbar, and any other code
                // is ignored.
                if (errorCode == -500) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.no_connection_error), Color.RED, Color.WHITE).show();
                }
                else if (errorCode == 400) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                }
            }
        }, new VehicleMakeListResponse());
        // The proxy is recorded after the request is issued, and from then on callbacks of earlier
        // requests fail the proxy check.
        webProxy = proxy;

    }

    /**
     * POSTs the make name and year taken from the given make. The response gets a "--" head entry,
     * fills the model picker and chains into loadTrims.
     */
    private void loadModels(VehicleMake make){
        VehicleModelQuery query = new VehicleModelQuery();
        query.setMake(make.getMake());
        query.setYear(make.getYear());

        String vehicleModelListEndPoint = Constants.buildVehicleModelList();
        String ACDBServer = Constants.vehicleListServiceUrl();
        String requestURL = String.format("%s%s", ACDBServer, vehicleModelListEndPoint);
        WebProxy proxy = new WebProxy<>(getSmartControlActivity(), requestURL);
        proxy.Post(query, new ICallback<List<VehicleModel>>() {
            @Override
            public void onResult(IResponse<List<VehicleModel>> response) {
                if (proxy != webProxy || !isAdded()) return;
                if (models != null) {
                    models.clear();
                }

                models = response.getData();
                VehicleModel model = new VehicleModel();
                model.setModel("--");
                models.add(0, model);
                ListUtils.adjustPickerFields(models);
                populateModels(models);
                // Continues with the model that populateModels selected.
                loadTrims((models.get(modelPicker.getValue())));
            }

            @Override
            public void onError(int errorCode) {
                if (proxy != webProxy || !isAdded()) return;
                if (errorCode == -500) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.no_connection_error), Color.RED, Color.WHITE).show();
                }
                else if (errorCode == 400) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                }
            }
        }, new VehicleModelListResponse());
        webProxy = proxy;

    }

    /**
     * POSTs model, make and year, then fills the trim picker with "--" at index 0.
     */
    private void loadTrims(VehicleModel model){
        VehicleTrimQuery query = new VehicleTrimQuery();

        query.setModel(model.getModel());
        query.setMake(model.getMake());
        query.setModelYear(model.getYear());


        String vehicleTrimListEndPoint = Constants.buildVehicleTrimList();
        String ACDBServer = Constants.vehicleListServiceUrl();
        String requestURL = String.format("%s%s", ACDBServer, vehicleTrimListEndPoint);
        WebProxy proxy = new WebProxy<>(getSmartControlActivity(), requestURL);
        proxy.Post(query, new ICallback<List<VehicleTrim>>() {
            @Override
            public void onResult(IResponse<List<VehicleTrim>> response) {
                if (proxy != webProxy || !isAdded()) return;
                if (trims != null) {
                    trims.clear();
                }

                VehicleTrim trim = new VehicleTrim();
                trim.setTrim("--");
                trims = response.getData();
                trims.add(0, trim);
                ListUtils.adjustPickerFields(trims);
                populateTrims(trims);

                // populateTrims has just reset the value to 0, so this reads the placeholder and
                // no colors are requested here.
                trim = trims.get(trimPicker.getValue());
                if (!trim.getTrim().equals("--")) {
                    loadColors(trim);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (proxy != webProxy || !isAdded()) return;
                if (errorCode == -500) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.no_connection_error), Color.RED, Color.WHITE).show();
                }
                else if (errorCode == 400) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                }
            }
        }, new VehicleTrimListResponse());
        webProxy = proxy;

    }

    /**
     * POSTs the trim's make, model, trim, year and vehicle id. The raw list becomes both colors
     * and the pager's data.
     */
    private void loadColors(VehicleTrim trim) {
        VehicleColorQuery query = new VehicleColorQuery();
        query.setMake(trim.getMake());
        query.setModel(trim.getModel());
        query.setTrim(trim.getTrim());
        query.setYear(trim.getYear());
        query.setVehicleId(trim.getVehicleId());


        String vehicleColorListEndPoint = Constants.buildVehicleColorList();
        String ACDBServer = Constants.vehicleListServiceUrl();
        String requestURL = String.format("%s%s", ACDBServer, vehicleColorListEndPoint);
        WebProxy proxy = new WebProxy<>(getSmartControlActivity(), requestURL);
        proxy.Post(query, new ICallback<List<VehicleColor>>() {
            @Override
            public void onResult(IResponse<List<VehicleColor>> response) {
                if (proxy != webProxy || !isAdded()) return;
                // getSystem later indexes colors by the pager's current page.
                colors = response.getData();
                if(isAdded()) {
                    // The adapter is created once per pager view and reused. Later loads replace its
                    // data through populateColors.
                    if (colorAdapter == null || colorPager.getAdapter() == null) {
                        colorAdapter = new VehicleColorAdapter(colors, getSmartControlActivity().getSupportFragmentManager());
                        colorPager.setAdapter(colorAdapter);
                    }
                    populateColors(colors);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (proxy != webProxy || !isAdded()) return;
                if (errorCode == -500) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.no_connection_error), Color.RED, Color.WHITE).show();
                }
                else if (errorCode == 400) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                }
            }
        }, new VehicleColorListResponse());
        webProxy = proxy;

    }

    /**
     * Writes the current selection into vehicleSystem and returns it. If any of year, make, model
     * or trim is unloaded or "--", all six fields become empty strings, so that year "2015" with
     * make "--", for example, clears everything.
     */
    public BleSystem getSystem (){

        String year = null;
        String make = null;
        String model = null;
        String trim = null;

        if (years != null) {
            year = years.get(yearPicker.getValue());
        }

        if (makes != null) {
            make = makes.get(makePicker.getValue()).getMake();
        }

        if (models != null) {
            model = models.get(modelPicker.getValue()).getModel();
        }

        if (trims != null) {
            trim = trims.get(trimPicker.getValue()).getTrim();
        }

        if(year == null || year.equals("--") || make == null || make.equals("--") || model == null || model.equals("--") || trim == null || trim.equals("--")) {
            vehicleSystem.setYear("");
            vehicleSystem.setMake("");
            vehicleSystem.setModel("");
            vehicleSystem.setTrim("");
            vehicleSystem.setImageUrl("");
            vehicleSystem.setColor("");
        }
        else {
            vehicleSystem.setYear(year);
            vehicleSystem.setMake(make);
            vehicleSystem.setModel(model);
            vehicleSystem.setTrim(trim);
            // If colors have never loaded, or none came, the image and color fields keep their
            // previous values.
            if(colors != null && !colors.isEmpty()) {
                // The pager page can index colors because the adapter shows the list loaded with
                // it.
                vehicleSystem.setImageUrl(colors.get(colorPager.getCurrentItem()).getImageUrl());
                vehicleSystem.setColor(colors.get(colorPager.getCurrentItem()).getImageName());
            }
        }

        return vehicleSystem;
    }

}
