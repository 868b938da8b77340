package dev.aldefen.app;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The QR capture screen that the connection page's scan key starts. */
public final class ProfileScanActivity extends CaptureActivity {
}
