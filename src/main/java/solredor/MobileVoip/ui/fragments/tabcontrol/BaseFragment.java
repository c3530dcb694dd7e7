/*
 * Provides the shared base for the app's fragment screens. A factory maps layout resource ids to
 * new fragment instances, and the lifecycle overrides log each transition. On resume the fragment
 * reports itself to the analytics tracker fetched in onCreate, sets the action bar title and
 * builds a BroadcastEvents object that subclasses fill through registerBroadcastReceivers before
 * it is registered; onPause unregisters it. A fragment flagged by remove() pops the activity back
 * stack on its next resume instead. Helpers find the hosting BaseActivity through nested parents,
 * read and write clipboard text, measure system bars, swap the main pane and show a login prompt.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AnalyticsTracker;
import app.log.TraceLog;
import app.callerid.SettingsFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.CallerIdFragment;
import app.callerid.NotiboxFragment;
import app.callerid.verification.AddCallerIdFragment;
import app.callerid.verification.AutoVerifyCallerIdFragment;
import app.callerid.verification.VerificationCodeFragment;
import app.callerid.verification.VerificationSelectMethodFragment;
import app.contacts.CallHistoryFragment;
import app.contacts.ContactsFragment;
import app.contacts.ContainerFragment;
import app.contacts.DialerFragment;
import app.contacts.MessagesFragment;
import app.contacts.MobileTopUpFragment;
import app.contactdetails.CallbackDetailFragment;
import app.contactdetails.ComposeMessageFragment;
import app.contactdetails.ContactDetailsFragment;
import app.contactdetails.DebugSettingsFragment;
import app.contactdetails.EventListFragment;
import app.contactdetails.LoginFragment;
import app.contactdetails.OverviewFragment;
import app.contactdetails.VolumeControlFragment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.VoipBlast.R;

import java.util.List;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public abstract class BaseFragment extends Fragment {
	/**
	 * Public broadcast action name; nothing in this class sends or receives it.
	 */
	public final static String BROADCASTID_SWITCH_DETAILS_VIEW = "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";
	/**
	 * Created lazily on the first resume that is not flagged as removed, then reused and
	 * re-registered on every later resume.
	 */
	private BroadcastEvents mBroadcastReceiver = null;
	/**
	 * Set only by remove(); once true, every later onResume pops the back stack instead of
	 * registering receivers or setting the title.
	 */
	private boolean mRemoved = false;
	/**
	 * Applied to the action bar on each resume when non-null; setFragmentTitle is the setter.
	 */
	public CharSequence mTitle;
	/**
	 * Written as "ShowDetailFragment" into the arguments bundle on pause and into the saved state
	 * bundle.
	 */
	protected boolean mShowDetailFragment = false;
	/**
	 * Assigned in onCreate from the application, so onResume depends on onCreate having run with a
	 * reachable application.
	 */
	protected AnalyticsTracker mTracker;
	protected TabFragmentType m_eTabFragmentType = TabFragmentType.Unknown;
	protected BodyFragmentType m_eBodyFragmentType = BodyFragmentType.Unknown;
	/**
	 * Callback slots for containers and hosts; none of them is invoked anywhere in this class.
	 */
	protected OnDisplayDetailFragmentListener m_onItemSelectedListener;
	protected OnDetailChangeListener m_onDetailChangeListener;
	protected OnFooterVisibilityListener m_onFooterVisibilityListener;
	protected OnContainerItemChangedListener m_onContainerItemChangedListener;
	protected OnContactsFilterListener m_onContactsFilterChangedListener;
	protected OnUpdateVerifiedNumberListener m_onUpdatVerifiedNumberListener;

	/**
	 * Returns a new instance on every call, or null for an id with no case. Three layouts
	 * (settings and both bottom sheets) all produce a SettingsFragment.
	 */
	public static BaseFragment getFragmentById(int uiLayoutId) {
		BaseFragment baseFragment = null;

		switch (uiLayoutId) {
			// Main tab items
			case R.layout.fragment_mobiletopup:
				baseFragment = new MobileTopUpFragment();
				break;
			case R.layout.fragment_messages:
				baseFragment = new MessagesFragment();
				break;
			case R.layout.fragment_contacts:
				baseFragment = new ContactsFragment();
				break;
			case R.layout.fragment_call_history:
				baseFragment = new CallHistoryFragment();
				break;
			case R.layout.fragment_notibox:
				baseFragment = new NotiboxFragment();
				break;
			case R.layout.fragment_settings:
			case R.layout.bottom_sheet_layout:
			case R.layout.bottomsheet_persistent:
				baseFragment = new SettingsFragment();
				break;
			case R.layout.fragment_callerid:
				baseFragment = new CallerIdFragment();
				break;
			case R.layout.fragment_diagnose:
				baseFragment = new DiagnoseFragment();
				break;
			case R.layout.fragment_localaccess:
				baseFragment = new LocalAccessFragment();
				break;
			case R.layout.fragment_login:
				baseFragment = new LoginFragment();
				break;
			case R.layout.fragment_volume_control:
				baseFragment = new VolumeControlFragment();
				break;

			// Details
			case R.layout.detail_fragment_contactdetails:
				baseFragment = new ContactDetailsFragment();
				break;
			case R.layout.detail_fragment_callback:
				baseFragment = new CallbackDetailFragment();
				break;
			case R.layout.detail_fragment_dialer:
				baseFragment = new DialerFragment();
				break;
			case R.layout.detail_fragment_debugsettings:
				baseFragment = new DebugSettingsFragment();
				break;
			case R.layout.detail_fragment_compose_message:
				baseFragment = new ComposeMessageFragment();
				break;
			case R.layout.detail_fragment_overview:
				baseFragment = new OverviewFragment();
				break;
			case R.layout.detail_fragment_eventlist:
				baseFragment = new EventListFragment();
				break;
			case R.layout.detail_fragment_activecall:
				baseFragment = new ActiveCallFragment();
				break;

			// Wizard
			case R.layout.wizard_fragment_verification_selectmethod:
				baseFragment = new VerificationSelectMethodFragment();
				break;
			case R.layout.wizard_fragment_verification_entercode:
				baseFragment = new VerificationCodeFragment();
				break;
			case R.layout.wizard_fragment_autoverify_callerid:
				baseFragment = new AutoVerifyCallerIdFragment();
				break;
			case R.layout.wizard_fragment_add_callerid_enterinformation:
				baseFragment = new AddCallerIdFragment();
				break;

			default:
				break;
		}

		return baseFragment;
	}

	/**
	 * Walks the view tree depth first and sets the bold font asset only on TextViews whose direct
	 * parent is a Toolbar, such as a toolbar title. Each match loads the typeface from assets
	 * again. Any exception, including a null activity, is swallowed so styling never stops the
	 * caller.
	 */
	private void overrideHeaderFont(final View view) {
		try {
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideHeaderFont(child);
				}

			} else if (view instanceof TextView) {
				ViewParent viewParent = view.getParent();
				if (viewParent instanceof Toolbar) {
					((TextView) view).setTypeface(Typeface.createFromAsset(getBaseActivity().getAssets(), getString(R.string.font_default_bold)));
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Matches by class name, ignoring case, not by instance, so any fragment of the same class
	 * counts as added. Null entries are skipped and a null list gives false. fragmentToCheck must
	 * be non-null, because the log line reads its class even when the list is null.
	 */
	public boolean IsFragmentAdded(List<Fragment> listOfFragments, Fragment fragmentToCheck) {
		boolean bResult = false;

		if (listOfFragments != null) {
			for (Fragment fragment : listOfFragments) {
				if (fragment != null && fragment.getClass().getName().equalsIgnoreCase(fragmentToCheck.getClass().getName())) {
					bResult = true;
					break;
				}
			}
		}

		// Runs on every call, including the null-list case.
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  IsFragmentAdded" + " > fragment: " + fragmentToCheck.getClass().getName() + " bResult: " + bResult);

		return bResult;
	}

	/**
	 * Writes a numbered list of the given fragments to the verbose log; nothing is returned or
	 * changed.
	 */
	protected void ListAllFragments(String tag, List<Fragment> listOfFragments) {
		if (listOfFragments != null) {
			int index = 0;
			// The double cast lets the loop use BaseFragment, so every non-null element must
			// really be a BaseFragment or iteration throws ClassCastException.
			for (BaseFragment fragment : (List<BaseFragment>) (List) listOfFragments) {
				if (fragment != null) {
					if (fragment.getClass() == ContainerFragment.class) {
						ContainerFragment containerFragment = (ContainerFragment)fragment;
						// Container fragments are logged by their body tab type, because the class
						// name alone would not tell them apart.
						TraceLog.verbose(tag, Integer.toString(index) + ". ContainerFragment: " + containerFragment.getBodyTabFragmentType().toString());
					}
					else {
						TraceLog.verbose(tag, Integer.toString(index) + ". " + fragment.getClass().getName());
					}
					// Counts only non-null entries, so a list holding only nulls is logged as "No
					// fragments available".
					index++;
				}
			}

			if (index == 0) {
				TraceLog.verbose(tag, "No fragments available");
			}
		}
	}

	/**
	 * Returns null when no host activity is reachable, for example before attach or after detach.
	 */
	protected MobileVoipApplication getApp() {
		MobileVoipApplication mobileVoipApplication = null;
		Activity host = getBaseActivity();
		if (host != null)
			mobileVoipApplication = (MobileVoipApplication)getBaseActivity().getApplication();

		return mobileVoipApplication;
	}

	/**
	 * Climbs getParentFragment until it reaches the outermost fragment and takes that fragment's
	 * activity, so nested children reach the same host as top-level fragments. The cast requires
	 * the host to be a BaseActivity; the result is null while the top fragment is unattached.
	 */
	protected BaseActivity getBaseActivity() {
		Fragment lastParentFragment = null;
		Fragment parentFragment = getParentFragment();

		while (parentFragment != null) {
			lastParentFragment = parentFragment;
			parentFragment = parentFragment.getParentFragment();
		}

		if (lastParentFragment != null)
			return (BaseActivity)lastParentFragment.getActivity();
		else
			return (BaseActivity)getActivity();
	}

	/**
	 * Uses getActivity directly, not getBaseActivity, so it throws if this fragment is not
	 * attached.
	 */
	public Resources getBaseResources() {
		return getActivity().getResources();
	}

	public BodyFragmentType getBodyFragmentType() {
		return m_eBodyFragmentType;
	}

	/**
	 * Returns the first clipboard item only when its raw text is shorter than 30 characters and,
	 * after spaces are removed, contains only digits, '*', '#' and '+'. For example "+31 20 123"
	 * becomes "+3120123" and is returned, while "call me" gives null. A missing clip, missing text
	 * or any other failure also gives null.
	 */
	protected String getClipboardString() {
		try {
			ClipboardManager clipboard = (ClipboardManager)getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = clipboard.getPrimaryClip();
				if (clip != null) {
					ClipData.Item item = clip.getItemAt(0);
					// The length limit is tested on the text before spaces are stripped.
					if ((item != null) && (item.getText().length() < 30)) {
						String clipText = item.getText().toString();
						clipText = clipText.replace(" ", "");
						if (clipText != null && clipText.matches("([0-9\\*#\\+]+)"))
							return clipText;
					}

				}
			}
		}
		catch (Throwable ex) {
		}

		return null;
	}

	/**
	 * The fully qualified class name, used as the analytics screen name and for the container
	 * filter in onResume.
	 */
	public String getFragmentTag() {
		return getClass().getName();
	}

	/**
	 * Reads the platform's own dimen resource for the current orientation. Returns 0 when that
	 * resource id is not found.
	 */
	protected int getNavigationBarHeight() {
		int nResId = 0;
		int nBarHeight = 0;

		int orientation = getBaseActivity().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			nResId = getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
		}
		else {
			nResId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		}

		if (nResId > 0) {
			nBarHeight = getResources().getDimensionPixelSize(nResId);
		}

		return nBarHeight;
	}

	protected String getPackageName() {
		String appPackageName = null;
		MobileVoipApplication mobileVoipApplication = getApp();
		if (mobileVoipApplication != null)
			appPackageName = mobileVoipApplication.getPackageName();

		return appPackageName;
	}

	/**
	 * Scans every position and keeps the last one whose item equals value. Returns 0 when nothing
	 * matches, which cannot be told apart from a match at position 0. Items are compared with
	 * equals against a String, so adapters of non-String items never match.
	 */
	protected int getSpinnerItemIndex(Spinner spinner, String value) {
		int index = 0;
		final int count = spinner.getCount();
		for (int i = 0; i < count; i++) {
			if (spinner.getItemAtPosition(i).equals(value)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Reports the platform status bar height only when the window's visible frame starts below the
	 * top edge. When the frame top is 0, as when nothing covers the top of the window, it returns
	 * 0 without reading the resource.
	 */
	protected int getStatusBarHeight() {
		Rect rectangle = new Rect();
		Window window = getBaseActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		if (rectangle.top > 0) {
			int statusBarHeight = 0;
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
			return statusBarHeight;
		}
		return 0;
	}

	public TabFragmentType getTabFragmentType() {
		return m_eTabFragmentType;
	}

	/**
	 * Base version only logs; subclasses that own a main pane override it.
	 */
	public void hideMainPane() {
		TraceLog.debug("FRAGMENT", "[" + this.getClass().getName() + "] hideMainPane is beeing called, however it is not implemented");
	}

	@Override
	public void onAttach(Context context) {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onAttach()" + " <<<<<<<<<<");

		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onCreate()" + " <<<<<<<<<<");

		super.onCreate(savedInstanceState);
		// getApp() is null if no activity is reachable here, and this line then throws.
		mTracker = getApp().getStatsTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onCreateView()" + " <<<<<<<<<<");

		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		return rootView;
	}

	@Override
	public void onDestroy() {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onDestroy()" + " <<<<<<<<<<");

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onDestroyView()" + " <<<<<<<<<<");

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onDetach()" + " <<<<<<<<<<");

		super.onDetach();
	}

	/**
	 * Offers the keyboard change to visible, added children in list order and stops at the first
	 * child that returns true, so later children are not told. Each such child must be a
	 * BaseFragment for the cast to hold. The base fragment itself never claims the event and
	 * returns false unless a child does.
	 */
	public boolean onKeyboardVisibilityChanged(boolean opened) {
		boolean bKeyboardHandled = false;

		if (getChildFragmentManager() != null) {
			List<Fragment> childFragments = getChildFragmentManager().getFragments();
			if (childFragments != null) {
				for (Fragment fragment : childFragments) {
					if (fragment != null && fragment.isVisible() && fragment.isAdded()) {
						TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onKeyboardVisibilityChanged(" + opened + ") <<<<<<<<<<" + " (" + fragment.getClass().getName() + ")");

						if (((BaseFragment)fragment).onKeyboardVisibilityChanged(opened) == true) {
							bKeyboardHandled = true;
							break;
						}
					}
				}
			}
		}

		return bKeyboardHandled;
	}

	@Override
	public void onPause() {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onPause()" + " <<<<<<<<<<");

		// The receiver is only created by a resume that did not take the removed branch, so it
		// can still be null here.
		if (mBroadcastReceiver != null)
			mBroadcastReceiver.unregisterReceivers();

		// Keeps the detail flag in the arguments as well as in saved state, so it survives when
		// the fragment is re-shown from the back stack without a saved state bundle.
		Bundle arguments = getArguments();
		if (arguments != null) {
			arguments.putBoolean("ShowDetailFragment", mShowDetailFragment);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + ", Current fragment name: " + getFragmentTag());

		// Fragments whose class name contains ".container" or ".tabcontrol", in any case, are not
		// sent to analytics.
		if (!(getFragmentTag().toLowerCase().contains(".container") || getFragmentTag().toLowerCase().contains((".tabcontrol")))) { // No need to track all container fragments
			mTracker.trackScreen(getFragmentTag());
		}

		// Asks the host to rebuild its options menu so it matches the fragment now shown.
		getBaseActivity().invalidateOptionsMenu();

		// A removed fragment pops the activity's top back stack entry at once and does not
		// register receivers or set the title. Pop errors, such as one raised after state is
		// saved, are only logged.
		if (mRemoved == true) {
			TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onResume()" + " <<<<<<<<<<" + " REMOVED");

			try {
				getBaseActivity().getSupportFragmentManager().popBackStackImmediate();
			}
			catch (Exception e) {
				TraceLog.debug("FRAGMENT", "Error: " + e.getMessage());
			}

		}
		else {
			TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onResume()" + " <<<<<<<<<<");

			if (mTitle != null) {
				ActionBar actionBar = getBaseActivity().getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle((CharSequence)mTitle);

					Window window = getBaseActivity().getWindow();
					View decorView = window.getDecorView();

				}
			}

			if (mBroadcastReceiver == null) {
				mBroadcastReceiver = new BroadcastEvents(getActivity());
			}

			// Subclasses add their subscriptions before registerReceivers runs, so the receivers
			// are rebuilt on every resume and match what onPause unregistered.
			registerBroadcastReceivers(mBroadcastReceiver);
			mBroadcastReceiver.registerReceivers();
		}

		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle savebundle) {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onSaveInstanceState()" + " <<<<<<<<<<");

		super.onSaveInstanceState(savebundle);

		if (savebundle != null) {
			savebundle.putBoolean("ShowDetailFragment", mShowDetailFragment);
		}
	}

	@Override
	public void onStart() {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onStart()" + " <<<<<<<<<<");

		super.onStart();
	}

	@Override
	public void onStop() {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  onStop()" + " <<<<<<<<<<");

		super.onStop();
	}

	/**
	 * Opens this app's system details page. When no activity handles that screen it falls back to
	 * the general list of installed apps. A failure in the fallback is not caught.
	 */
	protected void openAppInfoPage() {
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}
		catch (ActivityNotFoundException anfe) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}

	/**
	 * Base version only hides the soft keyboard, and only when the view exists; bIsRestored is not
	 * read here. Subclasses that override it can call super to keep that step.
	 */
	public void refreshPage(boolean bIsRestored) {

		// hide keyboard
		if (getView() != null) {
			InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	/**
	 * Hook that onResume calls each time before registering, so overrides should add their
	 * subscriptions here. The base version only logs.
	 */
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  registerBroadcastReceivers()" + " <<<<<<<<<<");
	}

	/**
	 * Only sets the flag; the fragment leaves on its next onResume, not now.
	 */
	public void remove() {
		TraceLog.verbose("FRAGMENT", "[" + this.getClass().getName() + "]" + " >>>>>>>>  remove()" + " <<<<<<<<<<");

		mRemoved = true;
	}

	/**
	 * Reads the string array extra "tag" from the intent and searches this fragment's child back
	 * stack for those names. The intent must carry that extra, since the array is iterated without
	 * a null check.
	 */
	public void removeDetailFragment(Intent intent) {
		String[] tagIdsForAll = intent.getStringArrayExtra("tag");

		String masterFragmentForCurrentDetail = null;

		// Find the oldest back stack entry whose name is one of the requested tags.
		FragmentManager fragmentmanager = getChildFragmentManager();
		int entryCount = fragmentmanager.getBackStackEntryCount();
		// The loop runs from the top of the stack down and keeps overwriting the match, so the
		// final value is the lowest index that matches.
		for (int i = entryCount - 1; i >= 0; i--) {
			String tagId = fragmentmanager.getBackStackEntryAt(i).getName();
			for (String tagIdForAll : tagIdsForAll) {
				if (tagId.equals(tagIdForAll) == true) {
					masterFragmentForCurrentDetail = tagId;
					break;
				}
			}
		}

		if (masterFragmentForCurrentDetail != null) {
			try {
				// The inclusive pop removes the matched entry and everything pushed after it.
				// Nothing happens when no entry matches.
				fragmentmanager.popBackStack(masterFragmentForCurrentDetail, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			catch (Exception exception) {
				TraceLog.debug("FRAGMENT", "Error: " + exception.getMessage());
			}
		}
	}

	/**
	 * Replaces the activity's main pane, not a child container, with the given fragment. The class
	 * name is used both as its tag and as its back stack name. Nothing happens when detached. The
	 * commit runs later, not at once.
	 */
	protected void replaceMainFragment(BaseFragment mainFragment) {
		FragmentActivity fragmentActivity = (FragmentActivity)getActivity();
		if (fragmentActivity != null) {
			androidx.fragment.app.FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragmentTransaction.replace(R.id.main_pane, mainFragment, mainFragment.getClass().getName());
			fragmentTransaction.addToBackStack(mainFragment.getClass().getName());
			fragmentTransaction.commit();
		}
	}

	/**
	 * Null or empty text is ignored, and clipboard failures are swallowed, so the caller cannot
	 * tell whether the copy happened.
	 */
	protected void setClipboardString( String desc, String copyText )
	{
		if ((copyText != null) && (copyText.isEmpty() == false))
		{
			try
			{
				ClipboardManager clipboard = (ClipboardManager)getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null)
				{
					ClipData clip = ClipData.newPlainText(desc, copyText);
					clipboard.setPrimaryClip(clip);
				}

			}
			catch (Throwable ex)
			{
			}
		}
	}

	public void setFragmentTitle(String fragmentTitle) {
		mTitle = fragmentTitle;
	}

	/**
	 * Builds a cancelable dialog that tells the user they are not logged on. Log In opens a fresh
	 * LoginFragment in the main pane; Back just closes the dialog. The caller must be attached,
	 * since both the builder and the strings use the host activity.
	 */
	protected void showLoginPopup()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getBaseActivity(), R.style.AlertDialogCustom);
		String strTitle = getBaseResources().getString(R.string.AppUserControl_PermissionDialogTitle);
		alertDialogBuilder.setTitle(strTitle);

		// set dialog message
		String strMesage = getBaseResources().getString(R.string.AppUserControl_NotLoggedOn);
		alertDialogBuilder.setMessage(strMesage).setCancelable(true);


		alertDialogBuilder.setPositiveButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextLogIn), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// show the login page and close the dialog
				LoginFragment loginFragment = (LoginFragment) getFragmentById(R.layout.fragment_login);
				// Goes through the factory, so the login screen gets a new instance each time and
				// is added to the back stack.
				replaceMainFragment(loginFragment);
				dialog.cancel();
			}
		});

		alertDialogBuilder.setNegativeButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextBack), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// if this button is clicked, just close the dialog box and do nothing
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = (AlertDialog)alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Base version only logs; subclasses that own a main pane override it.
	 */
	public void showMainPane() {
		TraceLog.debug("FRAGMENT", "[" + this.getClass().getName() + "] showMainPane is beeing called, however it is not implemented");
	}

	/**
	 * Empty hooks below are for subclasses to override; the base versions do nothing.
	 */
	public void CreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public void OptionsItemSelected(MenuItem item) {
	}

	/**
	 * Base version always returns false.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void setActivceCall(Intent intent)
	{
	}

	public void setFilter(Intent intent)
	{
	}

	public void setLastTabItem( int tabBodyId )
	{
	}

	public void setVisibility(boolean visible)
	{
	}

	/**
	 * Reports a change of the contacts filter together with its bundle.
	 */
	public interface OnContactsFilterListener
	{
		void OnContactsFilterChanged(BaseFragment baseFragment, Bundle intent);
	}

	/**
	 * Reports an integer result for an item change inside a container.
	 */
	public interface OnContainerItemChangedListener
	{
		void onContainerItemChanged(int nResult, BaseFragment fragment);
	}

	/**
	 * Reports that a detail view changed, with a flag telling whether it is closing.
	 */
	public interface OnDetailChangeListener
	{
		void onDetailChanged(Boolean close, BaseFragment fragment);
	}

	/**
	 * Asks the host to show childFragment as a detail of fragment, with its arguments, a parent
	 * class and whether to add it to the back stack.
	 */
	public interface OnDisplayDetailFragmentListener
	{
		void onDisplayDetailFragment(Bundle argument, BaseFragment fragment, BaseFragment childFragment, Class<?> parentClass, Boolean addToBackstack);
	}

	/**
	 * Reports the requested footer visibility for the given fragment.
	 */
	public interface OnFooterVisibilityListener
	{
		void onViewFooterVisibilityListener( BaseFragment fragment, int visibility );
	}

	/**
	 * Passes on updated phone number info for the account.
	 */
	public interface OnUpdateVerifiedNumberListener
	{
		void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo phoneNumberInfo);
	}
}
