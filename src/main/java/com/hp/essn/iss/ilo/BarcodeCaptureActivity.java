/*
 * Runs a camera preview, grabs one frame per focus cycle and decodes it as a QR code, then returns
 * the decoded text to the caller or cancels. onResume picks a display rotation and opens the
 * camera, and every surface callback re-runs setupPreview, which sets size, format and focus and
 * registers this activity as the buffered frame callback. Frames move in a loop: captureNextFrame
 * asks for autofocus, a successful onAutoFocus queues the single buffer, onPreviewFrame decodes
 * it, and a failure starts the loop again. A decode yielding text with exactly three ';'-separated
 * fields finishes with RESULT_OK, while camera errors other than a server restart finish with
 * RESULT_CANCELED.
 */
package com.hp.essn.iss.ilo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hp.essn.iss.ilo.iec.spa.R;

import java.io.IOException;
import java.util.List;

public class BarcodeCaptureActivity extends Activity 
	implements PreviewCallback, ErrorCallback, SurfaceHolder.Callback, AutoFocusCallback 
{
	private final static String TAG = "BarcodeCaptureActivity";
	
	private Result result;
	private Camera cam;
	/**
	 * Degrees passed to setDisplayOrientation in setupPreview; onResume sets it from the current
	 * configuration.
	 */
	private int cam_rotation;
	private boolean good_barcode = false;

	// "Surface view" is the camera preview itself
	private SurfaceView preview_view; 
	/**
	 * Only setupPreview assigns this, and only when given a non-null holder; surfaceDestroyed
	 * clears it, so onCameraOpen passes null until a surface callback has run.
	 */
	private SurfaceHolder holder;
	
	private Size preview_sz;
	private int preview_format;
	/**
	 * The one buffer handed to the camera; onAutoFocus queues it again after each successful
	 * focus, so at most one frame is waiting to be decoded at any time.
	 */
	private byte[] cameraBuffer;
	private Rect previewFrame;
	/**
	 * Built once here so repeated bad scans reuse the same toast instead of making a new one per
	 * frame.
	 */
	private Toast toast_bad_barcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.camera);
		preview_view = (SurfaceView)findViewById(R.id.camera_view);
		SurfaceHolder holder = preview_view.getHolder();
		holder.addCallback(this);
		// Push-buffer surfaces were needed for camera preview on older platform versions; newer
		// ones set this type automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Establish a frame box spanning from 100 DPs to 200 DPs
		int sz = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
			getResources().getDisplayMetrics());
		previewFrame = new Rect(sz,sz,2*sz,2*sz);

		toast_bad_barcode = Toast.makeText(this, R.string.error_bad_barcode_format, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		closeCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Landscape maps to 0 degrees and portrait to 90, so the preview matches how the screen is
		// held.
		int rotation = getResources().getConfiguration().orientation;
		
		Log.i(TAG, "display rotation: " + rotation);
		switch(rotation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			cam_rotation = 0;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			cam_rotation = 90;
			break;
		// Any other orientation value keeps the rotation from the last resume, which starts at 0.
		default:
			break;
		}
		openCamera();
	}

	protected void onCameraOpen(Camera cam) {
		Log.i(TAG, "onCameraOpen");
		// Uses the holder field, so on a first resume (before any surface callback) setupPreview
		// applies parameters but skips starting the preview; surfaceCreated or surfaceChanged then
		// calls it again with the real holder.
		setupPreview(cam, holder);
	}
	
	protected void openCamera() {
		// The Runnable is called with run(), so the camera is opened and set up on the calling
		// thread before openCamera returns.
		new Thread(new Runnable() {
			public void run() {
				cam = null;
				try {
					// Camera.open() opens the first back-facing camera and returns null when the
					// device has none, which the null branch below handles.
					cam = Camera.open();
				} catch (Exception e) {
					Toast.makeText(BarcodeCaptureActivity.this,
						R.string.error_camera_in_use, Toast.LENGTH_SHORT).show();
					Log.w(TAG,
						getString(R.string.error_camera_in_use) + ": " + e.toString());
					BarcodeCaptureActivity.this.setResult(RESULT_CANCELED);
					finish();
					return;
				}
				if (cam == null) {
					Toast.makeText(BarcodeCaptureActivity.this,
						R.string.error_no_usable_camera, Toast.LENGTH_SHORT).show();
					Log.i(TAG,
						getString(R.string.error_no_usable_camera));
					BarcodeCaptureActivity.this.setResult(RESULT_CANCELED);
					finish();
				} else {					
					onCameraOpen(cam);
				}
			}
		}).run();
	}

	/**
	 * Stops autofocus and preview, detaches the surface and callback, then releases; setting cam
	 * to null makes a second call, e.g. from onPause after surfaceDestroyed, a no-op.
	 */
	protected void closeCamera() {
		Log.i(TAG, "closeCamera Cam " + cam);
		if (cam != null) {
			cam.cancelAutoFocus();
			cam.stopPreview();
			try { cam.setPreviewDisplay(null); } catch (IOException e) {}
			cam.setPreviewCallback(null);
			cam.release();
			cam = null;
		}
	}

	/**
	 * Picks the size closest to w x h, counting distance as |dw| + |dh| among sizes within 0.1 of
	 * the target aspect ratio. Example: for 1080x720 (ratio 1.5), 1280x720 (1.78) is skipped,
	 * 720x480 scores 600 and 960x640 scores 200, so 960x640 wins.
	 */
	protected Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1; // Ignore sizes w/ wrong aspect ratio WRT screen 
		double targetRatio = (double) w / h;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Returns null without searching when there is no list or the view has not been measured
		// yet.
		if (sizes == null || w == 0 || h == 0)
			return null;

		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - h) + Math.abs(size.width - w) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h) + Math.abs(size.width - w);
			}
		}

		// If no size is close enough in aspect ratio, a second pass ignores the ratio and takes
		// the nearest size by the same distance.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) + Math.abs(size.width - w) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h) + Math.abs(size.width - w);
				}
			}
		}
		
		Log.i(TAG, "Optimal Camera Preview Size for " + w + "x" + h + ": " +
			optimalSize.width + "x" + optimalSize.height);
		
		return optimalSize;
	}
	
	/**
	 * Prefers extended depth of field, then macro, then auto, because close-up barcodes need near
	 * focus; if none is offered, the first mode the camera lists is used.
	 */
	String getBestFocusMode(List<String> modes) {
		String pick;
		if (modes.contains(Parameters.FOCUS_MODE_EDOF))
			pick = Parameters.FOCUS_MODE_EDOF;
		else if(modes.contains(Parameters.FOCUS_MODE_MACRO))
			pick = Parameters.FOCUS_MODE_MACRO;
		else if(modes.contains(Parameters.FOCUS_MODE_AUTO))
			pick = Parameters.FOCUS_MODE_AUTO;
		else {
			Log.e(TAG, "No usable focus mode, using: " +  modes.get(0));
			return modes.get(0);
		}
		return pick;
	}


	/**
	 * Returns the first supported format when neither preferred YUV layout is offered.
	 */
	int getYUVPreviewFormat(List<Integer>fmts) {
		int pick;
		// NV21 (17) or NV16 (16)
		// Highest priority for speed is formats without a conversion
		if(fmts.contains(ImageFormat.NV21))
			pick = ImageFormat.NV21;
		else if(fmts.contains(ImageFormat.NV16))
			pick = ImageFormat.NV16;
		else {
			Log.e(TAG, "No usable preview format, using: " +  fmts.get(0));
			return fmts.get(0);
		}
		return pick;
	}

	protected void setupPreview(Camera cam, SurfaceHolder holder) {
		Log.i(TAG, "setupPreview(" + cam + ", " + holder + ")");
		if(cam==null)
			return;
		
		// The preview is stopped first because the size and format cannot change while it runs.
		cam.stopPreview();
		
		View v = findViewById(R.id.camera_layout);
		
		Parameters params = cam.getParameters();
		preview_sz = getOptimalPreviewSize(params.getSupportedPreviewSizes(),
				v.getWidth(), v.getHeight());
		String bestFocusMode = getBestFocusMode(params.getSupportedFocusModes());
		preview_format = getYUVPreviewFormat(params.getSupportedPreviewFormats());
		// Rounds bits up to whole bytes: NV21 reports 12 bits, giving (12+7)/8 = 2 bytes per
		// pixel.
		int bpp = (ImageFormat.getBitsPerPixel(preview_format) + 7)/8;
		
		if(preview_sz==null)
			return;
		
		params.setPreviewSize(preview_sz.width, preview_sz.height);
		params.setPreviewFormat(preview_format);
		params.setFocusMode(bestFocusMode);
		
		Log.i(TAG, "Setting camera Parameters, Size:" + preview_sz.width +
				"x" + preview_sz.height + "x" + bpp + ", Format: " + preview_format +
				", Focus: " + bestFocusMode);

		// Size, format and focus are applied in a separate call from the scene mode, so a camera
		// that rejects the barcode scene mode still keeps these settings.
		try {
			cam.setParameters(params);
		} catch (RuntimeException rx) {		
			Log.w(TAG, "setParameters failed to configure the camera");
			Log.i(TAG, "Requested Parameters:" + params.flatten());
		}
		cam.setDisplayOrientation(cam_rotation);

		params = cam.getParameters();
		params.setSceneMode(Parameters.SCENE_MODE_BARCODE);
		try {
			cam.setParameters(params);
		} catch (RuntimeException rx) {		
			Log.i(TAG, "setParameters failed to configure the camera's scene mode to BARCODE");
			Log.i(TAG, "Requested Parameters:" + params.flatten());
			Log.w(TAG, rx);
		}

		// The parameters are read back because the camera may have refused some of them; the
		// buffer must match the size and format actually in use.
		params = cam.getParameters();
		preview_sz = params.getPreviewSize();
		preview_format = params.getPreviewFormat();
		Log.i(TAG, "Final preview setup, Size:" + preview_sz.width +
				"x" + preview_sz.height + "x" + bpp + ", Format: " + preview_format);
		bpp = (ImageFormat.getBitsPerPixel(preview_format) + 7)/8;
		// Example: 640x480 at 2 bytes per pixel gives a 614400-byte buffer, enough for one full
		// NV21 frame.
		cameraBuffer = new byte[preview_sz.width*preview_sz.height*bpp];
		// With a buffered callback, frames reach onPreviewFrame only while a buffer has been
		// queued through addCallbackBuffer.
		cam.setPreviewCallbackWithBuffer(this);
		
		try {
			Log.d(TAG, "Cam: " + cam + ", Holder: " + holder);
			// With a null holder nothing is displayed and the capture loop does not start; a later
			// surface callback supplies the holder.
			if(holder!=null) {
				this.holder = holder;
				holder.setFixedSize(preview_sz.width, preview_sz.height);
				cam.setPreviewDisplay(holder);
				cam.startPreview();
				// Start callback processing (S/B triggered by callback after onAutoFocus())
				captureNextFrame();
			}
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay", e);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i(TAG, "surfaceChanged");
		setupPreview(cam, holder);
		preview_view.requestLayout();		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated:");
		setupPreview(cam, holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed:");
		this.holder = null;
		closeCamera();
	}

	/**
	 * A dead camera service is recovered by reopening the camera; any other error ends the scan as
	 * cancelled.
	 */
	@Override
	public void onError(int error, Camera cam) {
		Log.d(TAG, "Camera onError: " + error);
		closeCamera();
		if (error == Camera.CAMERA_ERROR_SERVER_DIED)
			openCamera();
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * The Runnable is called with run(), so decoding happens on the thread that delivered the
	 * frame, and no new frame arrives until the buffer is queued again.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, final Camera cam) {
		Camera.Size s = cam.getParameters().getPreviewSize();
		new Thread(new Runnable() {
			// Uses the whole frame's luminance; the Y plane sits at the start of both NV21 and
			// NV16 data, so offset 0,0 with full width and height covers it.
			PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data,
					s.width, s.height,
					0,0, // top left
					s.width, s.height, // Take the whole image
					false); //no need for thumbnail  

			public void run() {
				BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(luminance));
				try {
					Result result = new QRCodeReader().decode(bmp);
					String barcodeText = result.getText();
					// A valid code has three fields, e.g. "a;b;c"; split drops trailing empty
					// strings, so "a;b;" yields only 2 fields and is rejected.
					String[] fields = barcodeText.split(";");
					if(fields.length==3) {
						onDecodeSuccess(barcodeText);
						return;
					} else {
						toast_bad_barcode.show();
						Log.w(TAG, getString(R.string.error_bad_barcode_format));
					}
				} catch (Exception e) {
					Log.w(TAG,  "QRCodeReader().decode() Exception: " + e.toString());
				}
				// Both a wrong field count and a decode exception, such as no QR code found in the
				// frame, end up here and request another frame.
				onDecodeFailed();
			}
		}).run();
	}
	
	/**
	 * If autofocus throws, the frame is requested as if focus had succeeded, so devices without
	 * working autofocus still capture frames.
	 */
	protected void captureNextFrame() {
		try { cam.autoFocus(this); }
		catch(RuntimeException e) {
			onAutoFocus(true, cam);
		}
	}

	protected void onDecodeFailed() {
		captureNextFrame();
	}
	
	/**
	 * The caller reads the decoded text from SCAN_RESULT and the symbology from
	 * SCAN_RESULT_FORMAT.
	 */
	protected void onDecodeSuccess(String barcodeText) {
		Log.i(TAG, "Decode success: " + barcodeText);
		Intent iresult = new Intent();
		iresult.putExtra("SCAN_RESULT", barcodeText);
		iresult.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		setResult(RESULT_OK, iresult);
		finish();
	}

	/**
	 * A failed focus retries immediately without capturing, so only focused frames are decoded.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera cam) {
		Log.i(TAG, "autofocus " + (success ? "success" : "failed"));
		if (success)
			cam.addCallbackBuffer(cameraBuffer);
		else
			captureNextFrame();
	}
}
