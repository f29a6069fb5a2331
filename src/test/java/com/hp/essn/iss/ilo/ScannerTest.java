/*
 * Checks the built-in QR scanner under Robolectric. The configure screen's scan button starts it,
 * and a decoded code fills the address, user and password fields. A malformed code only shows a
 * toast, and a camera error cancels. The preview size, focus mode and YUV format pickers are also
 * checked. The @Before method gives the shadow camera settings the scanner can use, and frame
 * draws a QR code into a preview frame for onPreviewFrame.
 */
package com.hp.essn.iss.ilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.essn.iss.ilo.iec.spa.App;
import com.hp.essn.iss.ilo.iec.spa.ConfigureiLOActivity;
import com.hp.essn.iss.ilo.iec.spa.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	/** The device's camera: what the scanner's camera reports. */
	Camera camera;

	@Before
	public void camera() {
		camera = Camera.open(0);
		Camera.Parameters p = camera.getParameters();
		// Offers one 320x240 preview size and auto focus, matching the NV21 frames that frame
		// builds.
		shadowOf(p).initSupportedPreviewSizes();
		shadowOf(p).addSupportedPreviewSize(320, 240);
		shadowOf(p).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		p.set("preview-format-values", "yuv420sp");
		p.setPreviewSize(320, 240);
		p.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(p);
	}

	/** A preview frame: the luminance of a QR code holding text, on white. */
	private static byte[] frame(String text) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// NV21 at 320x240 holds 76800 luminance bytes and then half as many chroma bytes, 115200
		// in all; only the luminance plane is drawn on.
		byte[] yuv = new byte[320 * 240 * 3 / 2];
		Arrays.fill(yuv, (byte) 255);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				if (qr.get(x, y))
					yuv[(y + 20) * 320 + x + 60] = 0;
		return yuv;
	}

	private BarcodeCaptureActivity scan(ConfigureiLOActivity configure) {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		App.click(configure.findViewById(R.id.button_scan));
		Intent builtin = shadowOf((Activity) configure).getNextStartedActivityForResult().intent;
		assertEquals("com.hp.essn.iss.ilo.BUILTIN_SCAN", builtin.getAction());
		BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, builtin).setup().get();
		// surfaceCreated is called directly with the camera view's holder, as the surface would
		// call it on a device.
		scanner.surfaceCreated(((android.view.SurfaceView) scanner.findViewById(R.id.camera_view)).getHolder());
		return scanner;
	}

	@Test
	public void scansAnIloIntoTheConfigureScreen() throws Exception {
		ConfigureiLOActivity configure = Robolectric.buildActivity(ConfigureiLOActivity.class).setup().get();
		BarcodeCaptureActivity scanner = scan(configure);
		scanner.onAutoFocus(true, camera);
		// After a successful focus the scanner has given the camera exactly one buffer for the
		// next preview frame.
		assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
		// The three fields separated by semicolons become the address, user and password, as the
		// asserts below check.
		scanner.onPreviewFrame(frame("ilo-q.example;admin;pa55"), camera);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The scanner's result is passed to the configure screen by hand, with request code 0.
		configure.onActivityResult(0, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("ilo-q.example", ((EditText) configure.findViewById(R.id.edit_address)).getText().toString());
		assertEquals("admin", ((EditText) configure.findViewById(R.id.edit_username)).getText().toString());
		assertEquals("pa55", ((EditText) configure.findViewById(R.id.edit_password)).getText().toString());
	}

	@Test
	public void badCodesKeepScanningAndCameraErrorsCancel() throws Exception {
		BarcodeCaptureActivity scanner = scan(Robolectric.buildActivity(ConfigureiLOActivity.class).setup().get());
		// Two fields are too few: the scanner shows the bad-format toast and keeps running.
		scanner.onPreviewFrame(frame("only;two"), camera);
		assertEquals(scanner.getString(R.string.error_bad_barcode_format), ShadowToast.getTextOfLatestToast());
		assertTrue(!scanner.isFinishing());
		scanner.onError(Camera.CAMERA_ERROR_UNKNOWN, camera);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
	}

	@Test
	public void picksPreviewSizeFocusAndFormat() {
		BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).get();
		List<Camera.Size> sizes = Arrays.asList(camera.new Size(720, 480), camera.new Size(640, 384), camera.new Size(320, 240));
		// An 800x480 target has the ratio 5:3, which among these sizes only 640x384 shares; a
		// width of 0 gives no size.
		assertEquals(640, scanner.getOptimalPreviewSize(sizes, 800, 480).width);
		assertEquals(320, scanner.getOptimalPreviewSize(sizes, 300, 600).width);
		assertNull(scanner.getOptimalPreviewSize(sizes, 0, 480));
		// EDOF is expected over macro, macro over auto, and fixed when only fixed and infinity are
		// offered.
		assertEquals(Camera.Parameters.FOCUS_MODE_EDOF, scanner.getBestFocusMode(Arrays.asList("auto", "macro", "edof")));
		assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, scanner.getBestFocusMode(Arrays.asList("auto", "macro")));
		assertEquals("fixed", scanner.getBestFocusMode(Arrays.asList("fixed", "infinity")));
		// NV21 is expected first, then NV16, with YV12 only when nothing else is offered.
		assertEquals(ImageFormat.NV21, scanner.getYUVPreviewFormat(Arrays.asList(ImageFormat.NV16, ImageFormat.NV21)));
		assertEquals(ImageFormat.NV16, scanner.getYUVPreviewFormat(Arrays.asList(ImageFormat.YV12, ImageFormat.NV16)));
		assertEquals(ImageFormat.YV12, scanner.getYUVPreviewFormat(Arrays.asList(ImageFormat.YV12)));
	}
}
