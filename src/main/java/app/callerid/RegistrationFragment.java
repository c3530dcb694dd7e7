/*
 * Runs a sign-up screen. The user picks a provider from a server-supplied list in the main pane,
 * fills in account details in the detail pane, and the fragment sends a create-user request
 * through the app's user account handler. Broadcasts then report list-loading progress and the
 * registration outcome. The list click handler, applyProviderSelection and the register button
 * share the selection state (brand, product, wxxProduct, label); saveState writes it into the
 * arguments bundle and onCreate reads it back. onResume fills in defaults, the phone number and
 * the SIM country, and one ProgressDialog is reused for both the loading and the registration
 * messages.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.comms.AppUserControl;
import app.comms.ConfigStore;
import app.comms.PermissionKeys;
import app.comms.AppUserControlApi;

import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipBlast.R;

import app.providers.ProviderCatalog;
import app.providers.ProviderEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.DebugTrace;
import shared.MobileVoip.MobileApplication;

/**
 * Implements the token listener so that adding or removing a country chip in countryView updates
 * selectedCountry and the phone prefix field.
 */
public class RegistrationFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<ConfigStore.StoredEntry>
{

	/**
	 * Last provider list fetched from the user account handler. It stays null until a fetch
	 * returns a list, and onResume fetches only while it is null.
	 */
	private ArrayList<AppUserControlApi.ListEntry> providers = null;
	/**
	 * Set in onResume when no provider was chosen (wxxProduct still -1). It opens the form with a
	 * preset product and changes back navigation, the labels button's visibility and whether the
	 * loading dialog is shown.
	 */
	private boolean defaultWxxSet = false;
	/**
	 * Set when a list arrives while a preset product is in use; the provider hint is then shown
	 * later, when the user goes back to the list.
	 */
	private boolean displayProviderHint = false;
	/**
	 * True while a list fetch is reported as running. hideProgress clears it but dismissProgress
	 * does not, so the labels button can reopen the loading dialog after back navigation closed
	 * it.
	 */
	private boolean progressShown = false;
	private ConfigStore.StoredEntry selectedCountry = null;
	/**
	 * brand, product and wxxProduct hold a list entry's weight, order and rank, or a catalog
	 * entry's ranking, max rate and service id, and are passed to createMvUser; wxxProduct -1
	 * means nothing is chosen yet.
	 */
	private int brand = -1;
	private int product = -1;
	private int wxxProduct = -1;
	/**
	 * Display name of the chosen provider. It drives the header title and the terms, privacy and
	 * rates web addresses.
	 */
	private String label = null;
	/**
	 * userName and phoneNumber only carry restored text from the saved bundle into onResume, which
	 * writes them back into the edit fields.
	 */
	private String userName = null;
	private String phoneNumber = null;

	private ListView providerListView;
	private TextView headerTextView;
	private EditText userNameEdit;
	private EditText passwordEdit;
	private EditText repeatPasswordEdit;
	private EditText emailEdit;
	private CountryTextView countryView;
	private EditText phonePrefixEdit;
	private EditText phoneNumberEdit;
	private CheckBox termsCheckBox;
	private Button registerButton;
	private Button ratesButton;
	private Button labelsButton;
	private TextView termsTextView;
	private TextView policyTextView;
	private View mainPane;
	private View detailPane;

	private ProgressDialog progressDialog;
	private ProviderAdapter providerAdapter;
	/**
	 * Whether the portrait layout shows the form pane instead of the provider list; it is saved
	 * and restored across recreation.
	 */
	private Boolean detailVisible = false;

	public RegistrationFragment ()
	{
		super ();
		mTitle = "Registration";

		setArguments (new Bundle()); // set a non null bundle, so it's persisted on rotation
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing a single warning
	 * dialog for it; returns true only when every check passes. The username must be 4 to 39
	 * characters inclusive, e.g. "abc" fails while a 39-character name passes.
	 */
	private boolean validateInput ()
	{
		if (label == null || label.length() == 0)
		{
			getApp().userAccountHandler.showDialog (getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (userNameEdit.getText().toString().length()==0)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (userNameEdit.getText().toString().length()<4)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (userNameEdit.getText().toString().length()>39)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (passwordEdit.getText().toString().length()==0)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (passwordEdit.getText ().toString ().compareTo (repeatPasswordEdit.getText ().toString ()) != 0)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (emailEdit.getText ().toString ().length () == 0)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (!emailEdit.getText ().toString ().contains ("@") || !emailEdit.getText ().toString ().contains ("."))
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (selectedCountry == null || selectedCountry.key == null)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_SelectYourCountryToast),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
			return false;
		}
		else if (termsCheckBox != null && !termsCheckBox.isChecked ())
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning),
					getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAcceptTermsPolicy),
					new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

