// Stand-in for a runtime permission helper library's rationale token (only named by the listener).
package unnamed;

public interface RationaleToken {
}
