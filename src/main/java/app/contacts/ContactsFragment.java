/*
 * Shows the contact list in a ListView and rebuilds it when broadcasts, search text or lifecycle
 * events ask for it. Most paths end in updateContacts or refreshContacts, which read the current
 * view filter from the shared contacts handler and call updateContent under the CLock lock.
 * updateContent builds a new adapter, chooses between the list, the empty view and the permission
 * error by filter, and restores the scroll position saved for that filter. Before loading,
 * READ_CONTACTS is checked on API 23 and later, and a denial makes this fragment the activity's
 * pendingFragment and requests the permission instead of loading. Tapping a contact sends its
 * identity to the detail pane through the listener set in onAttach, and the dialpad button
 * replaces this fragment with the dialer on the back stack.
 */
package app.contacts;

import GarleLin.CLock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.ContactsAdapter;
import app.comms.AppPhoneDataControl;
import app.comms.NetworkMonitor;
import app.comms.AppUserControlApi;
import app.contacts2.Contact;
import app.contactdetails.ContactDetailsFragment;
import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.Arrays;
import java.util.HashMap;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class ContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener {

   /**
    * The last query applied from the search view. onResume writes it back to the contacts handler
    * because the dialer changes the handler's filter. An empty value means no search, and the
    * query callbacks skip an empty query while this is also empty.
    */
   private String searchText = "";
   private View emptyContactsView;
   private TextView errorMessage;
   private ListView contactsList;

   FloatingActionButton dialpadButton;

   private View emptyDetailText;

   /**
    * First visible row per filter, saved before each adapter swap and restored afterwards. It is
    * read and written only under the CLock lock, and only non-negative positions are stored.
    */
   private HashMap<NetworkMonitor.HistoryFilter, Integer> lastPositions = new HashMap<NetworkMonitor.HistoryFilter, Integer>();

   // Header fragment shown in the header pane
   private BaseFragment contactListFragment = null;

   /**
    * True once hideMainPane has hidden the list in portrait. updateContent makes the list visible
    * again when it rebuilds, so it checks this flag at the end and hides the views again;
    * showMainPane clears it.
    */
   private boolean mainPaneHidden = false;

   /**
    * Static so the layout id can be read without an instance; the dialpad click uses the dialer's
    * matching method to look that fragment up through BaseFragment.getFragmentById.
    */
   public static int getLayoutIds() {
      return R.layout.fragment_contacts;
   }

   /**
    * The tab type, body type and title are read by BaseFragment, and onResume puts mTitle in the
    * action bar.
    */
   public ContactsFragment() {
      m_eTabFragmentType = TabFragmentType.Contacts;
      m_eBodyFragmentType = BodyFragmentType.Contacts;
      mTitle = "Contacts";
   }

   /**
    * Does nothing when not visible. Below API 23, or without an activity, it loads straight away.
    * Otherwise a denied READ_CONTACTS records this fragment on the activity and requests the
    * permission, and this call leaves the list unloaded. Loading also needs getApp() to be
    * non-null.
    */
   private void checkPermissionAndLoad(boolean visible) {

      // Check for permission
      BaseActivity activity = getBaseActivity();

      TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] Check History Permission -> visible: " + visible);

      if (!visible)
         return;

      boolean bCanUpdateContacts = true;
      // Runtime permission checks exist only from API 23 (M); older platforms grant the permission
      // at install time.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null)
      {
         int hasWriteContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
         if (hasWriteContactsPermission == PackageManager.PERMISSION_DENIED)
         {
            TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
            bCanUpdateContacts = false;
            activity.pendingFragment = this;
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_CONTACTS}, 4);
         }
      }

      if (bCanUpdateContacts && getApp() != null)
      {
         updateContacts(null);
      }
   }

   /**
    * Registers four receivers, all of which end in a list update or a filter change, and then
    * calls super so the base class receivers are added as well.
    */
   @Override
   protected void registerBroadcastReceivers(BroadcastSubscription pRegisterBroadcastEvent) {

      TraceLog.info("FRAGMENT", "[ContactsFragment] - registerBroadcastReceivers: Register receivers");

      // CURRENT_USER_STATE
      pRegisterBroadcastEvent.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastEvents.IntentReceiver() {
         @Override
         public void receive(Intent intent) {
            // A change of user state reloads the list from the handler's current contacts for the
            // current view.
            updateContacts(null);
         }
      });

      // CONTACTS_CHANGED
      pRegisterBroadcastEvent.register("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", new BroadcastEvents.IntentReceiver() {
         @Override
         public void receive(Intent intent) {
            TraceLog.verbose("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

            // The permission check runs only when this extra is present and is not Voip. A missing
            // extra or the Voip view reloads at once, while other views may request READ_CONTACTS
            // and skip the reload.
            NetworkMonitor.HistoryFilter filterView = (NetworkMonitor.HistoryFilter) intent.getSerializableExtra("SelectedFilterView");

            BaseActivity activity = getBaseActivity();

            boolean bCanUpdateContacts = true;
            if (filterView != null && filterView != NetworkMonitor.HistoryFilter.Voip)
            {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null)
               {
                  int hasWriteContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
                  if (hasWriteContactsPermission == PackageManager.PERMISSION_DENIED)
                  {
                     TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
                     bCanUpdateContacts = false;
                     activity.pendingFragment = ContactsFragment.this;
                     ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_CONTACTS}, 4);
                  }
               }
            }

            if (bCanUpdateContacts)
               updateContacts(null);
         }
      });

      // CONTACTS_CONTACT_FILTER_CHANGED
      pRegisterBroadcastEvent.register("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", new BroadcastEvents.IntentReceiver() {
         @Override
         public void receive(Intent intent) {
            TraceLog.verbose("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

            // Without the UpdateContacts flag a null array is passed, so updateContent uses the
            // cached contacts. A missing SearchText clears the search.
            Contact[] contacts = null;
            if (intent.getBooleanExtra("UpdateContacts", false)) {
               // We need to update the contact list with the given search text
               String strSearchText = intent.getStringExtra("SearchText");
               if (strSearchText != null)
                  getApp().contactsHandler.setFilter(strSearchText);
               else
                  getApp().contactsHandler.setFilter("");
               // The forced contacts are read after the new filter has been set, and the non-null
               // array is passed on. Because updateContacts calls updateContent with
               // pUpdateViewOnly false, that array is used exactly as given.
               contacts = getApp().contactsHandler.getForcedContacts();
            }
            updateContacts(contacts);
         }
      });

      // BOTTOM_ACTION_SELECTOR_FILTER
      pRegisterBroadcastEvent.register("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new BroadcastEvents.IntentReceiver() {
         @Override
         public void receive(Intent intent) {
            // A null value is skipped because setContactFilter calls equalsIgnoreCase on the name
            // and would throw.
            String value = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");
            if (value != null)
            {
               setContactFilter(value);
            }
         }
      });

      super.registerBroadcastReceivers(pRegisterBroadcastEvent);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      TraceLog.verbose("VIEW", "Creating Contacts Fragment");

      // The view is not attached to the container here, because the fragment manager attaches the
      // returned view.
      View rootView = inflater.inflate(getLayoutIds(), container, false);

      // Reverse matching is turned off and any old search text cleared so a new view starts from the
      // full, unfiltered list.
      getApp().contactsHandler.setReverseMatch(false);

      // Make sure we don't keep trying to search for something
      getApp().contactsHandler.setFilter("");

      emptyContactsView = rootView.findViewById(R.id.empty_contact_list);
      errorMessage = (TextView) rootView.findViewById(R.id.MultipleContactsErrorMessage);
      contactsList = (ListView) rootView.findViewById(R.id.ListViewMultipleContact);
      // Fast scrolling with an always-visible thumb makes long lists quick to move through.
      contactsList.setFastScrollEnabled(true);
      contactsList.setFastScrollAlwaysVisible(true);
      contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg)
         {
            TraceLog.verbose("FRAGMENT", "contacts.onclick");
            onContactItemClick(adapterView, view, position, arg);
         }
      });

      FragmentManager childFragmentManager = getChildFragmentManager();

      FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();

      // Looking the header up by tag lets a recreated fragment reuse the header restored by the
      // child fragment manager instead of adding a second one. The transaction is committed only
      // when a new header is added.
      contactListFragment = (BaseFragment)childFragmentManager.findFragmentByTag(ContainerHeaderFragment.class.getName());

      if (contactListFragment == null)
      {
         contactListFragment = ContainerHeaderFragment.newInstance();
         childFragmentTransaction.replace(R.id.header_pane, contactListFragment, ContainerHeaderFragment.class.getName());
         childFragmentTransaction.commit();
      }

      // This view may be missing from the layout, so every use of it checks for null first.
      emptyDetailText = rootView.findViewById(R.id.empty_detail_pane_text);

      if(emptyDetailText != null) {
         Fragment emptyFragment = this.getChildFragmentManager().findFragmentById(R.id.detail_pane);

         // The placeholder is shown only while no fragment occupies the detail pane.
         if (emptyFragment == null) {
            Drawable image = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);

            image.setColorFilter(ContextCompat.getColor(getBaseActivity(),
                    R.color.Watermark), PorterDuff.Mode.SRC_IN);

            emptyDetailText.setVisibility(View.VISIBLE);
         }
      }

      dialpadButton = (FloatingActionButton) rootView.findViewById(R.id.fab_dialpad);
      dialpadButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The dialer replaces the main pane and is added to the back stack under its class
            // name, so Back returns to the contacts. The contacts pause under it (it takes over the
            // contacts handler) and resume when it closes.
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.setMaxLifecycle(ContactsFragment.this, Lifecycle.State.STARTED);

            // The dialer is looked up by its layout id, and its class name serves as both the
            // fragment tag and the back stack entry name.
            BaseFragment dialpadFragment = BaseFragment.getFragmentById(DialerFragment.getLayoutIds());
            transaction.replace(R.id.main_pane, dialpadFragment, dialpadFragment.getClass().getName());
            transaction.addToBackStack(dialpadFragment.getClass().getName());
            transaction.commit();
         }
      });

      return rootView;
   }

   /**
    * Returns the filter the current adapter was built with, which can differ from the one
    * updateContent is about to show. The caller must make sure an adapter is set first.
    */
   private NetworkMonitor.HistoryFilter getCurrentFilter() {

      ContactsAdapter adapter = (ContactsAdapter) contactsList.getAdapter();

      return adapter.getListMode();
   }

   /**
    * Returns -1 when no position has been stored for this filter. The map lookup runs under the
    * CLock lock, and the finally block releases the lock even if logging throws.
    */
   private int getLastPosition(NetworkMonitor.HistoryFilter filter) {
      CLock clock = CLock.getInstance();

      clock.myLock();
      try {
         TraceGuard.logFormatted(this, "getLastPosition - view=%s, position=%d", filter, -1);
         int result = -1;
         if (lastPositions.containsKey(filter)) {

            result = lastPositions.get(filter);
         }
         return result;
      }
      finally {
         clock.myUnlock();
      }
   }

   /**
    * The item is read under the lock. A Phone contact is identified by its id and a Voip contact
    * by its sort name, each together with its type code. A null contact leaves only
    * ContactDetailType in the bundle. The listener set in onAttach then shows a new
    * ContactDetailsFragment with that bundle.
    */
   private void onContactItemClick(AdapterView<?> adapterView, View v, int position, long arg) {

      CLock.getInstance().myLock();
      Contact contact;
      try {
         contact = (Contact) adapterView.getItemAtPosition(position);
      } finally {
         CLock.getInstance().myUnlock();
      }

      Bundle bundle = new Bundle();

      if (contact != null){
         // Save some information for the Single Contact Details View
         switch (contact.getPhoneType())
         {
            case Phone:
            {
               bundle.putInt("ContactType", Contact.PhoneType.Phone.getCode());
               bundle.putString("ContactId", contact.getId());
               break;
            }
            case Voip:
            {
               bundle.putInt("ContactType", Contact.PhoneType.Voip.getCode());
               bundle.putString("ContactName", contact.getSortName());
               break;
            }
         }
      }

      if(this.emptyDetailText != null)
         this.emptyDetailText.setVisibility(View.GONE);

      bundle.putInt("ContactDetailType", ContactDetailType.Contact.getValue());

      m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new ContactDetailsFragment(), null, true);
   }

   /**
    * Negative positions are ignored, so an invalid first-visible position such as -1 never
    * overwrites a position already saved.
    */
   private void setLastPosition(NetworkMonitor.HistoryFilter filter, int position) {
      CLock clock = CLock.getInstance();
      clock.myLock();
      try {
         TraceGuard.logFormatted(this, "setLastPosition - view=%s, position=%d", filter, position);
         if (position >= 0) {
            lastPositions.put(filter, position);
         }
      }
      finally {
         clock.myUnlock();
      }
   }

   /**
    * Picks the source array first. With pUpdateViewOnly true the handler's forced contacts replace
    * the argument, a null argument falls back to the handler's contacts, and any other array is
    * used as given. For example, refreshContacts passes (view, null, true) and gets the forced
    * contacts.
    */
   private void updateContent(NetworkMonitor.HistoryFilter pFilter, Contact[] contacts, boolean pUpdateViewOnly) {

      TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] updateContent() -> contentView: " + pFilter.toString() + ", contacts: " + contacts + ", forced: " + pUpdateViewOnly);

      if (pUpdateViewOnly)
      {
         contacts = getApp().contactsHandler.getForcedContacts();
      }
      else if (contacts == null)
      {
         contacts = getApp().contactsHandler.getContacts();
      }

      ContactsAdapter contactsAdapter = null;
      // An adapter is built only for a non-empty array. A null or zero-length array leaves it
      // null, so the switch below hides the list and shows the empty view.
      if (contacts != null && contacts.length > 0) {

         contactsAdapter = new ContactsAdapter(pFilter, getApp(), R.layout.listview_row_contacts_item, Arrays.asList(contacts), true);
         if(emptyContactsView != null)
            emptyContactsView.setVisibility(View.GONE);
      }
      else {
         // The cast requires the header to be a ContainerHeaderFragment. At this point the empty
         // text is shown only when the header holds search text.
         if(emptyContactsView != null && ((ContainerHeaderFragment)contactListFragment).hasSearchText() ) {
            ((TextView) emptyContactsView).setText(getBaseResources().getString(R.string.empty_search_result));
            this.emptyContactsView.setVisibility(View.VISIBLE);
         }
      }

      // The old position has to be saved before setAdapter replaces the adapter, and it is stored
      // under the old adapter's filter. Switching from All at row 40 to Phone saves All=40, then
      // restores Phone's saved row if there is one.
      if (contactsList != null && contactsList.getAdapter() != null)
         setLastPosition(getCurrentFilter(), contactsList.getFirstVisiblePosition());

      // A filter not listed in the cases below leaves every view as it was.
      switch (pFilter) {

         case Voip:

            // The credentials object is filled by checkPermission, and its userName is shown in
            // the error message when VOIP contacts may not be viewed.
            AppUserControlApi.Credentials pCredentials = new AppUserControlApi.Credentials();

            // checkPermission fills pCredentials. On denial the existing adapter stays in place,
            // the list is set GONE and the error shows the user name, but only when both views
            // exist.
            if (getApp().userAccountHandler.checkPermission(AppUserControlApi.AccountAction.ViewVOIPContacts, pCredentials)) {

               Boolean hasContent = true;

               if (contactsAdapter != null){
                  // The new adapter is set first and then notified, so the list draws the new
                  // rows.
                  contactsList.setAdapter(contactsAdapter);
                  ((BaseAdapter) contactsList.getAdapter()).notifyDataSetChanged();
               }
               else
               {
                  hasContent = false;
                  if(emptyContactsView != null) {
                     ((TextView) emptyContactsView).setText(getBaseResources().getString(R.string.empty_search_result));
                     this.emptyContactsView.setVisibility(View.VISIBLE);
                  }
               }

               if (contactsList != null) {
                  // INVISIBLE keeps the list's layout space when it is empty, while the permission
                  // error uses GONE to give that space to the message.
                  if (hasContent)
                     contactsList.setVisibility(View.VISIBLE);
                  else
                     contactsList.setVisibility(View.INVISIBLE);

               }

               if (errorMessage != null)
                  errorMessage.setVisibility(View.GONE);
            } else if (contactsList != null && errorMessage != null) {

               contactsList.setVisibility(View.GONE);
               errorMessage.setVisibility(View.VISIBLE);
               errorMessage.setText(getBaseResources().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + pCredentials.userName);
            }
            break;

         case Phone:
         case All:
         case Favorites:

            Boolean hasContent = true;

            if (contactsAdapter != null){
               contactsList.setAdapter(contactsAdapter);
               ((BaseAdapter) contactsList.getAdapter()).notifyDataSetChanged();
            }
            else
            {
               hasContent = false;
               if(emptyContactsView != null) {
                  ((TextView) emptyContactsView).setText(getBaseResources().getString(R.string.empty_search_result));
                  this.emptyContactsView.setVisibility(View.VISIBLE);
               }
            }

            if (contactsList != null) {
               if (hasContent)
                  contactsList.setVisibility(View.VISIBLE);
               else
                  contactsList.setVisibility(View.INVISIBLE);

            }

            if (errorMessage != null)
               errorMessage.setVisibility(View.GONE);
            break;
      }

      // Restores only into a visible list with an adapter, and only when the saved row exists in
      // the new data. With 40 saved and a new list of 30 rows, the list stays at the top.
      if (contactsList != null && contactsList.getVisibility() == View.VISIBLE)
      {
         int lastPosition = getLastPosition(pFilter);
         if(lastPosition != -1 && contactsList.getAdapter() != null && contactsList.getAdapter().getCount() > lastPosition)
            contactsList.setSelection(lastPosition);
      }

      // Rebuilding above sets the list visible, so a hidden main pane is hidden again here.
      if( mainPaneHidden )
         hideMainPane();
   }

   /**
    * Reads the current view filter from the contacts handler and rebuilds under the lock. Passing
    * null loads the handler's contacts; any other array is shown as given.
    */
   public void updateContacts(Contact[] contacts)
   {
      CLock.getInstance().myLock();
      try
      {
         NetworkMonitor.HistoryFilter listView = getApp().contactsHandler.getContactView();
         updateContent(listView, contacts, false);
      } finally
      {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Like updateContacts, but always rebuilds from the handler's forced contacts.
    */
   public void refreshContacts() {
      CLock.getInstance().myLock();
      try
      {
         NetworkMonitor.HistoryFilter listView = getApp().contactsHandler.getContactView();
         updateContent(listView, null, true);
      } finally
      {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * When not visible it returns without calling super. Otherwise it loads, runs the base refresh,
    * then refreshes the header. A fragment in the detail pane then sets its title over the action
    * bar title.
    */
   @Override
   public void refreshPage(boolean bVisible) {

      TraceLog.info("FRAGMENT", "[" + getClass().getName() + "] Refresh Contacts -> bVisible: " + bVisible);

      if (!bVisible)
         return;

      checkPermissionAndLoad(bVisible);

      super.refreshPage(bVisible);

      if (contactListFragment != null)
         contactListFragment.refreshPage(bVisible);

      BaseFragment detailFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.detail_pane);
      if (detailFragment != null) {
         getBaseActivity().getSupportActionBar().setTitle(detailFragment.mTitle);
      }
   }

   /**
    * Skips the update only when both the new query and the previous search text are empty, so
    * clearing an active search still reloads the list. For example, "ann" followed by "" clears
    * the filter. Returning false lets the SearchView carry out its default action.
    */
   @Override
   public boolean onQueryTextSubmit(String query) {
      if (query != null && (!query.isEmpty() || !searchText.isEmpty() )) {
         getApp().contactsHandler.setFilter(query);
         searchText = query;
         updateContacts(null);
      }
      return false;
   }

   /**
    * Follows the same rule as submit, so each keystroke refilters the list. Typing "" while
    * searchText is "" does nothing.
    */
   @Override
   public boolean onQueryTextChange(String newText) {
      if (newText != null && (!newText.isEmpty() || !searchText.isEmpty() ) ) {
         getApp().contactsHandler.setFilter(newText);
         searchText = newText;
         updateContacts(null);
      }
      return false;
   }

   /**
    * Only an OK result with this request code is handled, and the picked contact's URI is just
    * logged.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Log the picked contact on an OK result
      if (resultCode == Activity.RESULT_OK)
      {
         if (requestCode == 1983212)
         {
            Uri contactData = data.getData();
            TraceGuard.logFormatted(this, "contactData = %s", contactData);
         }
      }
   }

   /**
    * On a small screen the footer is hidden while the keyboard is open. getDimension returns
    * pixels, and dividing by density gives dp. With density 2.0, a 1280 px display is 640 dp;
    * against a 600 dp limit the footer stays. The header fragment's answer is returned, and super
    * is used only when there is no header.
    */
   @Override
   public boolean onKeyboardVisibilityChanged(boolean opened) {

      if (contactListFragment != null) {

         // check if we are a small screen - i.e. large font selected or a low resolution screen.
         Display display = getActivity().getWindowManager().getDefaultDisplay();
         Point size = new Point();
         display.getSize(size);

         // The dimension is turned back into dp and compared with the display height in dp.
         float smallScreenHeightDp = getResources().getDimension(R.dimen.small_screen_height)/getResources().getDisplayMetrics().density;

         if(size.y / getResources().getDisplayMetrics().density <= (int) (smallScreenHeightDp)) {
            View view = getView();
            if (view != null) {
               View footer = view.findViewById(R.id.footer_pane);

               if (opened) {
                  footer.setVisibility(View.GONE);
               } else {
                  footer.setVisibility(View.VISIBLE);
               }
            }

         }

         return contactListFragment.onKeyboardVisibilityChanged(opened);
      }

      return super.onKeyboardVisibilityChanged(opened);
   }

   /**
    * Matches the four labels without regard to case. An unknown name leaves the view unchanged but
    * still reports the status text with that name. The list is not rebuilt here; the next update
    * or refresh shows the new view.
    */
   public void setContactFilter(String filterName) {
      if (filterName.equalsIgnoreCase("Favorites"))
         getApp().contactsHandler.setContactView(NetworkMonitor.HistoryFilter.Favorites);
      else if (filterName.equalsIgnoreCase("Phone"))
         getApp().contactsHandler.setContactView(NetworkMonitor.HistoryFilter.Phone);
      else if (filterName.equalsIgnoreCase("VOIP Users"))
         getApp().contactsHandler.setContactView(NetworkMonitor.HistoryFilter.Voip);
      else if (filterName.equalsIgnoreCase("ALL Contacts"))
         getApp().contactsHandler.setContactView(NetworkMonitor.HistoryFilter.All);

      getApp().userAccountHandler.reportStatus(getResources().getString(R.string.toast_contact_filter_set) + "\n" + filterName, 0, 0);
   }

   /**
    * A host that does not implement the listener fails here at attach time rather than later on a
    * contact tap.
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);

      if (!(context instanceof OnDisplayDetailFragmentListener)) {
         throw new ClassCastException(context.toString()
                 + " must implement " + getClass().getName() + ".OnItemSelectedListener");
      }

      m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
   }

   @Override
   public void onDetach() {
      super.onDetach();

      // Clearing the reference stops a detached fragment from holding on to its host.
      m_onItemSelectedListener = null;
   }

   /**
    * The handler is reset before refreshContacts so the reload runs with this screen's filter and
    * screen kind.
    */
   @Override
   public void onResume() {
      super.onResume();

      TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "] onResume()");

      // the dialer leaves its reverse match, digits and loaded contacts behind
      getApp().contactsHandler.setReverseMatch(false);
      getApp().contactsHandler.setFilter(searchText);
      getApp().contactsHandler.setScreenKind(AppPhoneDataControl.ScreenKind.Contacts);

      refreshContacts();

      // Update name in actionbar for current fragment
      getBaseActivity().getSupportActionBar().setTitle(mTitle);
   }

   @Override
   public void onPause() {
      // The contacts handler is stopped before the base pause runs; onResume sets it up again.
      getApp().contactsHandler.stop();
      super.onPause();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // The view already exists at this point, so the first load can fill the list. It runs with
      // the handler's active flag cleared and before the base class handling.
      getApp().contactsHandler.setActive(false);
      checkPermissionAndLoad(true);
      super.onActivityCreated(savedInstanceState);
   }

   /**
    * Pops the detail back stack. When exactly one entry is left, the empty-detail placeholder is
    * shown again because popping it empties the pane. It returns true only when a pop was
    * requested, so with no entries Back is left to the host. A failing pop is logged and reported
    * as not handled.
    */
   @Override
   public boolean onBackPressed() {

      Boolean bPressed = false;

      int fragmentCount = getChildFragmentManager().getBackStackEntryCount();

      if (emptyDetailText != null && fragmentCount == 1) {
         emptyDetailText.setVisibility(View.VISIBLE);
      }

      if (fragmentCount > 0) {

         try {
            getChildFragmentManager().popBackStack();
            bPressed = true;
         } catch (Exception e) {

            TraceLog.debug("CONTACTS", "onBackPressed() Failed -> error: " + e.getMessage());
         }
      }

      return bPressed;
   }

   /**
    * Only in portrait are the header, list and empty view hidden and the flag set, and only when
    * the view exists. In landscape only the dialpad button is hidden.
    */
   @Override
   public void hideMainPane() {

      if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         if (getView() != null)
         {
            View paneView = getView().findViewById(R.id.header_pane);
            if (paneView != null)
            {
               paneView.setVisibility(View.GONE);
            }

            paneView = getView().findViewById(R.id.ListViewMultipleContact);
            if (paneView != null)
            {
               paneView.setVisibility(View.GONE);
            }

            if (emptyContactsView != null)
               emptyContactsView.setVisibility(View.GONE);

            // Set only when the views could actually be hidden, so updateContent hides them again
            // after a rebuild.
            mainPaneHidden = true;
         }
      }

      dialpadButton.setVisibility(View.INVISIBLE);
   }

   /**
    * Restores the dialpad, header and list. The empty-contacts view stays hidden until
    * updateContent shows it again.
    */
   @Override
   public void showMainPane() {

      dialpadButton.setVisibility(View.VISIBLE);

      if (getView() != null)
      {
         View paneView = getView().findViewById(R.id.header_pane);
         if (paneView != null)
         {
            paneView.setVisibility(View.VISIBLE);
         }

         paneView = getView().findViewById(R.id.ListViewMultipleContact);
         if (paneView != null)
         {
            paneView.setVisibility(View.VISIBLE);
         }

         mainPaneHidden = false;
      }
   }
}
