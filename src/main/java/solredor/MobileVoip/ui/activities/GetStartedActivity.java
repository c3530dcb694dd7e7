/*
 * Shows the first-run privacy-policy screen, where the user must tick the policy checkbox before
 * the main button does anything. Pressing the button with the box ticked logs an analytics event
 * and writes FirstTimePolicy=false to the startup_prefs preferences. It then moves on to the
 * permissions screen on Android 6.0 (API 23) and later, or straight to the main screen on older
 * versions, and closes this screen. A separate text link opens a privacy-policy web page chosen by
 * the app name, and shows a warning toast when nothing can open it.
 */
package solredor.MobileVoip.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.VoipBlast.R;

import shared.MobileVoip.MobileApplication;

public class GetStartedActivity extends BaseActivity {

    /**
     * Views looked up in onCreate; they stay null until setContentView and findViewById have run
     * there.
     */
    Button permissionButton;
    CheckBox policyCheckBox;
    TextView privacyPolicyView;

    /**
     * Static handle to the live screen, assigned in onCreate.
     */
    public static GetStartedActivity current = null;

    /**
     * Opens the chosen policy link in whatever app handles ACTION_VIEW. A null name, an intent
     * with no handler, or a handler that disappears before startActivity all end in the same
     * warning toast, centred horizontally 100 px below the top.
     */
    private void openPrivacyPolicy(String text) {
        if (text != null) {
            Uri uripolicy = null;

            // The app name picks which policy link opens: four names, matched ignoring case, get
            // the PolicyLink_Dellmont string, every other name gets PolicyLink_Solredor.
            if (text.compareToIgnoreCase("sipgo") == 0 || text.compareToIgnoreCase("softdialer") == 0 || text.compareToIgnoreCase("yourdialer") == 0 || text.compareToIgnoreCase("mobicalls") == 0) {
                uripolicy = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
            } else {
                uripolicy = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uripolicy);

            // Verify that the intent will resolve to an activity
            if (BaseActivity.isIntentSupported(this, intent)) {
                // The analytics event is logged before launching, so it is recorded even when
                // startActivity then throws.
                try {

                    // Tracking is skipped when the application singleton is not set.
                    MobileApplication app = MobileApplication.instance;

                    if (app != null) {
                        app.getStatsTracker().trackEvent(getResources().getString(R.string.AnalyticsCategories_Permissions), getResources().getString(R.string.AnalyticsEventAction_PermissionsViewPrivacy), text, 1L);
                    }

                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }
    }

    /**
     * Android 6.0 (API 23, M) introduced run-time permission prompts, so only those versions get
     * the extra permissions screen. finish() drops this screen from the back stack, so Back does
     * not return to the policy.
     */
    private void proceedToNextScreen() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivity(new Intent(this, PermissionsActivity.class));
        }
        else {
            startActivity(new Intent(this, MainActivity.class));
        }

        finish();
    }

    /**
     * commit() writes synchronously, so the flag is stored before the next screen starts. The
     * startup_prefs file is the same one PermissionsActivity writes its FirstTimePermission flag
     * to.
     */
    private void markPolicyAccepted() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("FirstTimePolicy", false);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        GetStartedActivity.current = this;

        // Screen-view analytics are sent only when the application singleton exists.
        MobileApplication app = MobileApplication.instance;
        if (app != null) {
            app.getStatsTracker().trackScreenView("Get Started");
        }

        policyCheckBox = (CheckBox)findViewById(R.id.policy_checkbox);
        permissionButton = (Button)findViewById(R.id.permission_button);
        privacyPolicyView = (TextView)findViewById(R.id.view_privacy_policy);

        // The checkbox only changes the button colour. The real gate is the isChecked test in the
        // button listener, so with the box unticked the button stays clickable but does nothing.
        policyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlight the button only while the policy is accepted
                if (((CheckBox) v).isChecked()) {
                    permissionButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Button));
                } else {
                    permissionButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ButtonTransparentPressed));
                }
            }
        });

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks with the box unticked are ignored without any feedback.
                if (policyCheckBox.isChecked()) {
                    MobileApplication app = MobileApplication.instance;
                    if (app != null) {
                        app.getStatsTracker().trackEvent(getResources().getString(R.string.AnalyticsCategories_Permissions), getResources().getString(R.string.AnalyticsEventAction_PermissionsAcceptPrivacy), getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }

                    // The flag is saved before leaving, so the policy counts as accepted even if
                    // the process dies during the transition.
                    markPolicyAccepted();
                    proceedToNextScreen();
                }
            }
        });

        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app_name string is what openPrivacyPolicy matches to pick the Dellmont or
                // Solredor link.
                openPrivacyPolicy(getString(R.string.app_name));
            }
        });
    }
}
