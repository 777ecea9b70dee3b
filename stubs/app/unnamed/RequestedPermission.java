// Stand-in for a runtime permission helper library's requested permission (only named by the listener).
package unnamed;

public class RequestedPermission {
}
