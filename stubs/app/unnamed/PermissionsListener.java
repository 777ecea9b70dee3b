// Stand-in for a runtime permission helper library's listener.
package unnamed;

import java.util.List;

public interface PermissionsListener {

	void onPermissionsChecked(PermissionsReport report);

	void onPermissionRationaleShouldBeShown(List<RequestedPermission> permissions, RationaleToken token);
}
