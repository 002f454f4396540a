/*
 * A custom View that decodes an animated GIF into an android.graphics.Movie and plays it by
 * redrawing itself every frame. Each setter stores a target size and a layout mode, then init
 * decodes the stream and requests layout. onMeasure reports that stored size, and onDraw picks the
 * frame from elapsed uptime and scales the movie to fill it. The raw-resource and URI setters
 * close their stream after decoding, while the stream setter leaves it open.
 */
package com.welvolia.inhouseads2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends View {

	private InputStream mInputStream;

	/**
	 * Null when decoding failed or before any setter has run; onDraw draws nothing while it is
	 * null.
	 */
	private Movie mMovie;
	private int mWidth;
	private int mHeight;
	/**
	 * Uptime in milliseconds of the first drawn frame, where zero means playback has not started.
	 * Nothing resets it, so a newly set GIF continues on the same clock.
	 */
	private long mStart;
	private Context mContext;
	private float wScale;
	private float hScale;
	/**
	 * Zero stretches the movie to the full stored size; any other value also divides the vertical
	 * scale by seven.
	 */
	private int typeAds;

	public GifImageView(Context context) {
		super(context);
		mContext = context;
	}

	public GifImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		String att = attrs.getAttributeName(1);
		if (att.equals("background")) {
			int bgResource = attrs.getAttributeResourceValue(1, 0);
		}


	}

	/**
	 * Must run after mInputStream is set. requestLayout makes onMeasure pick up the newly stored
	 * size.
	 */
	private void init() {
		setFocusable(true);

		mMovie = Movie.decodeStream(mInputStream);
		requestLayout();
	}

	/**
	 * Wraps the asset stream in a BufferedInputStream; a failure to open is caught here and not
	 * thrown to the caller.
	 */
	public static InputStream readAssetsFileToStream(String fileName, Context context) {
		InputStream stream = null;
		final AssetManager assetManager = context.getAssets();
		try {
			stream = assetManager.open(fileName);
		} catch (Exception e) {
			e.getMessage();
		}
		return new BufferedInputStream(stream);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The frame time is elapsed time modulo the duration, so the animation loops. A duration
		// of zero is treated as one second; for example, 2500 ms after start with a 1000 ms movie
		// gives frame 500.
		long now = SystemClock.uptimeMillis();
		if (mStart == 0) {
			mStart = now;
		}
		if (mMovie != null) {
			int duration = mMovie.duration();
			if (duration == 0) {
				duration = 1000;
			}
			int relTime = (int) ((now - mStart) % duration);
			mMovie.setTime(relTime);

			// The scale maps movie pixels onto the stored size: a 360 px wide movie in a 1080 px
			// view gives wScale 3.
			if (typeAds==0){
				wScale = mWidth
						/ (float) mMovie.width();
				hScale = mHeight
						/ (float) mMovie.height();
			}else {
				wScale = mWidth
						/ (float) mMovie.width();
				// Other layout modes shrink the height to a seventh: 700 px stored over a 100 px
				// movie gives 7, which becomes 1.
				hScale = (mHeight
						/ (float) mMovie.height())/7f;
			}

			canvas.scale(wScale, hScale);

			mMovie.draw(canvas, 0, 0);
			// Requests another draw at once, which keeps the animation running.
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports the size passed to a setter and ignores the parent's measure specs; before any
		// setter this is 0 by 0.
		setMeasuredDimension(mWidth, mHeight);
	}

	public void setGifImageResource(int id, int widthScreen, int heightScreen) {
		this.mWidth = widthScreen;
		this.mHeight = heightScreen;
		this.typeAds = 0;

		// Decoding completes inside init, so the stream can be closed right after it.
		mInputStream = mContext.getResources().openRawResource(id);
		init();
		try {
			mInputStream.close();
		} catch (IOException e) {
			Log.e("GifImageView", "Stream not closed");
		}
	}

	/**
	 * The stream is decoded but not closed here; the caller keeps ownership of it.
	 */
	public void setGifImageResource(InputStream stream, int width, int height,int typeAds) {
		this.mWidth = width;
		this.mHeight = height;
		this.typeAds=typeAds;
		mInputStream = stream;

		init();
	}
	/**
	 * The GIF is drawn at its own size, read from the decoded movie.
	 */
	public void setGifImageUri(Uri uri) {
		try {
			mInputStream = mContext.getContentResolver().openInputStream(uri);
			init();
			this.typeAds = 0;
			// If decoding failed, the previously stored width and height stay in place.
			if (mMovie != null) {
				this.mWidth = mMovie.width();
				this.mHeight = mMovie.height();
			}
			mInputStream.close();
		} catch (FileNotFoundException e) {
			Log.e("GifImageView", "File not found");
		} catch (IOException e) {
			Log.e("GifImageView", "Stream not closed");
		}
	}
}
