/*
 * Holds a list of businesses with a search query, kept as the inherited text value, and serves
 * them to a map view. Each business with addresses becomes a red marker titled with its name, and
 * tapping a marker's info window finds the business by that title and pushes a form showing it.
 * The clone method copies the inherited state and the list, then gives the copy a new control id.
 */
package com.solrafen.snappii.values;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SBusinessListValue extends SValue implements MapView.MapData {

    private static final long serialVersionUID = -6503228849439112522L;

    private List<Business> data;

    protected final void copyTo(SBusinessListValue newValue){
        super.copyTo(newValue);
        // Only the reference is assigned, so the clone and the original share one list object.
        newValue.data = this.data;
    }

    public String getQuery(){
        return getTextValue();
    }

    public void setQuery(String query){
        setTextValue(query);
    }

    public List<Business> getData() {
        return data;
    }

    public void setData(List<Business> data) {
        this.data = data;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> markerOptionsList = new ArrayList<MarkerOptions>();
        if (data != null) {
            for (Business b : data) {
                // A business with a null address list gets no marker. Only the first address
                // positions the marker.
                if (b.getAddresses() == null) continue;
                LatLng latLng = new LatLng(b.getAddresses().get(0).getLatitude(), b.getAddresses().get(0).getLongitude());
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(b.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
                // A snippet is set only when the description has non-whitespace text; a
                // description of "  " leaves the info window with the title alone.
                if (StringUtils.isNotBlank(b.getDescription())) {
                    markerOptions.snippet(b.getDescription());
                }
                markerOptionsList.add(markerOptions);
            }
        }
        return markerOptionsList;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (data == null) {
                    return;
                }
                Business business = null;
                // Matching is by name against the marker title, and the loop does not stop early,
                // so if two businesses share a name the last one in the list is shown.
                for (Business b : data) {

                    if (b.getName().equals(marker.getTitle())) {
                        business = b;
                    }
                }
                if (business == null) {
                    return;
                }
                SBusinessValue v = new SBusinessValue();
                v.setControlId("nearby-item");
                v.setBusiness(business);
                // The business value is wrapped in a form value because the form manager pushes
                // whole forms.
                SFormValue wrapper = new SFormValue("nearby-item-wrapper");
                wrapper.addControlValue(v);
                SnappiiApplication.getFormManager().pushForm(wrapper, NavigationAction.NEAR_BY_ITEM_ENTER);
            }
        };
    }

    public SBusinessListValue clone(String controlId) {
        SBusinessListValue newValue = new SBusinessListValue();
        copyTo(newValue);
        // This runs after copyTo, so the new id replaces the one that was copied.
        newValue.setControlId(controlId);
        return newValue;
    }
}
