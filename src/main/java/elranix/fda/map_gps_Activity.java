/*
 * Returns the last known GPS fix to its caller and draws nothing. onCreate checks the
 * fine-location permission and either reads the fix at once or asks for the permission. The answer
 * to that request either reads the fix or finishes with no result.
 */
package elranix.fda;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Returns the device's last GPS fix to the caller as "XY" = "longitude,latitude" with result
 * code 1. Without a fix it returns no result. No map is drawn.
 */
public class map_gps_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            returnFix();
        } else {
            // Request code 1 is not compared when the answer arrives, so only the first grant
            // result decides what happens next.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as in a cancelled request, counts as a refusal, so the activity
        // finishes without setting a result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            returnFix();
        } else {
            finish();
        }
    }

    private void returnFix() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // This does not wait for a new fix. It gives null when the GPS provider has nothing
        // cached, and then no result is set, so the caller receives RESULT_CANCELED with no data.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            Intent intent = new Intent();
            // Longitude comes first: a fix at longitude 121.5 and latitude 31.25 gives
            // "121.5,31.25".
            intent.putExtra("XY", location.getLongitude() + "," + location.getLatitude());
            // Result code 1 is used rather than RESULT_OK (-1), so the caller's check has to
            // expect 1.
            setResult(1, intent);
        }
        // Runs on both paths, so the activity never stays on screen.
        finish();
    }
}
