// Stand-in for a runtime permission helper library's report: the permissions held and those still missing.
package unnamed;

import java.util.List;

public class PermissionsReport {

	public final List<String> granted;

	public final List<String> denied;

	PermissionsReport(List<String> granted, List<String> denied) {
		this.granted = granted;
		this.denied = denied;
	}
}
