/*
 * A VideoView that, once setVideoSize has been given a positive width and height, measures itself
 * to the largest box of that aspect ratio that the parent's size specs allow; until then it
 * measures by the default rule with preferred sizes of 0.
 */
package com.downloader.social.fbbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewExt extends VideoView {
	private int videoWidth;
	private int videoHeight;

	public VideoViewExt(Context context) {
		super(context);
	}

	public VideoViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideoSize(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0 ) {

            // Cross-multiplying compares the two ratios without division. For a 1920x1080 video
            // offered 1000x1000, 1920000 > 1080000, so height becomes 1000*1080/1920 = 562 after
            // integer truncation while width stays 1000.
            if ( videoWidth * height  > width * videoHeight ) {
                height = width * videoHeight / videoWidth;
            } else if ( videoWidth * height  < width * videoHeight ) {
                width = height * videoWidth / videoHeight;
            }
        }
		setMeasuredDimension(width, height);
	}
}
