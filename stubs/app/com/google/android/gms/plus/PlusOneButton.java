// Stand-in for the Play services +1 button: a plain Button whose tap hands its listener a view intent for its url.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	private OnPlusOneClickListener listener;

	private String url;

	public PlusOneButton(Context context) {
		this(context, null);
	}

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("+1");
		}
	}

	public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
		this.listener = listener;
	}

	public void initialize(String url, int requestCode) {
		this.url = url;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		// With no listener nothing happens, while the real button starts its +1 activity itself.
		if (listener != null && url != null) {
			listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		return true;
	}
}