			return false;
		}

		return true;
	}

	/**
	 * Unlike dismissProgress, this also clears progressShown, which marks the list fetch as
	 * finished.
	 */
	private void hideProgress ()
	{
		dismissProgress ();
		progressShown = false;
	}

	/**
	 * Builds a new adapter for each list so that its index letters are recomputed for productId; a
	 * null list empties the view.
	 */
	private void showProviders (ArrayList<AppUserControlApi.ListEntry> entries, int productId)
	{
		if (entries != null)
		{
			providerAdapter = new ProviderAdapter(getApp(), R.layout.listview_row_provider_item, entries, productId);
			providerListView.setAdapter(providerAdapter);
			providerAdapter.notifyDataSetChanged();
		}
		else
		{
			providerListView.setAdapter(null);
		}
	}

	private String providerWebsite (String provider)
	{
		if (provider.compareToIgnoreCase("discountvoip uk") == 0)
		{
			return "https://www.brand-one.example/";
		}
		else if (provider.compareToIgnoreCase ("voipcheapcom") == 0)
		{
			return "https://www.brand-two.example/";
		}
		else if (provider.compareToIgnoreCase ("voipcheapuk") == 0)
		{
			return "https://www.brand-three.example/";
		}
		else if (provider.compareToIgnoreCase ("sparvoip") == 0)
		{
			return String.format (Locale.US, "https://www.%s.de/", provider.replace (" ", ""));
		}
		else if (provider.compareToIgnoreCase ("nonoh") == 0)
		{
			return String.format (Locale.US, "https://www.%s.net/", provider.replace (" ", ""));
		}
		else
		{
			return String.format (Locale.US, "https://www.%s.com/", provider.replace (" ", ""));
		}
	}

	/**
	 * Dismisses the dialog if it is showing and drops the reference, so the next show call builds
	 * a new one; progressShown is left unchanged.
	 */
	private void dismissProgress ()
	{
		if (progressDialog != null)
		{
			if (progressDialog.isShowing ())
			{
				progressDialog.dismiss ();
			}
			progressDialog = null;
		}
	}

	private void openWebsite (String providerName, boolean privacyUrl)
	{
		if (providerName == null || providerName.isEmpty())
		{
			providerName = "examplebrand";
		}

		Uri webSiteUri;

		if (privacyUrl)
		{
			webSiteUri = Uri.parse(providerWebsite (providerName) + "privacy");
			mTracker.sendEvent (getBaseActivity().getResources ().getString (R.string.AnalyticsCategories_Registration),
					getBaseActivity().getResources ().getString (R.string.AnalyticsEventAction_RegistrationPrivacyPolicy),
					providerName,1);
		}
		else
		{
			webSiteUri = Uri.parse(providerWebsite (providerName) + "terms_of_use");
			mTracker.sendEvent (getBaseActivity().getResources ().getString (R.string.AnalyticsCategories_Registration),
					getBaseActivity().getResources ().getString (R.string.AnalyticsEventAction_RegistrationTermOfUse),
					providerName,1);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, webSiteUri);

		// Search for an application able to treat that URI
		if (BaseActivity.isIntentSupported(getBaseActivity(),intent))
		{
			try
			{
				startActivity(intent);
			}
			catch(ActivityNotFoundException anfe)
			{
				Toast toast = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n" + "\n" + getString(R.string.AppUserControl_OpenWebsiteFailed),  Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n" + "\n" + getString(R.string.AppUserControl_OpenWebsiteFailed),  Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
			toast.show ();
		}
	}

	/**
	 * Reads the values written by saveState. Missing keys give false, 0 or null, except
	 * WxxProduct, which defaults to -1 so that onResume treats the selection as unset.
	 */
	private void restoreState (Bundle saveInstanceState)
	{
		if (saveInstanceState != null)
		{
			detailVisible = saveInstanceState.getBoolean("DetailVisible", false);
			brand = saveInstanceState.getInt("Brand");
			product = saveInstanceState.getInt("Product");
			wxxProduct = saveInstanceState.getInt("WxxProduct", -1);
			label = saveInstanceState.getString("Label");
			userName = saveInstanceState.getString("UserName");
			phoneNumber = saveInstanceState.getString("PhoneNumber");
			selectedCountry = (ConfigStore.StoredEntry) saveInstanceState.getSerializable("Country");
			defaultWxxSet = saveInstanceState.getBoolean("DefaultWxxSet");
			displayProviderHint = saveInstanceState.getBoolean("DisplayProviderHint");
		}
	}

	/**
	 * Writes state into the fragment's arguments bundle, which the constructor created, rather
	 * than into the system's outState. If any input has focus, detailVisible is forced to true so
	 * the user comes back to the form. The username and phone are read from the edit fields, not
	 * from the fields of the same name.
	 */
	private void saveState ()
	{
		Bundle outState = getArguments();
		if (outState != null)
		{
			if (userNameEdit.hasFocus() || passwordEdit.hasFocus() || repeatPasswordEdit.hasFocus() ||
					headerTextView.hasFocus() || phonePrefixEdit.hasFocus() || emailEdit.hasFocus() ||
					phoneNumberEdit.hasFocus() || countryView.hasFocus())
			{
				detailVisible = true;
			}
			outState.putBoolean("DetailVisible", detailVisible);
			outState.putInt("Brand", brand);
			outState.putInt("Product", product);
			outState.putInt("WxxProduct", wxxProduct);
			outState.putString("Label", label);
			outState.putString("UserName", userNameEdit.getText().toString());
			outState.putString("PhoneNumber", phoneNumberEdit.getText().toString());
			outState.putSerializable("Country", selectedCountry);
			outState.putBoolean("DefaultWxxSet", defaultWxxSet);
			outState.putBoolean("DisplayProviderHint", displayProviderHint);
		}
	}

	/**
	 * Resolves wxxProduct into brand, product and label. It searches the server list by rank first
	 * and, when nothing matches, the local ProviderCatalog by service id; the catalog loop does
	 * not break, so the last match wins. If neither source matches, the previous values stay, and
	 * the header changes only for a non-empty label.
	 */
	private void applyProviderSelection ()
	{
		boolean findProduct = true;
		if (providers != null)
		{
			for (AppUserControlApi.ListEntry entry : providers)
			{
				if (entry.rank == wxxProduct)
				{
					brand = entry.weight;
					product = entry.order;
					wxxProduct = entry.rank;
					label = entry.name;
					findProduct = false;
					break;
				}
			}
		}

		if (findProduct)
		{
			ProviderCatalog catalog = ProviderCatalog.getInstance ();
			for (ProviderEntry entry : catalog.getProviders ())
			{
				if (entry.getServiceId () == wxxProduct)
				{
					brand = entry.getRanking ();
					product = entry.getMaxRate ();
					wxxProduct = entry.getServiceId ();
					label = entry.getName ();
				}
			}
		}

		if (label != null && label.compareToIgnoreCase ("") != 0)
		{
			headerTextView.setText (String.format (Locale.US,
					getResources ().getString (R.string.RegistrationActivity_RegistrationTitle), label));
		}
	}

	/**
	 * Shows either the provider list or the form according to detailVisible, and returns early
	 * before the views exist. The labels button, which leads back to the list, is toggled only
	 * when a default product was preset.
	 */
	private void updatePanes ()
	{
		if (mainPane == null || detailPane == null)
		{
			return;
		}

		if (!detailVisible)
		{
			mainPane.setVisibility (View.VISIBLE);
			detailPane.setVisibility (View.GONE);
			if (defaultWxxSet && labelsButton != null)
			{
				labelsButton.setVisibility (View.GONE);
			}
		}
		else
		{
			mainPane.setVisibility (View.GONE);
			detailPane.setVisibility (View.VISIBLE);
			if (defaultWxxSet && labelsButton != null)
			{
				labelsButton.setVisibility (View.VISIBLE);
			}
		}
	}

	/**
	 * With true, it only records that a list fetch is running and shows the loading dialog unless
	 * a default product was preset. With false, it shows the registration wait dialog, reusing any
	 * dialog left by showLoadingProgress and replacing its message, so only one dialog is ever
	 * open.
	 */
	private void showRegistrationProgress (boolean showProviderSelection)
	{
		if (showProviderSelection)
		{
			progressShown = true;
			if (!defaultWxxSet)
			{
				showLoadingProgress ();
			}
		}
		else
		{
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
				progressDialog.setTitle(getBaseResources().getString(R.string.hello));
				progressDialog.setMessage(getBaseResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}

			if (!progressDialog.isShowing())
			{
				progressDialog.show();
			}

			progressDialog.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
		}
	}

	/**
	 * Handles the dialog as the registration branch above does but with the loading message: it
	 * reuses any existing dialog and shows it again if hidden.
	 */
	private void showLoadingProgress ()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
			progressDialog.setTitle(getBaseResources().getString(R.string.hello));
			progressDialog.setMessage(getBaseResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}

		progressDialog.setMessage(getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
	}

	/**
	 * The hint text embeds the app name, and the dialog has only an OK button, passed in the
	 * second button slot.
	 */
	private void showProviderHelp ()
	{
		String title = getResources ().getString (R.string.RegistrationActivity_Hint);
		String message = String.format (getResources ().getString (R.string.RegistrationActivity_ProviderHelp), getApp ().getAppName ());
		String okText = getResources ().getString (R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);

		getApp().userAccountHandler.showDialog (title, message,
				null,
				new AppUserControlApi.DialogRequest.DialogButton(okText, null));
	}

	/**
	 * Handles the REGISTRATION broadcast. Analytics use the current activity, falling back to the
	 * top one; if both are null, analytics are skipped but the dialogs still show through the
	 * account handler.
	 */
	void onRegistrationResult (boolean success, int errorCode, String errorString, String errorHeader)
	{
		hideProgress();
		BaseActivity baseActivity = BaseActivity.currentActivity;

		if (baseActivity == null)
		{
			baseActivity = BaseActivity.topActivity;
		}

		// On success, the caller id warning flag is reset, a success dialog names the username and
		// the provider, and the fragment pops the back stack to its own tag.
		if (success)
		{
			getActivity();
			getActivity().setResult (BaseActivity.RESULT_OK);
			getApp().callEvents.setCallerIdWarned(false);

			final AppUserControl accountHandler = getApp().userAccountHandler;
			final BaseActivity dialogActivity = baseActivity;

			if (baseActivity != null)
			{
				mTracker.sendEvent (baseActivity.getResources().getString(R.string.AnalyticsCategories_NewUser),
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk),
						baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
				mTracker.sendFirebaseEvent (baseActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration),
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk));
			}

			// When buy_credit is enabled, the first button records the event and logs out under
			// the CLock lock, but only if the account is logged on; the second button just closes
			// the dialog.
			if (getApp().permissionChecker.isEnabled (PermissionKeys.Permission.buy_credit))
			{
				getApp().userAccountHandler.showDialog (getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle),
						String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage),
								userNameEdit.getText(), label),
						new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick (DialogInterface dialog, int which)
									{
										if (accountHandler.getUserState () == IUserAccount.UserState.LoggedOn)
										{
											if (dialogActivity != null)
											{
												mTracker.sendEvent (dialogActivity.getResources ().getString (R.string.AnalyticsCategories_Registration),
														dialogActivity.getResources ().getString (R.string.AnalyticsEventAction_BuyCredit),
														dialogActivity.getResources ().getString (R.string.AnalyticsEventLabel_TotalClicks),
														1);
											}

											CLock.getInstance ().myLock ();
											accountHandler.logOut ();
											CLock.getInstance ().myUnlock ();
										}
									}
								}),
						new AppUserControlApi.DialogRequest.DialogButton(getResources ().getString (R.string.close), null));
			}
			else
			{
				getApp().userAccountHandler.showDialog (getResources().getString (R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle),
						String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage),
								userNameEdit.getText(), label),
						new AppUserControlApi.DialogRequest.DialogButton("Ok", null),
						null);
			}

			getBaseActivity().popBackStackToAny(getFragmentTag());
		}
		else
		{
			// On failure, the error text and code are logged, and the server-supplied header and
			// message are shown unchanged.
			DebugTrace.instance.addEvent(DebugTrace.LogCategory.Creation, String.format(Locale.US, "Create result: %s (%d)", errorString, errorCode));

			if (baseActivity != null)
			{
				mTracker.sendEvent (baseActivity.getResources().getString(R.string.AnalyticsCategories_NewUser),
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk),
						baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
				mTracker.sendFirebaseEvent (baseActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration),
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk));
			}

			getApp().userAccountHandler.showDialog(errorHeader, errorString,
					new AppUserControlApi.DialogRequest.DialogButton(getResources ().getString (R.string.Global_ButtonTextOk),null),null);
		}
	}

	/**
	 * A country without a value counts as no selection. Otherwise the prefix becomes "+" plus the
	 * value, e.g. the value "44" gives "+44".
	 */
	@Override
	public void onTokenAdded (ConfigStore.StoredEntry token)
	{
		selectedCountry = token;

		if (selectedCountry.value != null)
		{
			phonePrefixEdit.setText("+" + selectedCountry.value);
		}
		else
		{
			selectedCountry = null;
		}
	}

	/**
	 * Clearing the country also clears the prefix, so the register handler then prepends nothing
	 * to the number.
	 */
	@Override
	public void onTokenRemoved (ConfigStore.StoredEntry token)
	{
		selectedCountry = null;
		phonePrefixEdit.setText("");
	}

	/**
	 * Runs under the CLock lock. Idle hides the dialog and Receiving shows the loading one.
	 * Received loads the list, shows it, and then either shows the provider hint or, with a preset
	 * product, marks the hint for later and resolves the preset against the new list.
	 */
	public void onProviderListState (Intent aIntent)
	{
		CLock.getInstance().myLock();

		AppUserControlApi.ReceiveState listState = AppUserControlApi.ReceiveState.fromCode (aIntent.getIntExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", -1));
		switch (listState)
		{
			case Idle:
				hideProgress ();
				break;

			case Receiving:
				showRegistrationProgress(true);
				break;

			case Received:
				hideProgress ();
				providers = getApp().userAccountHandler.getProviderList(false);
				if (providers != null)
				{
					showProviders(providers, getApp().userAccountHandler.checkApplicationName());

					if (!defaultWxxSet)
					{
						showProviderHelp();
					}
					else
					{
						displayProviderHint = true;
						applyProviderSelection();
					}
				}
				break;
		}

		CLock.getInstance().myUnlock();
	}

	/**
	 * Handles back navigation between the panes in portrait only, returning true when it consumed
	 * the event; false lets the caller handle it. With a preset product, back from the list opens
	 * the form and closes any loading dialog without clearing progressShown; without one, back
	 * from the form returns to the list.
	 */
	@Override
	public boolean onBackPressed ()
	{
		Boolean result = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (defaultWxxSet)
			{
				if (!detailVisible)
				{
					if (progressShown)
					{
						dismissProgress ();
					}
					mainPane.setVisibility (View.GONE);
					detailPane.setVisibility (View.VISIBLE);
					detailVisible = true;
					result = true;
				}
			}
			else
			{
				if (detailVisible)
				{
					mainPane.setVisibility (View.VISIBLE);
					detailPane.setVisibility (View.GONE);
					detailVisible = false;

					if (displayProviderHint)
					{
						showProviderHelp();
					}

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * When restoring, the system bundle is replaced by the arguments bundle, which is where
	 * saveState writes; on a fresh start nothing is restored.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (savedInstanceState != null)
		{
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null)
		{
			restoreState (savedInstanceState);
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState)
	{
		TraceGuard.logFormatted (this, "onCreateView - Start");
		mTitle = getResources().getString(R.string.register_fragment_title);

		View rootContainer = inflater.inflate(getLayoutIds(), container, false);

		// An empty listener makes the root clickable, so taps on blank areas are consumed there
		// and do not reach views underneath.
		rootContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
			}
		});

		providerListView = (ListView) rootContainer.findViewById(R.id.ListViewSelectLabel);
		mainPane = rootContainer.findViewById(R.id.main_pane);
		detailPane = rootContainer.findViewById(R.id.detail_pane);

		// Copies the tapped entry into the selection fields and records it; in portrait the form
		// pane is then shown.
		providerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppUserControlApi.ListEntry entry = providerAdapter.getItem(position);
				brand = entry.weight;
				product = entry.order;
				wxxProduct = entry.rank;
				label = entry.name;
				if (label != null && label.compareToIgnoreCase ("") != 0)
				{
					headerTextView.setText(String.format (Locale.US,
							getResources ().getString (R.string.RegistrationActivity_RegistrationTitle), label));

					mTracker.sendEvent (getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationLabelSelected),
							label, 1);
				}

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					mainPane.setVisibility (View.GONE);
					detailPane.setVisibility (View.VISIBLE);
					detailVisible = true;
				}
			}
		});

		headerTextView = (TextView) rootContainer.findViewById(R.id.RegistrationTextViewHeader);
		userNameEdit = (EditText) rootContainer.findViewById(R.id.RegistrationEditTextUserName);
		passwordEdit = (EditText) rootContainer.findViewById(R.id.RegistrationEditTextPassword);
		repeatPasswordEdit = (EditText) rootContainer.findViewById(R.id.RegistrationEditTextRepeatPassword);
		// One watcher on both password fields recolours the repeat field whenever either of them
		// changes.
		passwordEdit.addTextChangedListener (passwordWatcher);
		repeatPasswordEdit.addTextChangedListener (passwordWatcher);
		emailEdit = (EditText) rootContainer.findViewById(R.id.RegistrationEditTextEmail);
		countryView = (CountryTextView) rootContainer.findViewById(R.id.textview_registration_country);

		AccountManager manager = AccountManager.get (getApp ());
		final Pattern EMAIL_ADDRESS
				= Pattern.compile(
				"^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

		Account[] accounts = manager.getAccountsByType ("com.google");
		for (Account account : accounts)
		{
			if (EMAIL_ADDRESS.matcher (account.name).matches())
			{
				emailEdit.setText (account.name, TextView.BufferType.EDITABLE);
				break;
			}
		}

		// Limits the country field to a single, non-duplicate token, with suggestions after one
		// typed character.
		countryView.allowCollapse (true);
		countryView.allowDuplicates (false);
		countryView.setImeOptions (EditorInfo.IME_ACTION_NEXT);
		countryView.setTokenLimit (1);
		countryView.setTokenListener (this);
		countryView.setThreshold (1);
		// Each text change broadcasts COUNTRY_CHANGED, which the receiver registered in
		// registerBroadcastReceivers answers by refreshing the country list.
		countryView.addTextChangedListener (new TextWatcher ()
		{
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count)
			{
				Intent intent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
				getBaseActivity().sendBroadcast(intent);
			}

			@Override
			public void afterTextChanged (Editable s)
			{

			}
		});
		phonePrefixEdit = (EditText) rootContainer.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);
		phoneNumberEdit = (EditText) rootContainer.findViewById(R.id.RegistrationEditTextPhoneNumber);
		termsCheckBox = (CheckBox) rootContainer.findViewById(R.id.checkBoxTermsPolicy);
		// registerButton is assigned further down in this method; this listener reads it only on a
		// click, after onCreateView has returned. Any exception while hiding the keyboard is
		// swallowed, so the button state still follows the checkbox.
		termsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Hide the keyboard; pending autofill is committed or cancelled with the checkbox state.
				android.view.autofill.AutofillManager afm = null;
				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						afm = requireContext ().getSystemService(AutofillManager.class);
					}

					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
				catch (Exception e)
				{}
				// The register button is enabled only while the terms checkbox is checked.
				if (termsCheckBox.isChecked())
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && afm != null)
					{
						afm.commit();
					}
					registerButton.setEnabled(true);
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && afm != null)
					{
						afm.cancel();
					}
					registerButton.setEnabled(false);
				}
			}
		});


		// Both links open pages for the current label, or for the default name when no label is
		// chosen.
		termsTextView = (TextView) rootContainer.findViewById(R.id.textViewTerms);
		termsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				openWebsite(label, false);
			}
		});
		policyTextView = (TextView) rootContainer.findViewById(R.id.textViewPolicy);
		policyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				openWebsite(label, true);
			}
		});
		registerButton = (Button) rootContainer.findViewById(R.id.RegistrationButtonRegister);
		// After validation, builds the phone number from the prefix and the number. An empty
		// number stays empty, a number already starting with the prefix is kept as it is, and
		// otherwise the prefix is prepended, e.g. "+44" and "7700" give "+447700". The result
		// arrives later through the REGISTRATION broadcast.
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				if (validateInput())
				{
					String phoneNumber = "";
					if (!phoneNumberEdit.getText().toString().contentEquals(""))
					{
						if (phoneNumberEdit.getText().toString().startsWith(phonePrefixEdit.getText().toString()))
						{
							phoneNumber = phoneNumberEdit.getText().toString();
						}
						else
						{
							phoneNumber = phonePrefixEdit.getText().toString() + phoneNumberEdit.getText().toString();
						}
					}

					getApp().userAccountHandler.createMvUser(wxxProduct, product, brand,
															 userNameEdit.getText().toString(),
															 passwordEdit.getText().toString(),
															 selectedCountry.order,
															 emailEdit.getText().toString(),
															 phoneNumber);
					// The wait dialog opens after the request is sent, and onRegistrationResult
					// closes it.
					showRegistrationProgress(false);
				}
			}
		});

		ratesButton = (Button) rootContainer.findViewById(R.id.RegistrationButtonRates);
		// Opens the provider's rates page using the same name mapping as providerWebsite, but over
		// http with a mobile_info path. With no label chosen, it asks the user to pick a provider
		// first.
		ratesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				if (label != null)
				{
					Uri webSiteUri;
					if (label.compareToIgnoreCase ("discountvoip uk") == 0)
					{
						webSiteUri = Uri.parse("https://www.brand-one.example/rates");
					}
					else if (label.compareToIgnoreCase ("voipcheapcom") == 0)
					{
						webSiteUri = Uri.parse("http://www.brand-two.example/mobile_info/");
					}
					else if (label.compareToIgnoreCase ("voipcheapuk") == 0)
					{
						webSiteUri = Uri.parse("http://www.brand-three.example/mobile_info/");
					}
					else if (label.compareToIgnoreCase ("sparvoip") == 0)
					{
						webSiteUri = Uri.parse(String.format (Locale.US, "http://www.%s.de/mobile_info/", label.replace (" ", "")));
					}
					else if (label.compareToIgnoreCase ("nonoh") == 0)
					{
						webSiteUri = Uri.parse(String.format (Locale.US, "http://www.%s.net/mobile_info/", label.replace (" ", "")));
					}
					else
					{
						webSiteUri = Uri.parse(String.format (Locale.US, "http://www.%s.com/mobile_info/", label.replace (" ", "")));
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, webSiteUri);

					// Search for an application able to treat that URI
					if (BaseActivity.isIntentSupported(getBaseActivity(),intent))
					{
						try
						{
							// The event is sent only when some app can take the intent.
							mTracker.sendEvent (getBaseActivity().getResources ().getString (R.string.AnalyticsCategories_Registration),
									getBaseActivity().getResources ().getString (R.string.AnalyticsEventAction_RegistrationRates),
									label, 1);
							getBaseActivity().startActivity(intent);
						}
						catch(ActivityNotFoundException anfe)
						{
							getApp().userAccountHandler.showDialog (getBaseResources().getString(R.string.Global_DialogTitleWarning),
									getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
									new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
						}
					}
					else
					{
						getApp().userAccountHandler.showDialog (getBaseResources().getString(R.string.Global_DialogTitleWarning),
								getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
								new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
					}
				}
				else
				{
					getApp().userAccountHandler.showDialog (getBaseResources().getString(R.string.Global_DialogTitleWarning),
							getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider),
							new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),null),null);
				}
			}
		});

		labelsButton = (Button) rootContainer.findViewById(R.id.RegistrationButtonLabels);
		if (labelsButton != null)
		{
			// Returns to the list. It reopens the loading dialog if a fetch is still marked as
			// running, and otherwise shows the hint when one is pending.
			labelsButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick (View view)
				{
					mainPane.setVisibility (View.VISIBLE);
					detailPane.setVisibility (View.GONE);
					detailVisible = false;

					if (progressShown)
					{
						showLoadingProgress();
					}
					else if (displayProviderHint)
					{
						showProviderHelp();
					}
				}
			});
		}

		TraceGuard.logFormatted (this, "onCreateView - End");
		return rootContainer;
	}

	/**
	 * Cancels any pending list request, then persists state into the arguments bundle.
	 */
	@Override
	public void onPause ()
	{
		super.onPause ();
		getApp().userAccountHandler.cancelProviderListRequest();
		saveState ();
	}

	/**
	 * Under the CLock lock, an unset product (-1) is replaced by a fixed default product id, which
	 * also sets defaultWxxSet and opens the form. The list is fetched only when none is held; if
	 * none comes back and the list pane is visible, a loading dialog is shown. A registration
	 * still in progress reopens the wait dialog.
	 */
	@Override
	public void onResume ()
	{
		super.onResume();

		CLock.getInstance().myLock();
		if (wxxProduct == -1)
		{
			defaultWxxSet = true;
			wxxProduct = 204;
			detailVisible = true;
		}
		if (providers == null)
		{
			providers = getApp().userAccountHandler.getProviderList(true);
		}
		if (providers != null)
		{
			showProviders(providers, getApp().userAccountHandler.checkApplicationName());
		}
		else if (!detailVisible)
		{
			showRegistrationProgress(true);
		}

		applyProviderSelection();

		if (getApp().userAccountHandler.getRegistrationResult().mCreating)
		{
			showRegistrationProgress(false);
		}
		CLock.getInstance().myUnlock();

		// Get the phone number from the SIM card
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)MobileApplication.instance.getApplicationContext().getSystemService (Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				boolean action = true;

				// A restored number takes priority. Otherwise the SIM line number is read when
				// READ_PHONE_STATE is granted; below API 23 no runtime check is made, since
				// permissions are granted at install.
				if (phoneNumber == null || phoneNumber.isEmpty())
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null)
					{
						if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
						{
							// Permission not granted
							action = false;
							TraceLog.debug ("PERMISSION", "[" + this.getClass().getName() + "] Start() -> We've not been granted the READ_PHONE_STATE");
						}
					}

					if (action)
					{
						String phoneNumberString = null;
						try
						{
							// getLine1Number can still throw SecurityException, in which case the
							// number field is left as it is.
							phoneNumberString = telephonyManager.getLine1Number();
						}
						catch (SecurityException e)
						{
							TraceLog.debug ("PERMISSION", "[" + this.getClass().getName() + "] Start() -> Line number not readable");
						}
						if (phoneNumberString != null && !phoneNumberString.isEmpty())
						{
							phoneNumberEdit.setText(phoneNumberString);
						}
					}
				}
				else
				{
					phoneNumberEdit.setText (phoneNumber);
				}

				// Remove the prefix already on the TextEdit
				if (phoneNumberEdit.getText().toString().startsWith(phonePrefixEdit.getText().toString()))
				{
					// For example, the prefix "+44" and the number "+447700" leave "7700". An
					// empty prefix matches any text and leaves it unchanged.
					phoneNumberEdit.setText(phoneNumberEdit.getText().toString().substring(phonePrefixEdit.getText().toString().length()));
				}

				// Get the country from the SIM card
				if (selectedCountry == null)
				{
					// Looks up the SIM's ISO code in the config storage. A match is added as the
					// country token, and onTokenAdded is called directly to set the prefix.
					String countryISO = telephonyManager.getSimCountryIso();
					if (countryISO != null && !countryISO.contentEquals(""))
					{
						selectedCountry = getApp().configStorage.findEntry(countryISO);
						if (selectedCountry != null)
						{
							countryView.addObject(selectedCountry);
							onTokenAdded(selectedCountry);
						}
					}
				}
			}

			if (userName != null && !userName.isEmpty())
			{
				userNameEdit.setText (userName);
			}

			if (label != null && !label.isEmpty ())
			{
				headerTextView.setText (String.format (Locale.US,
						getResources ().getString (R.string.RegistrationActivity_RegistrationTitle), label));
			}

			// Pane visibility is applied only in portrait; in other orientations the layout's own
			// visibility stays.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				updatePanes ();
			}
		}
		catch (Throwable ex)
		{
			// Any exception during prefilling is logged and otherwise ignored, so the screen still
			// shows.
			TraceLog.debugWithCause ("mobilevoip", "onCreate - Exception caught", ex);
		}
	}

	/**
	 * The system bundle gets nothing from this fragment; its state goes to the arguments bundle,
	 * as in onPause.
	 */
	@Override
	public void onSaveInstanceState (Bundle aOutstate)
	{
		super.onSaveInstanceState(aOutstate);
		saveState ();
	}

	/**
	 * Registers three receivers. The list state goes to onProviderListState, the registration
	 * result extras (defaulting to false, 0 and null) go to onRegistrationResult, and country
	 * changes refresh countryView.
	 */
	@Override
	protected void registerBroadcastReceivers (BroadcastSubscription subscription)
	{
		subscription.register ("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE", new BroadcastEvents.IntentReceiver()
		{
			@Override
			public void receive (final Intent aIntent)
			{
				onProviderListState(aIntent);
			}
		});
		subscription.register ("solredor.Scydo.BroadCastId.REGISTRATION", new BroadcastEvents.IntentReceiver()
		{
			@Override
			public void receive (final Intent aIntent)
			{
				boolean result = aIntent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
				int errorCode = aIntent.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
				String errorString = aIntent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
				String errorHeader = aIntent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
				onRegistrationResult(result, errorCode, errorString, errorHeader);
			}
		});
		subscription.register ("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new BroadcastEvents.IntentReceiver()
		{
			@Override
			public void receive (final Intent aIntent)
			{
				countryView.refreshCountries();
			}
		});
	}

	/**
	 * Shows the repeat field in the incorrect colour whenever it differs from the password, case
	 * included, e.g. "abc" against "abC".
	 */
	private TextWatcher passwordWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void afterTextChanged (Editable s)
		{
			if (passwordEdit.getText().toString().compareTo (repeatPasswordEdit.getText().toString ()) != 0)
			{
				repeatPasswordEdit.setTextColor(ContextCompat.getColor(getBaseActivity(),R.color.ContentTextIncorrect));
			}
			else
			{
				repeatPasswordEdit.setTextColor(ContextCompat.getColor(getBaseActivity(),R.color.ContentText));
			}
		}
	};

	public static int getLayoutIds ()
	{
		return R.layout.fragment_register_label;
	}

	/**
	 * Lists providers with an index letter above the first row of each group. The constructor
	 * walks the entries once: the entry whose rank equals currentProduct gets "*" and the others
	 * their first character, and a letter is stored at a position only when it differs, ignoring
	 * case, from the previous one. For "Alpha", "Apex" and "Beta" with Apex current, positions 0,
	 * 1 and 2 get "A", "*" and "B".
	 */
	public class ProviderAdapter extends ArrayAdapter<AppUserControlApi.ListEntry>
	{
		private int layoutResId;
		private List<AppUserControlApi.ListEntry> items;
		private String lastIndexLetter = null;
		private String currentIndexLetter = null;
		/**
		 * Counter used only while building letterIndexes in the constructor.
		 */
		int position = 0;

		HashMap<Integer, String> letterIndexes = new HashMap<Integer, String>();

		public ProviderAdapter (Context context, int resource, List<AppUserControlApi.ListEntry> objects, int currentProduct)
		{
			super (context, resource, objects);

			layoutResId = resource;
			items = objects;

			for (AppUserControlApi.ListEntry entry : items)
			{
				if (entry != null && entry.toString() != null)
				{
					if (entry.rank == currentProduct)
					{
						currentIndexLetter = "*";
					}
					else
					{
						currentIndexLetter = entry.toString ().substring (0, 1);
					}
					if (lastIndexLetter == null || lastIndexLetter.compareToIgnoreCase (currentIndexLetter) != 0)
					{
						letterIndexes.put (position, currentIndexLetter);
						lastIndexLetter = currentIndexLetter;
					}
					position++;
				}
			}
		}

		@Override
		public AppUserControlApi.ListEntry getItem (int pos)
		{
			return items.get (pos);
		}

		@Override
		public long getItemId (int position)
		{
			return position;
		}

		/**
		 * Reuses convertView when one is given. Rows with no stored letter hide both the letter
		 * and its separator line, and stored letters are shown in upper case.
		 */
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			if (row == null)
			{
				LayoutInflater inflater = getLayoutInflater (null);
				row = inflater.inflate (layoutResId, null);
			}

			View indexSeparator = row.findViewById (R.id.ProviderLine);
			TextView labelTextView = (TextView) row.findViewById (R.id.TextViewProviderName);
			TextView indexTextView = (TextView) row.findViewById (R.id.TextViewIndexLetter);

			AppUserControlApi.ListEntry entry = getItem(position);
			if (entry != null)
			{
				labelTextView.setText(entry.name);
				if (letterIndexes.containsKey (position) && letterIndexes.get (position) != null)
				{
					indexTextView.setVisibility(View.VISIBLE);
					indexSeparator.setVisibility (View.VISIBLE);
					indexTextView.setText (letterIndexes.get (position).toUpperCase ());
				}
				else
				{
					indexTextView.setVisibility(View.GONE);
					indexSeparator.setVisibility (View.GONE);
				}
			}

			return row;
		}
	}
}
