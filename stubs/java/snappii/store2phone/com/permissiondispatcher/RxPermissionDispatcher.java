// Replacement for the maker's RxPermissionDispatcher: requests runtime permissions through its activity and
// reports, from Android's own answer, which are declared in the manifest and which were granted.
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationSettingsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;

public class RxPermissionDispatcher {
    private final RxPermissionDispatcherActivity activity;

    public RxPermissionDispatcher(RxPermissionDispatcherActivity activity) {
        this.activity = activity;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public Observable<PermissionsReport> requestReport(final String... permissions) {
        return Observable.defer(() -> {
            List<String> declared = declaredPermissions();
            List<String> toAsk = new ArrayList<>();
            for (String permission : permissions) {
                if (declared.contains(permission) && !isGranted(permission)) {
                    toAsk.add(permission);
                }
            }
            if (toAsk.isEmpty()) {
                return Observable.just(report(permissions, declared));
            }
            return activity.requestPermissionsForResult(toAsk.toArray(new String[0]))
                    .map(answered -> report(permissions, declared));
        });
    }

    public Observable<PermissionResult> requestPermissionResultEach(String... permissions) {
        return requestReport(permissions).concatMap(report -> Observable.from(report.getResults()));
    }

    // Opens Android's location settings; answers whether location is on when the user comes back
    public Observable<Boolean> requestLocationSettings(LocationSettingsResult locationSettingsResult) {
        return Observable.defer(() -> activity
                .startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                .map(resultCode -> {
                    LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }));
    }

    private PermissionsReport report(String[] permissions, List<String> declared) {
        List<PermissionResult> results = new ArrayList<>();
        for (String permission : permissions) {
            results.add(new PermissionResult(permission, declared.contains(permission), isGranted(permission)));
        }
        return new PermissionsReport(results);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> declaredPermissions() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions == null
                    ? Collections.<String>emptyList() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            return Collections.emptyList();
        }
    }
}
