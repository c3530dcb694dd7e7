/*
 * Shows one contact's phone numbers, its call history and its avatars, and starts a call on a
 * chosen number with a chosen call type. onCreate reads the detail type and contact keys from the
 * saved state or the arguments and runs loadContact, which fills the parallel numbers and names
 * arrays and the avatar bitmaps. onCreateView turns those arrays into the deduplicated items list,
 * and onResume runs fillView to reload the contact, gather the history for every item and bind
 * both adapters, then sizes the two lists after layout. Clicking a row opens the call type menu;
 * its choice arrives as a broadcast and goes to onBottomActionSelected, which either asks for a
 * runtime permission or hands the call to CallManager. onPause writes the keys back into the
 * arguments bundle so a re-created instance finds them.
 */
package app.contactdetails;

import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.CallDetailsAdapter;
import app.adapters.PhoneNumberAdapter;
import app.calllog.CallLogManager;
import app.calls.CallTypeMenu;
import app.calls.ContactDataSource;
import app.calls.ContactName;
import app.comms.CallManager;
import app.comms.PermissionKeys;
import app.comms.AppUserControlApi;
import app.contacts2.Contact;
import app.log.TraceLog;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

//*************************************************************************************************
public class ContactDetailsFragment extends BaseFragment
{
	//*** Private properties ******************************************************************************
	private ArrayList<ContactName> items = new ArrayList<>();
	/**
	 * Call log entries for every number in items, rebuilt in place by loadCallHistory; its size
	 * decides whether the history list is shown and how onResume splits the height.
	 */
	private ArrayList<CallLogManager.CallLogEntry> callLogs = new ArrayList<>();

	/**
	 * Row last clicked in the phone list; its firstName holds the phone number a call is placed
	 * to, and onBottomActionSelected does nothing while it is null.
	 */
	private ContactName selectedItem;
	/**
	 * Binds items to the phone list and highlights the row at selectedPosition; a new one is
	 * created by each fillView.
	 */
	private PhoneNumberAdapter contactAdapter;
	private CallDetailsAdapter historyAdapter;

	private ImageView smallAvatarView;
	private ImageView largeAvatarView;
	private ListView contactListView;
	private ListView historyListView;
	private RelativeLayout detailsHolder;
	/**
	 * Set by loadContact and applied to the image views in onCreateView; each stays null when the
	 * contact has no such photo or its avatar permission flag is off.
	 */
	private Bitmap smallAvatar;
	private Bitmap largeAvatar;

	private String contactName;
	private String contactId;
	/**
	 * Chooses how loadContact finds the contact: by id for Phone, by name for Voip, by name and
	 * then number for Unknown.
	 */
	private Contact.PhoneType contactType = Contact.PhoneType.Unknown;

	private String contactNumber;
	/**
	 * Contact shows all numbers of the contact, while other values show only contactNumber;
	 * onResume also uses it to size the lists.
	 */
	private ContactDetailType detailType = ContactDetailType.Unknown;

	/**
	 * Parallel arrays filled by loadContact, where numbers[i] is shown with the label names[i].
	 * names always has at least one slot, so names[0] can take the label of a single number.
	 */
	private String[] numbers;
	private String[] names;

	/**
	 * Call type chosen from the menu, an R.id of one of its buttons, kept so logView can start the
	 * same call again; -1 until a choice is made.
	 */
	private int selectedId = -1;
	/**
	 * Adapter position of the highlighted phone row, -1 when none.
	 */
	private int selectedPosition = -1;
	/**
	 * Pixel height of one phone row from the contact_details_item_height dimension, set in
	 * onCreateView and used by onResume to size the lists.
	 */
	private int itemHeight = 0;

	private TextView nameView;
	/**
	 * Static, so the value is shared by every instance of this fragment rather than held per
	 * screen.
	 */
	private static int selectedIndex;
	private CallTypeMenu bottomSheet;
	/**
	 * Static flags recording that a permission request was already made in this process; once set,
	 * a later OK in the explanation dialog opens the app settings page unless Android says it will
	 * still show its rationale.
	 */
	private static boolean callPhoneRequested = false;
	private static boolean recordAudioRequested = false;


	//*********************************************************************************************
	public ContactDetailsFragment() 
	{
		mTitle = "Contact Details";
	}


