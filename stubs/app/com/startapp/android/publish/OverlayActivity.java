// Stand-in for the StartApp SDK's OverlayActivity: a plain Activity.
package com.startapp.android.publish;

import android.app.Activity;

public class OverlayActivity extends Activity {
}
