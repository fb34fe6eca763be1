// Replacement for the maker's PermissionsReport: the results of one permission request taken together.
package snappii.store2phone.com.permissiondispatcher;

import java.util.ArrayList;
import java.util.List;

public class PermissionsReport {
    private final List<PermissionResult> results;

    PermissionsReport(List<PermissionResult> results) {
        this.results = results;
    }

    List<PermissionResult> getResults() {
        return results;
    }

    public boolean isAllPermissionsContainsInManifest() {
        for (PermissionResult result : results) {
            if (!result.isContainsInManifest()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAllPermissionsGranted() {
        for (PermissionResult result : results) {
            if (!result.isGranted()) {
                return false;
            }
        }
        return true;
    }

    // Declared permissions still denied: on Android 6+ only dangerous (runtime) permissions can be
    public List<String> getDangerousPermissionName() {
        List<String> names = new ArrayList<>();
        for (PermissionResult result : results) {
            if (result.isContainsInManifest() && !result.isGranted()) {
                names.add(result.getName());
            }
        }
        return names;
    }
}