	//*********************************************************************************************
	private void fillView()
	{
		// Reloads the contact and its history, then rebinds both lists. Runs on every resume and
		// on each call log broadcast, so the adapters are rebuilt each time rather than updated.
		TraceLog.verbose("CONTACTDETAILS", "[fillView()]");
		loadContact();
		loadCallHistory();

		// The phone list is rebuilt from items, which onCreateView fills; loadContact here updates
		// numbers and names but does not touch items.
		contactAdapter = new PhoneNumberAdapter(getActivity(), R.layout.listview_row_contactdetails_item, items, this);
		contactListView.setAdapter(contactAdapter);
		contactAdapter.notifyDataSetChanged();

		// With no entries the history list is hidden, and onResume then sizes only the phone list.
		if(callLogs != null && callLogs.size() > 0) {
			historyAdapter = new CallDetailsAdapter(getActivity(), R.layout.listview_row_history_calldetails_item, callLogs, true);
			historyListView.setAdapter(historyAdapter);
			historyAdapter.notifyDataSetChanged();

			historyListView.setVisibility(View.VISIBLE);
		} else {
			historyListView.setVisibility(View.GONE);
		}
	}


	//*********************************************************************************************
	private void loadContact()
	{
		// Finds the contact for the current keys and derives the shown name, the numbers with
		// their labels and the avatars from it. Without a contacts handler or a match, contactName
		// becomes empty and numbers and names keep their earlier values.
		ContactDataSource dataSource = ContactDataSource.getInstance();
		Contact contact = null;

		if (getApp() != null && getApp().contactsHandler != null && contactType != null) {
			switch (contactType) {
				case Phone:
					if (contactId != null) {
						contact = getApp().contactsHandler.getContactById(contactId);
					}
					break;
				case Unknown:
					// Look up by name first, then by number; otherwise build a temporary contact
					if (contactName != null && contactNumber != null && contactName.compareToIgnoreCase(contactNumber) != 0) {
						contact = getApp().contactsHandler.findContactByName(contactName);
					}

					// Example: a history entry whose name is "+15550100" and whose number is the
					// same string skips the name search, since both match ignoring case, and the
					// contact is looked up by number alone.
					if (contactNumber != null && contact == null) {
						contact = getApp().contactsHandler.findContactByNumber(contactNumber);
					}

					// A temporary contact keeps the screen usable for numbers not in the address
					// book; its name falls back to the number and the number gets the unspecified
					// label.
					if (contact == null) {
						contact = new Contact();
						if (contactName == null || contactName.isEmpty()) {
							contactName = contactNumber;
						}
						contact.setSortName(contactName);
						if (contactNumber != null) {
							contact.addLabeledNumber(contactNumber, getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED));
						}
					}
					break;
				case Voip:
					if (contactName != null) {
						contact = getApp().contactsHandler.findContactByName(contactName);
					}
					break;
			}
		}

