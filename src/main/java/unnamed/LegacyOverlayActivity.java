/*
 * Subclasses the publishing library's OverlayActivity unchanged and is marked deprecated.
 */
package unnamed;

import com.startapp.android.publish.OverlayActivity;

@Deprecated
public class LegacyOverlayActivity extends OverlayActivity {
	
}
