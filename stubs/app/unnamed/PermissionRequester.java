// Stand-in for a runtime permission helper library: reports which permissions the activity holds and asks for the rest.
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {

	private static final int REQUEST_CODE = 42;

	private Activity activity;

	private String[] permissions = new String[0];

	private PermissionsListener listener;

	private PermissionRequester(Activity activity) {
		this.activity = activity;
	}

	public static PermissionRequester withActivity(Activity activity) {
		return new PermissionRequester(activity);
	}

	public PermissionRequester withPermissions(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	public PermissionRequester withListener(PermissionsListener listener) {
		this.listener = listener;
		return this;
	}

	public void check() {
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				granted.add(permission);
			} else {
				denied.add(permission);
			}
		}
		if (listener != null) {
			listener.onPermissionsChecked(new PermissionsReport(granted, denied));
		}
		if (!denied.isEmpty()) {
			activity.requestPermissions(denied.toArray(new String[denied.size()]), REQUEST_CODE);
		}
	}
}
