// Replacement for the maker's PermissionResult: one permission, whether the manifest declares it and whether it is granted.
package snappii.store2phone.com.permissiondispatcher;

public class PermissionResult {
    private final String name;
    private final boolean containsInManifest;
    private final boolean granted;

    PermissionResult(String name, boolean containsInManifest, boolean granted) {
        this.name = name;
        this.containsInManifest = containsInManifest;
        this.granted = granted;
    }

    String getName() {
        return name;
    }

    public boolean isContainsInManifest() {
        return containsInManifest;
    }

    public boolean isGranted() {
        return granted;
    }
}
