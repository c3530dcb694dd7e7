/*
 * Asks for the phone, call-log, contacts and audio permissions the VoIP app needs, then continues
 * to the main screen. onCreate builds the list of permissions that are currently denied. The
 * button marks this screen as seen in startup_prefs, then either shows the system prompt for that
 * list or, when the list is empty, goes straight on. The prompt's answers are reported to
 * analytics one permission at a time before the main screen opens, whatever the user chose.
 */
package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.TraceLog;

import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class PermissionsActivity extends BaseActivity {

    private Button permissionButton;
    /**
     * Holds only the permissions that were denied when collectRequiredPermissions last ran.
     */
    private List<String> missingPermissions;

    public static PermissionsActivity current = null;

    /**
     * Appends the permission when it is currently denied and returns whether it did; the caller
     * ignores the return value.
     */
    private boolean addIfMissing(String permission) {
        boolean missing = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED;

        if (missing) {
            missingPermissions.add(permission);
        }

        return missing;
    }

    /**
     * Request code 1 is passed to the system and comes back in onRequestPermissionsResult, which
     * does not check it. When nothing is missing, e.g. all six are already granted, no prompt
     * appears and the main screen opens at once.
     */
    private void requestMissingPermissions() {
        if (missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
        }
        else {
            openMainActivity();
        }
    }

    /**
     * Clearing first stops repeated runs from stacking duplicates. The list is built once, in
     * onCreate, so it reflects the state at creation rather than at the button press.
     */
    private void collectRequiredPermissions() {
        missingPermissions.clear();

        addIfMissing(Manifest.permission.CALL_PHONE);
        addIfMissing(Manifest.permission.READ_PHONE_STATE);
        addIfMissing(Manifest.permission.READ_CALL_LOG);
        addIfMissing(Manifest.permission.WRITE_CALL_LOG);
        addIfMissing(Manifest.permission.READ_CONTACTS);
        addIfMissing(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * finish() here also clears current through the override below.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);

        finish();
    }

    /**
     * Written with commit() before the prompt opens, so the flag is saved even if the user leaves
     * during the prompt.
     */
    private void markPermissionsShown() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("FirstTimePermission", false);
        editor.commit();
    }


    @Override
    public void finish() {
        PermissionsActivity.current = null;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        PermissionsActivity.current = this;

        MobileApplication app = MobileApplication.instance;
        if (app != null) {
            app.getStatsTracker().trackScreenView("Permissions");
        }

        missingPermissions = new ArrayList<String>();

        permissionButton = (Button)findViewById(R.id.permission_button);

        collectRequiredPermissions();

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markPermissionsShown();

                requestMissingPermissions();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // permissions and grantResults are parallel arrays from the system. When both are empty,
        // as after a cancelled request, nothing is logged and the main screen still opens.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            TraceLog.verbose("PERMISSIONS", "Permission: " + permission + ", grantResults: " + grantResult);

            // Stays empty for READ_PHONE_STATE, WRITE_CALL_LOG and any other permission not
            // matched below, so those send no analytics event.
            String action = "";

            // Each of the four matched permissions gets its own Accepted or Denied action,
            // depending on whether the result equals PERMISSION_GRANTED.
            if (permission.contentEquals(Manifest.permission.CALL_PHONE)) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsAccepted);
                }
                else {
                    action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsDenied);
                }
            }
            else if (permission.contentEquals(Manifest.permission.READ_CALL_LOG)) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogAccepted);
                }
                else {
                    action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogDenied);
                }
            }
            else if (permission.contentEquals(Manifest.permission.READ_CONTACTS)) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsAccepted);
                }
                else {
                    action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsDenied);
                }
            }
            else if (permission.contentEquals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecordAudioAccepted);
                }
                else {
                    action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecoorAudioDenied);
                }
            }

            if (!action.isEmpty()) {
                MobileApplication app = MobileApplication.instance;

                if (app != null) {
                    app.getStatsTracker().trackEvent(getBaseContext().getResources().getString(R.string.AnalyticsCategories_Permissions), action, getBaseContext().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }
            }
        }

        // Continue to the main screen whatever was granted
        openMainActivity();
    }
}