		if(contact != null) {
			// The shown name always comes from the contact's sort name, replacing the name that
			// was passed in.
			contactName = contact.getSortName();

			if(contact.getNumbers().length > 0) {
				names = new String[contact.getNumbers().length];
			} else {
				names = new String[1];
			}

			// For a single number, the label is taken from the contact's entry with the same
			// number, compared ignoring case, and falls back to the unspecified text when none
			// matches or the label is empty.
			if(detailType != ContactDetailType.Contact) {
				for(Contact.ContactPhone phone : contact.getNumbers()){
					if(phone.number.compareToIgnoreCase(contactNumber) == 0) {
						names[0] = phone.label;
						break;
					}
				}
				if(names[0] == null || names[0].isEmpty()) {
					names[0] = getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
				}
				numbers = new String[1];
				numbers[0] = contactNumber;
			} else {
				// Labels are copied in the order of getNumbers while numbers comes from
				// getNumberStrings, so names[i] pairs with numbers[i] only while both give the
				// numbers in the same order.
				int i = 0;
				for(Contact.ContactPhone phone : contact.getNumbers()) {
					names[i] = phone.label;
					i++;
				}
				numbers = new String[contact.getNumberStrings().size()];
				numbers = contact.getNumberStrings().toArray(numbers);
			}

			// The thumbnail is fetched from the contacts handler once and kept on the contact, so
			// later loads reuse it.
			if (!contact.hasThumbnail()) {
				contact.setThumbnail(getApp().contactsHandler.getContactPhoto(contact.getId()));
			}

			if(contact.hasThumbnail()) {
				smallAvatar = contact.getThumbnail();
			}

			// Large photos are loaded only when the permission flag allows large avatars; a loaded
			// photo is stored on the contact for reuse.
			if(getApp().permissionChecker.isEnabled(PermissionKeys.Permission.show_LargeContactAvatars)) {
				if(!contact.hasPhoto()) {
					Bitmap largePhoto = dataSource.loadDisplayPhoto(contact.getId());
					if(largePhoto != null) {
						contact.setPhoto(largePhoto);
						largeAvatar = contact.getPhoto();
					}
				} else {
					largeAvatar = contact.getPhoto();
				}
			}

		} else {
			contactName = "";
		}
	}


	//*********************************************************************************************
	private void loadCallHistory()
	{
		// Collects the history of every number in items under the current name and sorts the
		// combined list by the natural order of CallLogEntry. Stops adding once the app or its
		// contacts handler is missing.
		if(contactName != null) {
			callLogs.clear();
			for (int i = 0; i < items.size(); i++) {
				// firstName of each item holds the phone number, because onCreateView builds each
				// item from a number and its label.
				String contactNumber = items.get(i).firstName;
				if (contactNumber != null) {
					if (getApp() != null && getApp().contactsHandler != null) {
						ArrayList<CallLogManager.CallLogEntry> entries = getApp().contactsHandler.getHistoryCalls(contactName, contactNumber);
						if (entries != null && entries.size() > 0) {
							callLogs.addAll(entries);
						}
					} else {
						break;
					}
				}
			}
			if (callLogs.size() > 0) {
				Collections.sort(callLogs);
			}
		}
	}


	//*********************************************************************************************
	private void saveState(Bundle state)
	{
		// Writes only non-empty strings, so a key that was never set stays out and readers get
		// their defaults; the two enums are stored as integer codes and read back through fromCode
		// and valueOf.
		if(contactId != null && !contactId.isEmpty()) {
			state.putString("ContactId", contactId);
		}
		if(contactName != null && !contactName.isEmpty()) {
			state.putString("ContactName", contactName);
		}
		if(contactNumber != null && !contactNumber.isEmpty()) {
			state.putString("ContactNumber", contactNumber);
		}
		if(contactType != null) {
			state.putInt("ContactType", contactType.getCode());
		}

		if(detailType != null) {
			state.putInt("ContactDetailType", detailType.getValue());
		}
	}


	//*********************************************************************************************
	public int getSelectedIndex()
	{
		// Returns the static index shared by all instances; onCreateView resets it to 0 whenever
		// at least one phone row exists.
		return selectedIndex;
	}

	public void onBottomActionSelected(int type)
	{
		// Handles the call type picked in the menu. For the local access and VoIP types on Android
		// 6 and above, a denied CALL_PHONE or RECORD_AUDIO permission shows an explanation dialog
		// instead of calling; any other type, or a granted permission, starts the call at once on
		// the selected number.
		boolean permissionNeeded = false;
		// Stored before any check so that logView can repeat the call with this type.
		selectedId = type;

		if(selectedItem != null) {
			switch (type) {
				case R.id.fab_local_access_type:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null) {
						if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
							TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");
							// The dialog's OK button either asks Android for the permission with
							// request code 7 or opens the settings page; Cancel only closes the
							// dialog.
							getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title),
									getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
									new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											BaseActivity activity = getBaseActivity();
											// When the permission has not been asked for yet, or
											// Android will still show its permission prompt, the
											// request is made and this fragment is remembered as
											// the one waiting for the result. Otherwise the user
											// is sent to the app settings page, since a request
											// would not show a prompt.
											if (activity != null && (!callPhoneRequested || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE))) {
												callPhoneRequested = true;
												// The activity uses pendingFragment to send the
												// permission result back to this fragment.
												activity.pendingFragment = ContactDetailsFragment.this;
												ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE},
														7);
											} else {
												openAppInfoPage();
											}
										}
									}),
									new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
							// Blocks the call below, so this method never starts a call while the
							// permission is missing.
							permissionNeeded = true;
						}
					}
					break;

				case R.id.fab_voip_type:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null) {
						if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
							TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
							getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title),
									getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
									new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											BaseActivity activity = getBaseActivity();
											// Same flow as for CALL_PHONE above, for the
											// microphone permission with request code 2.
											if (activity != null && (!recordAudioRequested || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))) {
												recordAudioRequested = true;
												activity.pendingFragment = ContactDetailsFragment.this;
												ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
														2);
											} else {
												openAppInfoPage();
											}
										}
									}),
									new AppUserControlApi.DialogRequest.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
							permissionNeeded = true;
						}
					}
					break;
			}

			if(!permissionNeeded) {
				// The call goes to the selected row's number, with contactName as the shown name
				// and selectedId as the call type.
				CallManager.getInstance().startCall("Contact Details", selectedId, selectedItem.firstName, contactName, getBaseActivity());
			}
		}
	}

	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}


	//*********************************************************************************************
	public void logView()
	{
		// Starts the call again with the stored call type, number and name; selectedId is above 0
		// only after onBottomActionSelected stored a choice, so nothing happens before a call type
		// was picked.
		if(selectedId > 0 && selectedItem.firstName != null && contactName != null) {
			CallManager.getInstance().startCall("Contact Details", selectedId, selectedItem.firstName, contactName, getBaseActivity());
		}
	}


	//*********************************************************************************************
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Restores the keys written by saveState; absent keys give null strings and the integer
		// defaults passed here.
		if(savedInstanceState != null) {
			contactId = savedInstanceState.getString("ContactId", null);
			contactName = savedInstanceState.getString("ContactName", null);
			contactNumber = savedInstanceState.getString("ContactNumber", null);
			contactType = Contact.PhoneType.fromCode(savedInstanceState.getInt("ContactType", 0));
			detailType = ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));
		}
	}

	//*********************************************************************************************
	@Override
	public void onAttach(Context context) 
	{
		// The host activity must implement both listener interfaces; otherwise attaching fails
		// with a ClassCastException.
		super.onAttach(context);

		// Verify that the host activity implements the callback interface
		try 
		{
			// Keep the listener so we can send events to the host
			m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
		} 
		catch (ClassCastException e) 
		{
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener");
		}
		try 
		{
			m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
		} 
		catch (ClassCastException e)
		{
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
		}
	}

	//*********************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Without saved state the keys come from the fragment arguments, which onPause keeps up to
		// date.
		if(savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			detailType = ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));
			// Each detail type takes only the keys it needs: a Phone contact is found by id, a
			// Voip contact by name, and a History entry by name and number with an Unknown contact
			// type.
			switch(detailType) {
				case Contact:
					contactType = Contact.PhoneType.fromCode(savedInstanceState.getInt("ContactType", 0));
					switch (contactType) {
						case Phone:
							contactId = savedInstanceState.getString("ContactId");
							contactName = null;
							break;
						case Voip:
							contactId = null;
							contactName = savedInstanceState.getString("ContactName");
							break;
						default:
							break;
					}
					break;
				case History:
					contactType = Contact.PhoneType.Unknown;
					contactName = savedInstanceState.getString("ContactName");
					contactNumber = savedInstanceState.getString("ContactNumber");
					break;
				default:
					break;
			}
			// Loading here fills numbers, names and the avatars before onCreateView turns them
			// into rows.
			loadContact();
		}
	}

	//*********************************************************************************************
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates the layout, wires the phone list's scroll snapping and row clicks, builds the
		// rows from numbers and names, shows the avatars allowed by the permission flags and binds
		// the call type menu to the views.
		View view = inflater.inflate(getLayoutIds(), container, false);


		//*********************************************************************************************
		contactListView = (ListView) view.findViewById(R.id.ListViewPhoneList);
		contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				// When scrolling stops, the list snaps to a whole row. Example: rows 100 px high
				// with the first row's top at -60 give topPos 60, above the half height of 50, so
				// firstVisible + 1 is selected; at -40 the first visible row is kept.
				if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					View firstMessage = absListView.getChildAt(0);
					int firstVisible = absListView.getFirstVisiblePosition();
					int topPos = -firstMessage.getTop();
					// if top of list is higher show upper listmessage
					if (topPos > firstMessage.getHeight() / 2) {
						absListView.setSelection(firstVisible + 1);
					}
					// if bot of list is lower then show bottom listmessage
					else {
						absListView.setSelection(firstVisible);
					}
				}
			}
			@Override
			public void onScroll(AbsListView absListView, int first, int visible, int total) {
			}
		});

		//*********************************************************************************************
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Calls are offered only while the user is logged on; otherwise a login popup is
				// shown and nothing is selected.
				IUserAccount.UserState registrationState = ((MobileVoipApplication)getBaseActivity().getApplication()).userAccountHandler.getUserState();

				if(registrationState == IUserAccount.UserState.LoggedOn) {
					selectedItem = (ContactName) adapterView.getItemAtPosition(position);
					if (selectedItem != null) {
						selectedPosition = position;
						contactAdapter.setSelectedPosition(selectedPosition);

						// Place the call type menu below the clicked row, kept inside the list
						int menuOffset = view.getHeight() * (position + 1);
						// Example: rows 100 px high and position 2 give an offset of 300; in a
						// list 250 px high that becomes 250 when the row is the last visible one,
						// and 100 otherwise.
						if (menuOffset > contactListView.getMeasuredHeight()) {
							if (position == contactListView.getLastVisiblePosition()) {
								menuOffset = contactListView.getMeasuredHeight();
							} else {
								menuOffset = view.getHeight();
							}
						}

						bottomSheet.toggleSheetWithMargin(menuOffset);

						// Redraws the rows so the highlight moves to selectedPosition.
						contactAdapter.notifyDataSetChanged();
					}
				} else {
					showLoginPopup();
				}

			}

		});
		//*********************************************************************************************
		historyListView = (ListView) view.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
		detailsHolder = (RelativeLayout) view.findViewById(R.id.contact_details_holder);

		//*********************************************************************************************
		nameView = (TextView) view.findViewById(R.id.ContactDetailsTextViewName);
		// Keys join number and label, so a number listed twice as "123" with "Home" gets one row,
		// while the same number with a different label gets its own row.
		Vector<String> uniqueItems = new Vector<>();
		if(contactName != null) {
			nameView.setText(contactName);
		}

		//*********************************************************************************************
		if(numbers != null) {
			items.clear();
			int index = 0;
			for (String item : numbers) {
				// index follows the position in numbers, skipped duplicates included, so each
				// number keeps its own label from names.
				if(!uniqueItems.contains(item + names[index])) {
					items.add(new ContactName(item, names[index]));
					uniqueItems.add(item + names[index]);
				}
				index++;
			}

			if(getApp().permissionChecker.isEnabled(PermissionKeys.Permission.show_SmallContactAvatars)) {
				smallAvatarView = (ImageView) view.findViewById(R.id.ContactDetailsImageViewAvatar);
				smallAvatarView.setVisibility(View.VISIBLE);
				// A contact without a thumbnail shows the placeholder tinted with the
				// PlaceholderAvatar colour; the filter is cleared when a bitmap is set so the
				// photo is not tinted.
				if(smallAvatar != null) {
					smallAvatarView.clearColorFilter();
					smallAvatarView.setImageBitmap(smallAvatar);
				} else {
					smallAvatarView.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.PlaceholderAvatar));
				}
			}

			if(getApp().permissionChecker.isEnabled(PermissionKeys.Permission.show_LargeContactAvatars)) {
				// The large photo view is looked up by its resource name at runtime rather than
				// through R.id.
				largeAvatarView = view.findViewById(getResources().getIdentifier("ContactDetailsLargePhoto", "id", getPackageName()));
				if(largeAvatar != null) {
					largeAvatarView.setImageBitmap(largeAvatar);
				}
			}

			// The static selectedIndex is reset to the first row whenever rows exist.
			if(items.size() > 0) {
				selectedIndex = 0;
			}
		}
		
		itemHeight = getResources().getDimensionPixelSize(R.dimen.contact_details_item_height);


		//*********************************************************************************************
		//*** Bottom sheet View
		bottomSheet = new CallTypeMenu(this);

		bottomSheet.bindFabs(view);

		bottomSheet.bindBottomSheet(view);


		return view;
	}

	//*********************************************************************************************
	@Override
	public void onDestroy()
	{
		// Tells the host the detail view is gone; this runs before onDetach clears the listener.
		m_onDetailChangeListener.onDetailChanged(false, this);
		super.onDestroy();
	}

	//********************************************************************************************************************
	@Override
	public void onDestroyView()
	{
		bottomSheet.hideSheet();
		super.onDestroyView();
	}

	//*********************************************************************************************
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropping the host references after detaching keeps the fragment from holding on to the
		// activity.
		this.m_onDetailChangeListener = null;  
		this.m_onItemSelectedListener = null;  
	}

	//*********************************************************************************************
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving into the arguments bundle lets onCreate of a re-created instance read the latest
		// keys even without saved instance state.
		Bundle savedState = getArguments();
		if(savedState != null) {
            saveState(savedState);
        }
	}

	//*********************************************************************************************
	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads on every resume so changes to the contact or its history show up, then tells the
		// host the detail view is showing.
		fillView();
		m_onDetailChangeListener.onDetailChanged(true, this);

		View parent = getView();
		// Without a view there is nothing to size.
		if(parent == null) return;

		// Size the phone list and the call history list once the layout is measured
		parent.post(new Runnable() {
			@Override
			public void run() {
				// Example: itemHeight 120 with three rows gives a phone list of 240, capped at two
				// rows; a holder 1000 px high with the list top at 200 leaves 800, so the history
				// list gets 560. In History mode the phone list is one row and the history list
				// takes the rest.
				if(callLogs.size() > 0) {
					int detailHeight = detailsHolder.getHeight() - contactListView.getTop();
					int phoneListHeight = 0;
					int historyListHeight = 0;
					switch (detailType) {
						case Contact:
							if (items.size() * itemHeight < 2 * itemHeight) {
								phoneListHeight = items.size() * itemHeight;
							} else {
								phoneListHeight = 2 * itemHeight;
							}
							historyListHeight = detailHeight - phoneListHeight;

							break;

						case History:
							phoneListHeight = itemHeight;
							historyListHeight = detailHeight - itemHeight;
							break;
					}

					RelativeLayout.LayoutParams itemLayout = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
					itemLayout.height = phoneListHeight;
					contactListView.setLayoutParams(itemLayout);

					itemLayout = (RelativeLayout.LayoutParams) historyListView.getLayoutParams();
					itemLayout.height = historyListHeight;
					historyListView.setLayoutParams(itemLayout);
				} else {
					// Without history only the Contact mode sizes the phone list, up to two rows;
					// the hidden history list needs no height.
					int phoneListHeight = 0;
					switch (detailType) {
						case Contact:
							if (items.size() * itemHeight < 2 * itemHeight) {
								phoneListHeight = items.size() * itemHeight;
							} else {
								phoneListHeight = 2 * itemHeight;
							}
							break;
					}

					RelativeLayout.LayoutParams itemLayout = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
					itemLayout.height = phoneListHeight;
					contactListView.setLayoutParams(itemLayout);
				}
			}
		});
	}

	//*********************************************************************************************
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Writes the same keys as onPause, so either source can restore the fragment.
		saveState(savedInstanceState);
	}

	public static int getLayoutIds()
	{
		// Static so the layout id can be read without an instance.
		return R.layout.detail_fragment_contactdetails;
	}

	//*****************************************************************************************************************
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
	{
		TraceLog.info("FRAGMENT", "[ContactDetailsFragment] - registerBroadcastReceivers: Register receivers");
		// The menu's choice arrives as a broadcast; a missing extra yields -1, which matches
		// neither permission case.
		broadcastSubscription.register("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new BroadcastEvents.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				onBottomActionSelected(intent.getIntExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", -1));
			}
		});

		broadcastSubscription.register("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE", new BroadcastEvents.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// The menu was closed, so the row highlight is cleared.
				selectedPosition = -1;
				contactAdapter.setSelectedPosition(selectedPosition);
				contactAdapter.notifyDataSetChanged();
			}
		});

		broadcastSubscription.register("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastEvents.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				TraceLog.verbose("CONTACTDETAILS", "[receive] BROADCASTID_CALL_LOG_CHANGED received");
				// The call log changed, so the contact and its history are reloaded and both lists
				// rebound.
				fillView();
			}
		});
	}
}
