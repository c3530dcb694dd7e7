/*
 * Serves as a shared data hub for contacts, call history, SMS, push messages, payment results and
 * SIM or network roaming checks. It turns results from content providers and asynchronous stores
 * into cached lists and broadcast intents. Callers run setDependencies, then setScreenKind to
 * start observers and the throttled scheduler, and stop to tear them down and save the chosen
 * contact view. The cached contact list is never built on the caller's thread: getContacts,
 * cacheContacts and the observers post into a ThrottledScheduler, whose Timer thread runs
 * loadContacts, which publishes the result with its view and filter under contactsLock and then
 * broadcasts. Call log data moves through Idle, Resolving and Resolved under callLogLock; once
 * resolved, repeated calls are grouped and an avatar lookup walks the grouped numbers one at a
 * time before names are filled in. SMS, push and payment callbacks mostly store the latest result
 * in a field and broadcast a matching intent.
 */
package app.comms;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.Overview.StateRegister;
import GarleLin.Payment.IPayment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentRedirectParameter;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.calllog.CallLogManager;
import app.calllog.Callback;
import app.calllog.ContactEnrichment;
import app.calllog.ContactMatcher;
import app.calllog.PhoneNumber;
import app.contacts2.Contact;
import app.contacts2.NotiboxListener;
import app.calls.ContactDataSource;
import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipBlast.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import shared.MobileVoip.MobileApplication;

public class AppPhoneDataControl implements NetworkMonitor, ContactBook.ContactsLoadCallback, Callback, ContactBook.ContactBookListener, NotiboxListener, IPayment, INotiboxMessage {

    /**
     * Index into callLogEntries of the number whose avatar match is in flight; resetCallLogCursor
     * sets it to 0 and resolveNextCachedMatch advances it.
     */
    private int cachedMatchIndex;

    private Context context;
    private ConfigStore settings;
    private ContactBook contactBook;

    private CallLogObserver callLogObserver;

    /**
     * Raw entries from the last call log resolve, searched by getHistoryCalls; guarded by
     * callLogLock together with callLogEntries and callLogState.
     */
    private ArrayList<CallLogManager.CallLogEntry> callLogs = new ArrayList<>();
    /**
     * Messages updated before their insert returned an id; onTimedChanged removes each one and
     * replays its update once the id is known.
     */
    private ArrayList<SmsStorage.SmsMessage> pendingSmsInserts = new ArrayList<>();
    /**
     * Call log grouped so that consecutive calls with one number form one item; filled by
     * onCallLogResolved and later named by the avatar walk.
     */
    private ArrayList<HistoryItem> callLogEntries = new ArrayList<>();
    /**
     * Last conversation list delivered by any ConversationManager callback; getSmsConversations
     * returns it as is.
     */
    private ArrayList<ConversationManager.Conversation> smsThreads = new ArrayList<>();
    private ArrayList<SmsStorage.SmsMessage> smsList = new ArrayList<>();
    /**
     * Cached push messages; replaced by onMessagesLoaded and appended to by onMessageChanged, both
     * under pushLock.
     */
    private ArrayList<NotiboxMessage> pushMessages = new ArrayList<>();

    /**
     * Redirect target from the last IPaymentStartPaymentRedirect; redirectParameters holds its
     * form fields, and both are read back by the getPaymentRedirect methods.
     */
    private String getPaymentRedirectUrlValue = "";
    private ArrayList<PaymentRedirectParameter> redirectParameters = new ArrayList<>();
    private ArrayList<PaymentAllowedMethod> allowedPaymentMethods = new ArrayList<>();

    private PaymentCurrency paymentCurrency;

    /**
     * When true, matchesFilter searches the organisation field (keypad digits or dial number)
     * instead of the name, and an empty filter then matches nothing.
     */
    private boolean reverseMatch = false;

    private ContactEnrichment contactEnricher;
    private Contact[] contacts = null;
    /**
     * View the UI asked for; loadedContactView records which view the cached contacts array was
     * actually built for.
     */
    private HistoryFilter contactView = HistoryFilter.All;

    /**
     * Idle means no resolve is running and none is cached, Resolving means one was requested, and
     * Resolved means callLogs and callLogEntries hold results.
     */
    private ResolveState callLogState = ResolveState.Idle;

    private MobileApplication application = null;

    /**
     * Debounces contact reloads per group id on its own Timer thread; stop halts it and
     * setScreenKind creates a new timer.
     */
    private ThrottledScheduler scheduler = new ThrottledScheduler();

    /**
     * Number the call log avatar walk is waiting on; onContactsLoaded advances the walk only when
     * the reported name equals it.
     */
    private String pendingCacheKey = null;

    /**
     * Number of the most recent requestAvatar call; a match result for it triggers AVATAR_LOADED.
     */
    private String avatarKey = "";

    private String lookupName = null;

    /**
     * Filter the cached contacts array was built with; compared with filter to decide whether a
     * reload is needed.
     */
    private String loadedFilter = "";

    /**
     * Dial prefix for the SIM country, computed lazily by resolveCountryRoute and used by
     * isRoamingNumber.
     */
    private String dialPrefix = null;

    private String filter = "";
    /**
     * Set by setFilter; true routes phone and voip loads to the V2 loaders, which list one entry
     * per matching number and nothing for an empty filter.
     */
    private Boolean useV2Loader = false;

    /**
     * Contact info from the matcher, keyed by the name the match result reports; read and written
     * under callLogLock.
     */
    private HashMap<String, ContactBook.ContactInfo> avatarCache = new HashMap<>();

    private HistoryFilter loadedContactView;
    private ContactsObserver contactsObserver;
    private SmsStorage smsStorage;
    private NotiboxWriter pushStorage;
    private ConversationManager conversationManager;


    /**
     * Guards callLogs, callLogEntries, callLogState, avatarCache and the avatar walk fields.
     */
    private final Object callLogLock = new Object();
    private final Object unusedLock = new Object();
    private Object smsLock = new Object();
    /**
     * Guards the cached contacts together with their loaded view and filter, and the scheduler
     * start and stop checks.
     */
    private final Object contactsLock = new Object();
    /**
     * Serialises push message callbacks and changes to pushMessages.
     */
    private final Object pushLock = new Object();



    /**
     * Active screen; it picks the broadcast loadContacts sends and whether a stored contact view
     * is restored.
     */
    private ScreenKind screenKind = ScreenKind.Unknown;

    /**
     * Runnable posted under group "CL"; it runs loadContacts on the scheduler's Timer thread, not
     * on the thread that asked for the reload.
     */
    private final Runnable broadcast = new Runnable() {
        @Override
        public void run() {
            loadContacts();
        }
    };


    /**
     * Creates the SMS, conversation and push stores with this object as their result listener and
     * points the shared contact source at the context. settings, contactBook and contactEnricher
     * stay null until setDependencies.
     */
    public AppPhoneDataControl(Context pContext, MobileApplication application) {
        this.context = pContext;
        this.application = application;

        this.smsStorage = new SmsStorage(context, this);
        conversationManager = new ConversationManager(this);
        pushStorage = new NotiboxWriter(pContext, this);
        ContactDataSource.getInstance().setContext(pContext);

        // With the initial Idle state this leaves the call log unresolved until the first request.
        setActive(false);
    }

    /**
     * In normal mode a null or empty filter matches everything; otherwise the upper-cased name
     * must contain the upper-cased filter, so "an" matches "Joanna". In reverse mode an empty
     * filter matches nothing and the organisation is searched instead, so "26" matches "266".
     */
    private boolean matchesFilter(String nm, String organisation, String filter) {
        return reverseMatch ? filter != null && !filter.isEmpty() && organisation.toUpperCase().contains(filter.toUpperCase()) : filter == null || filter.isEmpty() || nm.toUpperCase().contains(filter.toUpperCase());
    }

    /**
     * The view and filter are read into locals first, so a filter changed during the load still
     * differs from loadedFilter afterwards and causes another reload.
     */
    private void loadContacts() {
        HistoryFilter loadView = contactView;
        String loadFilter = this.filter;

        TraceLog.verbose("APPPHONEDATACTRL", "[" + this.getClass().getName() + " - " + screenKind.toString() + "] loadContacts() -> loadView: " + loadView.toString() + " filter: " + loadFilter);

        ArrayList<Contact> contactList = new ArrayList<>();

        switch (loadView) {
            case All:
                // For the All view with an empty, non-null filter, favourites are loaded first so
                // they head the list; the full phone list that follows lists starred contacts
                // again, while the voip favourites call adds nothing.
                if (loadFilter != null && loadFilter.isEmpty()) {
                    loadPhoneContacts(contactList, loadFilter, true);
                    loadVoipContactsFiltered(contactList, loadFilter, true);
                }
                loadPhoneContacts(contactList, loadFilter, false);
                loadVoipContactsFiltered(contactList, loadFilter, false);
                break;
            case Voip:
                loadVoipContactsFiltered(contactList, loadFilter, false);
                break;
            case Phone:
                loadPhoneContacts(contactList, loadFilter, false);
                break;
            case Favorites:
                loadPhoneContacts(contactList, loadFilter, true);
                loadVoipContactsFiltered(contactList, loadFilter, true);
                break;
            default:
                break;
        }

        // The array, view and filter are published together under contactsLock so they stay
        // consistent for readers; an empty result is stored as null, which readers treat as not
        // loaded.
        synchronized (contactsLock) {
            if (contactList.size() > 0) {
                contacts = new Contact[contactList.size()];
                contactList.toArray(contacts);
            } else {
                contacts = null;
            }

            loadedContactView = loadView;
            loadedFilter = loadFilter;
        }

        // The Contacts screen uses separate actions for filtered and unfiltered results; Messages
        // and Dialer always send their filter action, and Unknown sends nothing.
        switch (screenKind) {
            case Contacts:
                if (loadFilter != null && !loadFilter.isEmpty())
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", loadView);
                else
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", loadView);
                break;
            case Messages:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", loadView);
                break;
            case Dialer:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", loadView);
                break;
            default:
                break;
        }
    }

    /**
     * Lists one Contact per phone row that matches the filter by name, keypad digits of the name,
     * raw number or formatted number; a null or empty filter adds nothing.
     */
    private void loadPhoneContactsV2(ArrayList<Contact> pContacts, String filter) {
        // TraceGuard logging is wrapped in the CLock lock and unlock pair, here and throughout
        // this class.
        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "loadPhoneContactsV2 -> filter=%s ", filter);
        } finally {
            CLock.getInstance().myUnlock();
        }


        // Without READ_CONTACTS on API 23 and later nothing is added, and the caller's list is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                    TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + " - " + screenKind.toString() + "] loadPhoneContactsV2() -> We've not been granted the READ_CONTACTS permission");
                    return;
                }
            }
        }

        // Keeps the raw filter for the name and raw-number tests, because filter is replaced by
        // its formatted form just below.
        String firstname = filter;
        String[] QueryProjection;
        ContactDataSource ds = ContactDataSource.getInstance();

        Cursor phones = null;
        QueryProjection = new String[]{ds.getContactIdColumn(), ds.getDisplayNameColumn(), ds.getNumberColumn(), ds.getTypeColumn() };
        // From here filter holds the formatted number, which is compared only against
        // formattedNumber.
        filter = Contact.formatPhoneNumber(filter, true);

        try{
            if((firstname == null) || (firstname.isEmpty())) {
                return;
            }

            if(context != null) {
                // There is no selection, so every phone row is read and filtered in memory, in
                // name-then-number order.
                phones = context.getContentResolver().query(ds.getPhoneContentUri(), QueryProjection, null, null, ds.getDisplayNameColumn() + "," + ds.getNumberColumn() + " ASC");
            }

            if (phones != null && phones.getCount() > 0) {
                while (phones.moveToNext()) {
                    String name = phones.getString(phones.getColumnIndex(ds.getDisplayNameColumn()));
                    String contactId = phones.getString(phones.getColumnIndex(ds.getContactIdColumn()));
                    String Labelstr = getPhoneTypeLabel(phones);
                    String Phone = phones.getString(phones.getColumnIndex(ds.getNumberColumn()));

                    Contact contact = new Contact();
                    contact.setSortName(name);


                    // Keypad conversion turns letters into digits, so "Ann" becomes "266";
                    // non-digits are then stripped and the result is stored as the organisation
                    // for reverse matching.
                    String ph = PhoneNumberUtils.convertKeypadLettersToDigits(name);
                    if(ph != null && !ph.isEmpty()) {
                        contact.setOrganization(ph.replaceAll("[^0-9]", ""));
                    }

                    contact.setContactId(contactId);
                    // The contact is hidden when isRoamingNumber returns true for this row's
                    // number.
                    contact.setHidden(isRoamingNumber(Phone));
                    Contact.ContactPhone cp = contact.addLabeledNumber(Phone, Labelstr);

                    // A row is kept if any of three tests passes: a name or keypad match through
                    // matchesFilter, the raw number without spaces containing the raw filter, or a
                    // non-empty formatted number containing the formatted filter.
                    if(matchesFilter(contact.getSortName(), contact.getOrganization(), firstname) || cp.number.replaceAll(" ","").contains(firstname) || (!cp.formattedNumber.isEmpty() && cp.formattedNumber.contains(filter)) ) {
                        contact.setPhoneType(Contact.PhoneType.Phone);
                        addContactToList(pContacts, contact);
                    }
                }
            }

        } catch(Throwable tr) {
            // Any failure ends the scan, but rows already added stay in the caller's list.
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this, "%s", tr);
            } finally {
                CLock.getInstance().myUnlock();
            }
            TraceLog.debugWithCause("MobileVoip", "", tr);
        } finally {
            // The cursor is closed on every path, including the early return for an empty filter.
            if(phones != null) {
                phones.close();
            }
        }

    }

    /**
     * Converts voip book records into Contacts, optionally narrowed by a name substring and a
     * number substring; a favourites request returns without adding anything.
     */
    private void loadVoipContacts(ArrayList<Contact> pContacts, String firstname, boolean favorites, String phone) {
        if(favorites) {
            return;
        }

        final String uppercaseFirstname;

        // The snapshot of the book is taken while CLock is held.
        CLock.getInstance().myLock();
        final ContactBook.ContactRecord[] voipContacts;
        try {
            voipContacts = this.contactBook.getContacts();
        } finally {
            CLock.getInstance().myUnlock();
        }

        // A null name means no name filtering; an empty name has the same effect through the
        // compareTo check below.
        final boolean isSearch;
        if(firstname != null) {
            uppercaseFirstname = firstname.toUpperCase();
            isSearch = true;
        } else {
            uppercaseFirstname = null;
            isSearch = false;
        }

        for(ContactBook.ContactRecord voipContact : voipContacts) {
            if(isSearch && firstname.compareTo("") != 0) {
                    // The name search ignores case and covers first, middle and last name; a
                    // record that matches none of them is skipped.
                    if(!voipContact.firstName.toUpperCase().contains(uppercaseFirstname) &&
                       !voipContact.middleName.toUpperCase().contains(uppercaseFirstname) &&
                       !voipContact.lastName.toUpperCase().contains(uppercaseFirstname)) {
                        continue;
                    }
            }


            boolean found;

            // With a number filter, a record with no number containing it is skipped, and the loop
            // below adds only the numbers that match.
            if (phone != null && !phone.contentEquals("")) {
                found = false;
                for (ContactBook.ContactRecord.PhoneNumber no : voipContact.numbers) {
                    if (no.number.contains(phone))
                        found = true;
                }
                if (!found) {
                    continue;
                }
            }

            Contact contact = new Contact();

            // The sort name runs first, last, middle when a last name exists, for example "Ann Lee
            // M"; otherwise it is first and middle.
            if(voipContact.lastName != null && voipContact.lastName.compareTo("") != 0) {
                contact.setSortName(voipContact.firstName + " " + voipContact.lastName + " " + voipContact.middleName);
            } else {
                contact.setSortName(voipContact.firstName + " " + voipContact.middleName);
            }

            for(ContactBook.ContactRecord.PhoneNumber no : voipContact.numbers) {
                if (phone == null || phone.contentEquals("") || no.number.contains(phone))
                    contact.addLabeledNumber(no.number,no.type.name());
            }

            contact.setPhoneType(Contact.PhoneType.Voip);
            addContactToList(pContacts, contact);
        }
    }

    /**
     * Adds one Contact per matching number, so a record with two matching numbers appears twice; a
     * null or empty filter adds nothing because every record is skipped.
     */
    private void loadVoipContactsV2(ArrayList<Contact> pContacts, String filter) {
        final ContactBook.ContactRecord[] voipContacts;

        CLock.getInstance().myLock();
        try {
            voipContacts = this.contactBook.getContacts();
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Formatted form of the filter, compared against each number's account-formatted form.
        String num = Contact.formatPhoneNumber(filter, true);

        for(ContactBook.ContactRecord voipContact : voipContacts) {

            if(filter == null || filter.contentEquals("")) {
                continue;
            }

            for(ContactBook.ContactRecord.PhoneNumber no: voipContact.numbers) {
                String formattedNumber = Contact.formatForCurrentAccount(no.number);

                // A number is kept on a display name or dial number match through matchesFilter, a
                // raw number without spaces containing the filter, or a formatted number
                // containing the formatted filter.
                if(matchesFilter(voipContact.getDisplayName(), voipContact.getDialNumber(), filter) || no.number.replaceAll(" ", "").contains(filter) || (!formattedNumber.isEmpty() && formattedNumber.contains(num))) {

                    no.number.replaceAll(" ","");

                    Contact contact = new Contact();
                    contact.setSortName(voipContact.getDisplayName());
                    contact.setOrganization(voipContact.getDialNumber());
                    contact.addLabeledNumber(no.number, no.type.name());
                    contact.setPhoneType(Contact.PhoneType.Voip);

                    addContactToList(pContacts, contact);
                }
            }


        }


    }

    /**
     * Advances the avatar walk to the next entry whose number has at least 3 characters and
     * requests its match. Once the walk passes the end, cached names are copied into the entries
     * and CALL_LOG_CHANGED is sent. Callers already hold callLogLock.
     */
    private void resolveNextCachedMatch() {
        cachedMatchIndex += 1;

        while(cachedMatchIndex < callLogEntries.size()) {
            pendingCacheKey = callLogEntries.get(cachedMatchIndex).number;

            // Numbers shorter than 3 characters would be refused by requestAvatar, so they are
            // skipped; entries "12", null and "5551" lead straight to the third.
            if(pendingCacheKey == null || pendingCacheKey.length() < 3) {
                cachedMatchIndex++;
            } else {
                requestAvatar(pendingCacheKey);
                break;
            }
        }
        // Reached only after every entry has been visited; with 3 entries the walk finishes when
        // the index reaches 3.
        if(cachedMatchIndex == callLogEntries.size()) {
            // Entries with no cached result keep the name they got when the call log was grouped.
            for(HistoryItem entrie : callLogEntries) {
                ContactBook.ContactInfo info = getCachedAvatar(entrie.number);
                if(info != null) {
                    entrie.name = info.name;
                }

            }

            TraceLog.verbose("APPPHONECRTL", "[nextCachedMatchResolve] Sending BROADCASTID_CALL_LOG_CHANGED (" + callLogEntries.size() + ")");

            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
            context.sendBroadcast(intent);
        }

    }

    private void addContactToList(ArrayList<Contact> pContacts, Contact pContact) {
        pContacts.add(pContact);
    }

    /**
     * The selected view travels as the SelectedFilterView extra so receivers can tell which view
     * the list belongs to.
     */
    private void broadcastContactsChanged(String pBroadCastEvent, HistoryFilter pSelectedFilterView) {
        Intent intent = new Intent(pBroadCastEvent);
        intent.putExtra("SelectedFilterView", pSelectedFilterView);

        TraceLog.verbose("APPPHONEDATACTRL", "[" + this.getClass().getName() + " - " + screenKind.toString() + "] broadcastContactsChanged() -> broadCastEvent: <" + pBroadCastEvent + "> eSelectedFilter: " + pSelectedFilterView);

        context.sendBroadcast(intent);
    }

    /**
     * Group "CL" with a 5 ms delay: a new request cancels a reload that has not started yet, so a
     * burst of requests collapses into one loadContacts.
     */
    private void scheduleContactsReload() {
        scheduler.post("CL", broadcast, 5);
    }

    public void refreshContacts() {
        scheduleContactsReload();
    }

    /**
     * The one-argument form switches back to the default loader.
     */
    public void setFilter(String pFilter) { this.setFilter(pFilter, false); }

    /**
     * Only stores the values; nothing reloads until getContacts, findContacts, cacheContacts or
     * refreshContacts runs.
     */
    public void setFilter(String pFilter, boolean useNewLoader) {
        this.filter = pFilter;
        this.useV2Loader = useNewLoader;
    }

    public Bitmap getContactPhoto(String phoneNumber) {
        return (ContactDataSource.getInstance().loadContactPhoto(phoneNumber));
    }

    /**
     * This must run after setDependencies, because settings, contactBook and contactEnricher are
     * used without null checks.
     */
    public void setScreenKind(final ScreenKind pScreen) {
        // The route is resolved before observers start, so isRoamingNumber has a dial prefix for
        // the first load.
        screenKind = pScreen;
        resolveCountryRoute();

        synchronized (contactsLock) {
            // A new Timer lets posts schedule again after an earlier stop.
            scheduler.restartTimer();
            contactBook.addListener(this);
        }

        // Handlers are bound to the calling thread's looper, so observer callbacks run on that
        // thread.
        callLogObserver = new CallLogObserver(new Handler());
        contactsObserver = new ContactsObserver(new Handler());

        // Call log changes are observed only when READ_CALL_LOG is granted; otherwise the call log
        // refreshes only on request.
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        } else {
            TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CALL_LOG permission");
        }

        boolean hasContacts = true;
        if (context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
            hasContacts = false;
        }

        // The contact provider observer, registered through the shared source, needs
        // READ_CONTACTS.
        if (hasContacts) {
            ContactDataSource.getInstance().registerContactObserver(contactsObserver);
        }


        if (pScreen == ScreenKind.Contacts) {

            // preset the last stored state of the contacts view
            try {
                // Favorites is the default when nothing is stored; a stored value that matches no
                // view leaves contactView unchanged.
                String strOut = this.settings.getString("contactsView", HistoryFilter.Favorites.toString());
                if (strOut != null && strOut.compareTo("") != 0) {
                    HistoryFilter view = HistoryFilter.All;
                    if (strOut.compareTo(view.toString()) == 0) {
                        contactView = view;
                    } else {
                        view = HistoryFilter.Favorites;
                        if (strOut.compareTo(view.toString()) == 0) {
                            contactView = view;
                        } else {
                            view = HistoryFilter.Voip;
                            if (strOut.compareTo(view.toString()) == 0) {
                                contactView = view;
                            } else {
                                view = HistoryFilter.Phone;
                                if (strOut.compareTo(view.toString()) == 0) {
                                    contactView = view;
                                }
                            }
                        }
                    }
                }
            } catch(Throwable tr) {
                TraceLog.debugWithCause("mobilevoip", "", tr);
            }

        } else {
            // Every other screen starts from the All view.
            contactView = HistoryFilter.All;
        }

        // The enricher is released on each screen change, as ContactsLoadTask does on full
        // reloads.
        contactEnricher.release();
    }

    /**
     * Undoes setScreenKind: unregisters both observers, stops the scheduler so queued and later
     * posts are dropped, saves the view for the next Contacts screen and detaches from the voip
     * book.
     */
    public void stop() {

        if (callLogObserver != null)
            context.getContentResolver().unregisterContentObserver(callLogObserver);


        if (contactsObserver != null)
            context.getContentResolver().unregisterContentObserver(contactsObserver);

        synchronized (contactsLock) {

            scheduler.stopTimer();
            settings.setString("contactsView", contactView.toString());

            contactBook.removeListener(this);
        }
    }

    /**
     * Synchronously lists every contact by display name, ignoring case, with only its first phone
     * number ("" if none). It uses neither the cached contacts nor the scheduler.
     */
    public ArrayList<Contact> loadContactsHeadless() {
        ArrayList<Contact> lstOut = new ArrayList<>();

        // Without READ_CONTACTS on API 23 and later an empty list is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                    TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
                    return lstOut;
                }
            }
        }


        try {
            ContentResolver cr = context.getContentResolver();
            Cursor phones;

            // Get all contacts
            phones = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");


            if (phones != null) {
                if (phones.moveToFirst()) {
                    do {
                        String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // only the first phone number of the contact is used
                        Cursor phoneNumberCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                        // Each contact costs one extra query, and a contact with no phone row gets
                        // an empty number.
                        String phoneNumber = "";
                        if (phoneNumberCursor != null) {
                            if (phoneNumberCursor.moveToFirst()) {
                                String pPhoneNumber = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if (pPhoneNumber != null) {
                                    phoneNumber = pPhoneNumber;
                                }
                            }
                            phoneNumberCursor.close();
                        }


                        Contact contact = new Contact();
                        contact.setSortName(name);
                        contact.addNumber(phoneNumber);

                        lstOut.add(contact);

                    } while (phones.moveToNext());
                }
                phones.close();
            }


        } catch (Exception ex) {
            // A failure is reported as an analytics event with the exception message, and the
            // contacts gathered so far are still returned.
            if(MobileApplication.instance != null) {
                MobileApplication.instance.getStatsTracker().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Contacts), context.getResources().getString(R.string.AnalyticsEventAction_LoadContactsHeadless), ex.getMessage(), 1L);
            }
        }


        return lstOut;

    }

    /**
     * Routes by useV2Loader: the V2 loader ignores favorites, while the default query honours it.
     */
    public void loadPhoneContacts(ArrayList<Contact> pContacts, String firstname, boolean favorites) {
        if(useV2Loader) {
            loadPhoneContactsV2(pContacts, firstname);
        } else {
            queryPhoneContacts(pContacts, firstname, favorites, null, null);
        }
    }

    /**
     * Under the V2 loader the id list is ignored and only the name filter applies.
     */
    public void loadPhoneContactsByIds(ArrayList<Contact> pContacts, String firstname, boolean favorites, String[] contactIdsInStr) {
        if(useV2Loader) {
            loadPhoneContactsV2(pContacts, firstname);
        } else {
            queryPhoneContacts(pContacts, firstname, favorites, contactIdsInStr, null);
        }
    }

    /**
     * Builds a selection from the optional name, favourites, number and id filters, queries phone
     * rows sorted by name then number, and folds consecutive rows of one contact into a single
     * Contact with each distinct number. For firstname "an", favorites true and no phone, the
     * selection reads "name != '' and name like ?  and starred = 1 and number != ''" with the
     * argument "%an%".
     */
    public void queryPhoneContacts(ArrayList<Contact> contactsResult, String firstname, boolean favorites, String[] contactIdsInStr, String phone) {

        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s", firstname, favorites, contactIdsInStr);
        } finally {
            CLock.getInstance().myUnlock();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                    TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + " - " + screenKind.toString() + "] loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
                    return;
                }
            }
        }


        String QueryFilter;
        String onlyFavoritesFilter;
        String numberFilter;
        String QueryWhereClause;

        ContactDataSource ds = ContactDataSource.getInstance();

        // the filter values are passed as selection arguments
        ArrayList<String> selectionArgs = new ArrayList<>();

        // Name and number filters are bound as selection arguments wrapped in % for a substring
        // match; rows with an empty name or number are always excluded.
        if(firstname != null && firstname.compareTo("") != 0) {
            QueryFilter =  ds.getDisplayNameColumn() + " like ?  and ";
            selectionArgs.add("%" + firstname + "%");
        } else {
            QueryFilter = "";
        }

        if (favorites) {
            onlyFavoritesFilter = ds.getStarredColumn() + " = 1 and ";
        } else {
            onlyFavoritesFilter = "";
        }

        if(phone != null && !phone.contentEquals("")) {
            numberFilter =  ds.getNumberColumn() + " like ? and ";
            selectionArgs.add("%" + phone + "%");
        } else {
            numberFilter = "";
        }

        QueryWhereClause = ds.getDisplayNameColumn() + " != '' and " + QueryFilter + onlyFavoritesFilter + numberFilter + ds.getNumberColumn() + " != '' ";

        // Ids are written into the SQL text as given rather than bound as arguments, so each must
        // already be a valid SQL value; {"4","9"} appends " and id in (4, 9)".
        if (contactIdsInStr != null) {
            String sIn = " and " + ds.getContactIdColumn() + " in (";
            boolean first = true;
            for (String s : contactIdsInStr) {
                if (!first) {
                    sIn = sIn + ", ";
                }
                sIn = sIn + s;
                first = false;
            }
            sIn = sIn + ")";
            QueryWhereClause = QueryWhereClause + sIn;
        }

        String[] QueryProjection = new String[]{ds.getContactIdColumn(), ds.getDisplayNameColumn(), ds.getNumberColumn(), ds.getTypeColumn(), ds.getLabelColumn() };

        Cursor phones = null;
        try {
            if (context != null) {
                // Selection arguments are passed only when at least one ? was added, and null
                // otherwise.
                phones = context.getContentResolver().query(ds.getPhoneContentUri(), QueryProjection, QueryWhereClause, selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]), ds.getDisplayNameColumn() + "," + ds.getNumberColumn() + " ASC");
            }

            if (phones != null && phones.getCount() > 0) {

                Contact contact = null;
                String prevContactId = null;
                String prevPhoneNumber = null;
                String displayName = null;

                while (phones.moveToNext()) {

                    displayName = phones.getString(phones.getColumnIndex(ds.getDisplayNameColumn()));
                    String contactId = phones.getString(phones.getColumnIndex(ds.getContactIdColumn()));
                    String phoneTypeLabel = getPhoneTypeLabel(phones);

                    // contacts are grouped by contact id or by display name
                    String sCurrentValue;
                    // The grouping key is the contact id when the data source reports itself
                    // enabled, and the display name otherwise.
                    if(ds.isEnabled()) {
                        sCurrentValue = contactId;
                    } else {
                        sCurrentValue = displayName;
                    }
                    // A new key closes the previous Contact and opens a new one, so the
                    // name-then-number sort must keep each contact's rows together.
                    if(prevContactId == null || sCurrentValue.compareTo(prevContactId) != 0) {

                        if (contact != null) {
                            contact.setPhoneType(Contact.PhoneType.Phone);
                            addContactToList(contactsResult, contact);
                        }

                        contact = new Contact();
                        contact.setSortName(displayName);
                        contact.setContactId(contactId);
                        // Both flags come from the request, not from the row, so a query that is
                        // not for favourites marks every contact as not starred.
                        contact.setPrimary(favorites);
                        contact.setStarred(favorites);
                        prevPhoneNumber = null;
                        prevContactId = sCurrentValue;
                    }

                    String phoneNumber = phones.getString(phones.getColumnIndex(ds.getNumberColumn()));
                    // A number repeated on adjacent rows of one contact is added once; rows
                    // (Ann,555), (Ann,555), (Ann,777) give two numbers.
                    if(prevPhoneNumber == null || prevPhoneNumber.compareTo(phoneNumber) != 0) {
                        if (contact != null) {
                            // Each distinct number overwrites the hidden flag, so the last one
                            // added decides it.
                            contact.setHidden(isRoamingNumber(phoneNumber));
                            contact.addLabeledNumber(phoneNumber, phoneTypeLabel);
                        }
                        prevPhoneNumber = phoneNumber;
                    }
                }

                // Adds the last open contact, which no change of key closed.
                if (contact != null) {
                    contact.setPhoneType(Contact.PhoneType.Phone);
                    addContactToList(contactsResult, contact);
                }
            }

        } catch (Throwable tr) {
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this, "%s", tr);
            } finally {
                CLock.getInstance().myUnlock();
            }

            TraceLog.debugWithCause("MobileVoip", "", tr);
        } finally {
            if (phones != null) {
                phones.close();
            }
        }

    }

    /**
     * Returns true when the number is too short, is not in international form, or starts with the
     * SIM's dial prefix once its leading 00 or + is removed. With prefix "12", "+12 345" becomes
     * "+12345", then "12345", so true; "0099 1" becomes "00991", then "991", so false.
     */
    boolean isRoamingNumber(String phoneNumber) {
        if(phoneNumber.length() < 2)
            return true;

        // Pattern.toString returns the regex source, so these calls act like replaceAll and
        // replaceFirst with the same expression.
        Pattern PATTERN = Pattern.compile("[^0-9\\+]");
        String pPhoneNumber = phoneNumber.replaceAll(PATTERN.toString(), "");

        if(pPhoneNumber.length() < 2)
            return true;

        boolean international = false;
        String prefix = pPhoneNumber.substring(0,2);
        if(prefix.compareTo("00") == 0) {
            international = true;
        } else {
            prefix = pPhoneNumber.substring(0,1);
            if (prefix.compareTo("+") == 0) {
                international = true;
            }
        }

        if(!international) {
            return true;
        }

        PATTERN = Pattern.compile("00");
        pPhoneNumber = pPhoneNumber.replaceFirst(PATTERN.toString(), "");

        PATTERN = Pattern.compile("\\+");
        pPhoneNumber = pPhoneNumber.replaceFirst(PATTERN.toString(), "");

        if(pPhoneNumber.startsWith(getDialPrefix()))
            return true;

        return false;
    }

    /**
     * Computed on first use; setScreenKind also recomputes it each time.
     */
    String getDialPrefix() {
        if (dialPrefix == null) {
            resolveCountryRoute();
        }
        return dialPrefix;
    }

    /**
     * Takes the SIM's country order from getSimCountryCode and uses the value of the settings
     * entry with the same order as the dial prefix. The loop stops at the first match and leaves
     * "" when entries exist but none matches.
     */
    void resolveCountryRoute() {

        int scc = getSimCountryCode();
        if (scc == -1) {
            dialPrefix = "";
        }

        for (ConfigStore.StoredEntry currententry : settings.getAllEntries()) {
            if (currententry.order == scc) {
                dialPrefix = currententry.value;
                break;
            } else {
                dialPrefix = "";
            }
        }
    }

    /**
     * Takes effect on the next load; nothing reloads here.
     */
    public void setReverseMatch(boolean reverse) {
        this.reverseMatch=reverse;
    }

    /**
     * The default loader passes favorites through, which makes it add nothing; V2 ignores
     * favorites.
     */
    void loadVoipContactsFiltered(ArrayList<Contact> pContacts, String firstname, boolean favorites) {
        if(useV2Loader) {
            loadVoipContactsV2(pContacts, firstname);
        } else {
            loadVoipContacts(pContacts, firstname, favorites, null);
        }
    }

    /**
     * Must run before setScreenKind; voipAccountService is accepted but not kept.
     */
    public void setDependencies(AppUserControlApi voipAccountService, ConfigStore settings, ContactBook contactBook, ContactEnrichment contactEnricher) {
        this.settings = settings;
        this.contactBook = contactBook;
        this.contactEnricher = contactEnricher;
    }

    /**
     * False both before the first load and after a load that found nothing, since an empty result
     * is stored as null.
     */
    public boolean hasLoadedContacts() {
        return (contacts != null);
    }

    /**
     * Starts an asynchronous delete of call log entries for the number in the date range;
     * completion arrives in onCallLogDeleted, which refreshes the call log.
     */
    public void searchCallLog(String number, Date from, Date until) {
        CallLogManager.instance.deleteCallLogsAsync(this, number, from, until);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Query results
    //////////////////////////////////////////////////////////////////////////

    public ContactBook.ContactInfo getCachedAvatar(String number) {
        // Does not start a match; returns null until a result for this key has arrived through
        // onContactsLoaded.
        synchronized(callLogLock) {
            return avatarCache.get(number);
        }
    }

    /**
     * Starts a match and returns whatever is cached at once, often null; the result arrives later
     * through onContactsLoaded. Numbers shorter than 3 characters return null without a match, but
     * a null number passes the check.
     */
    public ContactBook.ContactInfo requestAvatar(String number) {
        if (number != null && number.length() < 3) {
            return null;
        }
        synchronized (callLogLock) {
            avatarKey = number;
            ContactMatcher.INSTANCE.startMatch(this, number);
            return avatarCache.get(number);
        }
    }


    /**
     * A logged-on user is counted by user name, otherwise an empty name is used; the result
     * arrives in onMessageCountChanged.
     */
    public void getNrOfUnreadPushMessages(final boolean loggedOn) {
        TraceLog.verbose("APPPHONECONTROL","[" + this.getClass().getName() + "] getNrOfUnreadPushMessages()");

        pushStorage.countMessages((loggedOn) ? UserAccount.getInstance().GetCurrentUserName() : "");
    }

    @Override
    public void onMessageCountChanged(final int count) {
        // The badge update is posted to the main activity's UI thread; if there is no main
        // activity the count is dropped.
        synchronized (pushLock) {
            TraceLog.verbose("APPPHONECONTROL","[" + this.getClass().getName() + "] INotiboxStorageNrOfUnreadPushMessagesResult() -> success, total: " + count);

            Activity mainActivity = MainActivity.instance;
            if(mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TraceLog.verbose("APPPHONECONTROL", "[INotiboxStorageNrOfUnreadPushMessagesResult] Update the Badge -> count: " + count);
                        MainActivity.instance.updateBadgeCount(count);
                    }
                });
            }
        }
    }

    /**
     * Returns null until the call log is resolved, and the first call in Idle starts a resolve.
     * Once resolved it returns raw entries for one contact, matched by the rules below. A denied
     * READ_CALL_LOG is only logged.
     */
    public ArrayList<CallLogManager.CallLogEntry> getHistoryCalls(final String pSearchString, String pNumber) {
        if (context != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
                TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
            }
        }

        ArrayList<CallLogManager.CallLogEntry> lstOut = null;

        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", pSearchString, this.callLogState.toString());
        } finally {
            CLock.getInstance().myUnlock();
        }

        synchronized(callLogLock) {
            switch (callLogState) {
                // Idle starts a resolve and falls through into Resolving, which returns null; the
                // caller learns of the result from CALL_LOG_CHANGED.
                case Idle: // NOTE:  Fall through
                    CallLogManager.instance.resolveCallsAsync(this, 50);
                    callLogState = ResolveState.Resolving;

                case Resolving:
                    break;
                case Resolved:
                    lstOut = new ArrayList<>();

                    for (Iterator<CallLogManager.CallLogEntry> iter = callLogs.iterator(); iter.hasNext(); ) {
                        CallLogManager.CallLogEntry entry = iter.next();
                        // An entry whose name equals the search string is kept only if its number
                        // also equals pNumber, and no other rule is tried for it.
                        if (entry.name != null && pSearchString != null && entry.name.compareTo(pSearchString) == 0) {
                            if (entry.number != null && pNumber != null && entry.number.compareTo(pNumber) == 0) {
                                lstOut.add(entry);
                            }
                        } else if (entry.number != null && pSearchString != null && entry.number.compareTo(pSearchString) == 0) {
                            // Otherwise the search string may be the number itself.
                            lstOut.add(entry);
                        } else if (pSearchString != null && pSearchString.compareTo("Private") == 0 &&
                                (entry.name == null || entry.name.length() == 0 || entry.name.contentEquals("-1") || entry.name.contentEquals("-2")) &&
                                (entry.number == null || entry.number.length() == 0 || entry.number.contentEquals("-1") || entry.number.contentEquals("-2"))) {
                            // "Private" collects entries whose name and number are both null,
                            // empty, "-1" or "-2", the same cases onCallLogResolved labels
                            // Private.
                            lstOut.add(entry);
                        } else if (pNumber != null && entry.number != null && entry.number.compareTo(pNumber) == 0) {
                            // The last fallback is a number equal to pNumber.
                            lstOut.add(entry);
                        }
                    }
                    break;
            }
        }

        return lstOut;
    }

    /**
     * Handles Idle, Resolving and Resolved as getHistoryCalls does, but returns the grouped
     * entries. The result is a shallow clone, so a later resolve that clears callLogEntries does
     * not affect it, yet its HistoryItem objects are shared and still receive names from the
     * avatar walk.
     */
    public ArrayList<HistoryItem> getHistorySequenceCalls() {
        ArrayList<HistoryItem> pOut = null;

        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", screenKind.name(), callLogState.toString());
        } finally {
            CLock.getInstance().myUnlock();
        }

        synchronized(callLogLock) {
            switch (callLogState) {
                case Idle:
                    // NOTE:  Fall through
                    callLogState = ResolveState.Resolving;
                    CallLogManager.instance.resolveCallsAsync(this, 50);
                case Resolving:
                    break;
                case Resolved:
                    pOut = (ArrayList<HistoryItem>) callLogEntries.clone();
                    break;
            }
        }

        return pOut;
    }

    ///////////////////////////////////////////////////////////////////////////
    // SMS
    ///////////////////////////////////////////////////////////////////////////

    private void onSmsInsertedLocally(PhoneNumber phoneNumber) {
    }

    @Override
    public void insertSms(SmsStorage.SmsMessage sms) {
        // The message is passed twice; onTimedChanged later casts its source back to SmsMessage.
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] insertSms() -> sms: " + sms.toString());

        smsStorage.insertSms(sms, sms);

    }

    @Override
    public void updateSms(SmsStorage.SmsMessage sms) {
        // A message with a negative id has no store id yet, so it waits in pendingSmsInserts until
        // onTimedChanged supplies one. Locking on smsStorage orders this against that callback.
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] updateSmsResult() -> sms id: " + sms.id);


           synchronized (smsStorage) { // get lock - otherwise we get here before the insert has finished
               if (sms.id < 0 ) {
                   pendingSmsInserts.add(sms);
               } else {
                   // Only the result field is written.
                   smsStorage.updateSms(sms, sms, new SmsStorage.SmsField[]{SmsStorage.SmsField.result });
               }
           }


    }

    public void deleteSms(PhoneNumber phoneNumber) {
        // The number serves as the token that onIntChanged casts back to PhoneNumber.
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] deleteSms() -> bnr: " + phoneNumber.getNormalized());
        smsStorage.deleteSmsByNumber(phoneNumber, phoneNumber);
    }

    public void deleteSmsAt(PhoneNumber phoneNumber, long id) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] deleteSms() -> bnr: " + phoneNumber.getNormalized());
        smsStorage.deleteSmsById(phoneNumber, id);
    }


    /**
     * Merges all messages of the conversations for the given numbers into one list in ascending
     * date order, keeping those at or after earliest, or all when earliest is null. Returns null
     * when no numbers are given or no conversations exist. Messages at 10:05, 10:01 and 10:05 with
     * earliest 10:03 give the two 10:05 messages in their original order.
     */
    public ArrayList<SmsStorage.SmsMessage> getSmsHistory(Date earliest, ArrayList<PhoneNumber> phones) {
        if (phones == null || phones.size() == 0) {
            return  null;
        }

        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] getSmsHistory() -> using date: " + ((earliest != null) ? earliest.toString() : "?") + ", nr(s): " + phones.size() + " -> getSmsConversation()");


        ArrayList<ConversationManager.Conversation> convs = getSmsConversation(phones);

        TreeMap<Date, ArrayList<SmsStorage.SmsMessage>> sorted = new TreeMap<>();
        if (convs != null && convs.size() > 0) {
            for (ConversationManager.Conversation c : convs) {
                for (SmsStorage.SmsMessage s : c.getMessages()) {
                    ArrayList<SmsStorage.SmsMessage> l = sorted.get(s.date);
                    if (l == null) {
                        l = new ArrayList<>();
                        sorted.put(s.date,l);
                    }
                    l.add(s);
                }

            }
            ArrayList<SmsStorage.SmsMessage> out = new ArrayList<>();

            // tailMap includes a key equal to earliest, so a message sent exactly at that time is
            // kept.
            Collection<ArrayList<SmsStorage.SmsMessage>> collection = (earliest == null) ? sorted.values() : sorted.tailMap(earliest).values();

            for (ArrayList<SmsStorage.SmsMessage> l : collection) {
                for (SmsStorage.SmsMessage m : l) {
                    out.add(m);
                }
            }


            return out;
        }

        return null;
    }


    /**
     * Returns whatever ConversationManager hands back at once; the callback later stores the full
     * result in smsThreads and broadcasts SMS_LOADED.
     */
    public ArrayList<ConversationManager.Conversation> getSmsConversationsAsync() {
        TraceLog.verbose("APPPHONEDATACTRL", "[" + this.getClass().getName() + "] getSmsConversations() -> call mSmsThreads.GetConversations (1)");

        return conversationManager.getConversations(null, new ConversationManager.ConversationCallback() {

            @Override
            public void onResult(Object source, boolean success, ArrayList<ConversationManager.Conversation> threads) {
                TraceLog.verbose("APPPHONEDATACTRL", "[" + this.getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMS_LOADED]");

                smsThreads = threads;

                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                context.sendBroadcast(intent);
            }
        });


    }

    /**
     * An empty immediate result becomes null. The callback stores its threads in smsThreads,
     * replacing any all-conversations list, and broadcasts SMSBNR_LOADED.
     */
    public ArrayList<ConversationManager.Conversation> getSmsConversation(ArrayList<PhoneNumber> phones) {
        TraceLog.verbose("APPPHONEDATACTRL", "[" + this.getClass().getName() + "] getSmsConversation() -> call mSmsThreads.GetConversations (3)");

        ArrayList<ConversationManager.Conversation> convs = conversationManager.getConversationsFor(null, new ConversationManager.ConversationCallback() {
            @Override
            public void onResult(Object source, boolean success, ArrayList<ConversationManager.Conversation> threads) {
                TraceLog.verbose("APPPHONEDATACTRL", "[" + this.getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");

                smsThreads = threads;

                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                context.sendBroadcast(intent);
            }
        }, phones);

        if (convs != null && convs.size() > 0) {
            return convs;
        }

        return null;
    }

    /**
     * Returns the last list any conversation callback stored, which may be a per-number list from
     * getSmsConversation.
     */
    public ArrayList<ConversationManager.Conversation> getSmsConversations() {
        return smsThreads;
    }

    public SmsStorage getSmsStorage() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] getSmsStorage()");

        return smsStorage;
    }

    /**
     * The callback replaces smsThreads and sends both SMS actions, so list screens and per-number
     * screens both reload.
     */
    public void refreshSmsHistory() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] RefreshSmsHistory()");

        conversationManager.refreshConversations(null, new ConversationManager.ConversationCallback() {
            @Override
            public void onResult(Object source, boolean success, ArrayList<ConversationManager.Conversation> conversations) {
                TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] RefreshSmsHistory() -> result: " + success + ", sendBroadcast: <BROADCASTID_SMS_LOADED / BROADCASTID_SMSBNR_LOADED>, received: " + conversations.size() + " messages");

                smsThreads = conversations;

                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                Intent bnrIntent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                context.sendBroadcast(intent);
                context.sendBroadcast(bnrIntent);
            }
        });
    }

    @Override
    public void onIntChanged(Object owner, int deleted) {
        // This is the delete result. A positive count reloads conversations; zero shows a long,
        // centred status message from the resource about using the default app, through the user
        // account handler.
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] ISmsStorageDeleteSmsResult() -> deleted: " + deleted);

        if (deleted > 0) {
            refreshSmsHistory();
            PhoneNumber pn = (PhoneNumber)owner;
            onSmsInsertedLocally(pn);
        } else {
            this.application.userAccountHandler.reportStatus(context.getResources().getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    @Override
    public void onTimedChanged(Object source, boolean success, long id) {

        // This is the insert result. It runs under the same smsStorage lock as updateSms, so an
        // update cannot be parked between the remove and the replay; the lock is reentrant, so
        // calling updateSms inside it does not block.
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] ISmsStorageInsertSmsResult() -> success: " + success);

        synchronized (smsStorage) { // get lock - otherwise we get here before the insert has finished
            SmsStorage.SmsMessage sms = (SmsStorage.SmsMessage) source;

            // If we have added it to the pendingSmsInserts list it's because the user has updated
            // the message's state prior to us having obtained an identifier for it, so we now need
            // to update it with the correct "non-empty" identifier.
            boolean needUpdate = pendingSmsInserts.remove(sms);

            if (success) {
                // The store's long id is narrowed to int.
                sms.id = (int) id;
                refreshSmsHistory();
                onSmsInsertedLocally(sms.address);
            }

            // Replays the parked update now that the id is set; if the insert failed the id is
            // still negative, and updateSms parks the message again.
            if (needUpdate) {
                updateSms(sms);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Local Access Number
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void refresh() {
        // Runs when the call log changes: a local access number stored before the call is logged
        // as an outgoing call with the current time.
        LocalAccessEntry entry = getRunningLocalAccessNumber();
        if(entry != null) {
            String number = entry.getNumber();
            String name = entry.getName();
            // getRunningLocalAccessNumber blanks the stored values, so each stored number is
            // logged once and a later change finds "" and inserts nothing.
            if(number != null && !number.isEmpty()) {
                TraceLog.verbose("LOCALACCESS", "UpdateLocalAccessCall() -> insert entry to CallLog, number: " + number + ", name: " + name);
                CallLogManager.instance.insertCallLog(new Date(), CallLog.Calls.OUTGOING_TYPE, application.getApplicationVersion(), number, name, null, null);
            }
        }
    }

    /**
     * Reads the stored local access number and name from the private preferences of the current
     * activity, falling back to the top one, then blanks both. Returns null when no activity
     * exists; otherwise returns an entry whose fields may be null or empty.
     */
    public LocalAccessEntry getRunningLocalAccessNumber() {
        Activity activity = BaseActivity.currentActivity;
        if (activity == null) {
            activity = BaseActivity.topActivity;
        }

        String number = null;
        String name = null;
        LocalAccessEntry lae = null;

        TraceLog.verbose("LOCALACCESS", "getRunningLocalAccessNumber() -> activity: " + activity);

        if (activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                number = preferences.getString("ActiveLocalAccessNumber", null);
                name = preferences.getString("ActiveLocalAccessName", null);
                lae = new LocalAccessEntry(number, name);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ActiveLocalAccessNumber", "");
                editor.putString("ActiveLocalAccessName", "");
                // commit writes synchronously, so the values are blanked before the entry is
                // returned.
                editor.commit();
            }
        }

        return lae;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Contacts
    ///////////////////////////////////////////////////////////////////////////

    private class ContactsLoadTask implements Runnable {
        /**
         * The source that changed: All for contact provider changes, Voip for voip book changes.
         */
        private HistoryFilter target;

        public ContactsLoadTask(HistoryFilter pTarget) {
            target = pTarget;
        }

        @Override
        public void run() {
            // Does nothing after stop, so a task already queued when the screen stopped has no
            // effect.
            synchronized (contactsLock) {
                if (scheduler.isTimerStopped()) {
                    return;
                }
            }
            // Reloads only when the shown view can include the changed source, so a Voip change
            // while Phone is shown is skipped. Clearing contacts makes getContacts and
            // cacheContacts treat the data as not loaded until the reload lands.
            if (contactView == HistoryFilter.All || contactView == target) {
                contacts = null;

                CLock.getInstance().myLock();
                try {
                    TraceGuard.logFormatted(this, "AppPhoneDataControl - %s -> run()", screenKind.toString());
                } finally {
                    CLock.getInstance().myUnlock();
                }
                scheduleContactsReload();
            }
            // contactEnricher.release() is called only for full reloads triggered by the contacts
            // provider, and not when only the voip book changed.
            if (target == HistoryFilter.All) {
                contactEnricher.release();
            }
        }
    }

    /**
     * Uses the default query with this id in the IN list and an empty name filter, whatever
     * useV2Loader says; returns null unless exactly one contact results.
     */
    public Contact getContactById(String contactId) {
        ArrayList<Contact> list = new ArrayList<>();
        queryPhoneContacts(list, "", false, new String[]{contactId}, null);
        if (list.size() == 1) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Loads all phone and voip contacts through the current loaders. A single result is returned
     * even if its name differs; otherwise it returns the first exact name match ignoring case, or
     * null.
     */
    public Contact findContactByName(String name) {
        ArrayList<Contact> list = new ArrayList<>();
        ArrayList<Contact> phoneContacts = new ArrayList<>();
        ArrayList<Contact> voipContacts = new ArrayList<>();
        loadPhoneContacts(phoneContacts, "", false);
        loadVoipContactsFiltered(voipContacts, "", false);
        list.addAll(phoneContacts);
        list.addAll(voipContacts);
        if (list.size() == 1) {
            return list.get(0);
        }
        if (list.size() > 1) {
            for (Contact contact : list) {
                if (contact.getSortName().compareToIgnoreCase(name) == 0) {
                    return contact;
                }
            }
        }
        return null;
    }

    public Contact findContactByNumber(String number) {
        // Numbers are compared after stripping all but digits, commas and +, so "+1 (234) 5-6" and
        // "+123456" both become "+123456".
        String cleanNumber = number.replaceAll("[^0-9,+]", "");
        ArrayList<Contact> list = new ArrayList<>();
        ArrayList<Contact> phoneContacts = new ArrayList<>();
        ArrayList<Contact> voipContacts = new ArrayList<>();
        // All contacts, whatever loader the dial pad's search has switched to (its V2 loader lists
        // none for an empty filter).
        queryPhoneContacts(phoneContacts, "", false, null, null);
        list.addAll(phoneContacts);
        // Voip contacts are added for every application type except the one named here.
        if (application.userAccountHandler.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi) {
            loadVoipContacts(voipContacts, "", false, null);
            list.addAll(voipContacts);
        }
        // Contact's natural order decides which contact comes first when several match, and a
        // single contact is returned without checking its number.
        Collections.sort(list);
        if (list.size() == 1) {
            return list.get(0);
        }
        if (list.size() > 1) {
            for (Contact contact : list) {
                for (String contactNumber : contact.getNumberStrings()) {
                    if (contactNumber.replaceAll("[^0-9,+]", "").compareToIgnoreCase(cleanNumber) == 0) {
                        return contact;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Schedules a reload only when the loaded filter differs from the current one; the view is not
     * checked.
     */
    public void findContacts() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] findContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedContactView);

        if (loadedFilter != filter) {
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this, "AppPhoneDataControl - findContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }
            scheduleContactsReload();
        }
    }

    /**
     * Does not wait for a load. When the loaded view differs and the data is missing or was built
     * for another filter, it schedules a reload and returns null, and callers wait for the
     * loadContacts broadcast. If the view differs but data exists for the current filter, that
     * data is returned without a reload.
     */
    public Contact[] getContacts() {

        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] getContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedContactView);

        if (loadedContactView != contactView) {
            if (contacts == null || loadedFilter != filter) {
                CLock.getInstance().myLock();
                try {
                    TraceGuard.logFormatted(this, "AppPhoneDataControl - getContacts()");
                } finally {
                    CLock.getInstance().myUnlock();
                }
                scheduleContactsReload();
                return null;
            }
        }
        if (contacts != null) {
            return contacts;
        }

        return null;
    }

    /**
     * Returns the cached contacts built for the current filter, whatever view they were loaded
     * for; otherwise it schedules a reload and returns null.
     */
    public Contact[] getForcedContacts() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] getForcedContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedContactView);

        // Read once into a local so the null check and the return see the same array.
        Contact[] loaded = this.contacts;
        if (loaded != null && loadedFilter == filter) {
            return loaded;
        }
        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "AppPhoneDataControl - getForcedContacts()");
        } finally {
            CLock.getInstance().myUnlock();
        }
        scheduleContactsReload();
        return null;
    }

    @Override
    public void onListChanged(Object owner, ArrayList<SmsStorage.SmsMessage> smsMessages) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] ISmsStorageFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");

        synchronized(smsLock) {
        }

        // The fetched list replaces smsList and SMSBNR_LOADED is sent.
        smsList = smsMessages;
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
        context.sendBroadcast(intent);
    }
    @Override
    public void setActive(boolean active) {
        if(active) {
            TraceLog.verbose("AppPhoneData", "[InitCallLogState] -> Force mCallLogResolveState to Idle.");
            callLogState = ResolveState.Idle;
        } else {
            // only set state to Idle if it was resolving
            if(callLogState == ResolveState.Resolving) {
                callLogState = ResolveState.Idle;
            }
        }
    }

    public HistoryFilter getContactView() { return contactView; }

    public void setContactView(HistoryFilter view) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] setContactView() -> mCurrentContactView: " + contactView.toString() + ", contactView: " + view.toString());
        if (view != contactView) {
            this.contactView = view;
       }

        // cacheContacts runs even when the view is unchanged, so setting the same view still
        // reloads when the data is missing or stale.
        cacheContacts(view);

    }

    /**
     * Schedules a reload if nothing is loaded, the view differs from the loaded one, or the filter
     * changed, checking the fields loadContacts publishes under the same lock.
     */
    private void cacheContacts(HistoryFilter view) {
        synchronized (contactsLock) {
            if (contacts == null || view != loadedContactView || loadedFilter != filter) {
                CLock.getInstance().myLock();
                try {
                    TraceGuard.logFormatted(this, "AppPhoneDataControl - cacheContacts()");
                } finally {
                    CLock.getInstance().myUnlock();
                }
                scheduleContactsReload();
            }
        }
    }

    /**
     * Debounces tasks per group id: each post replaces the group's pending task with a new one
     * after the delay in milliseconds, so only the last post of a burst runs. All groups share one
     * Timer thread.
     */
    private static class ThrottledScheduler {

        private final HashMap<String, TimerTask> pendingTasks = new HashMap<>();
        private Timer timer = new Timer();

        public boolean isTimerStopped() {
            return (timer == null);
        }

        public void post(String groupId, Runnable r, long temperTime) {
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this, "post - groupId=%s,temperTime=%d", groupId, temperTime);
            } finally {
                CLock.getInstance().myUnlock();
            }

            synchronized(pendingTasks) {
                // The map holds at most one pending task per group.
                TimerTask last = pendingTasks.get(groupId);
                if (last != null) {
                    CLock.getInstance().myLock();
                    try {
                        TraceGuard.logFormatted(this, "Cancel last waiting task %s for groupId=%s", last, groupId);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    // cancel is false once the task has started; a finished task removes its own
                    // entry, so false here means the task is running and this post is dropped.
                    if (!last.cancel()) {
                        // task is running so we cannot start a new task now
                        CLock.getInstance().myLock();
                        try {
                            TraceGuard.logFormatted(this, "Task with groupId=%s is running NOW so forget this post", last, groupId);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                        return;
                    } else {
                        if (timer != null) {
                            // purge removes cancelled tasks from the timer queue.
                            timer.purge();
                        }
                    }
                }
                last = new ThrottledTask(r, groupId);
                CLock.getInstance().myLock();
                try {
                    TraceGuard.logFormatted(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", last, groupId, temperTime);
                } finally {
                    CLock.getInstance().myUnlock();
                }
                // After stopTimer the post is dropped: a task that was never scheduled refuses
                // cancel(), so stored in pendingTasks it would drop every later post of its group.
                if (timer != null) {
                    pendingTasks.put(groupId, last);
                    timer.schedule(last, temperTime);
                }
            }

        }

        /**
         * Creates a fresh Timer so posts are scheduled again after stopTimer.
         */
        public void restartTimer() {
            timer = new Timer();
        }

        /**
         * Cancelling the Timer discards its queued tasks; the null timer is what isTimerStopped
         * and post check.
         */
        public void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * Runs the action, then frees its group so the next post schedules normally.
         */
        private class ThrottledTask extends TimerTask {
            private Runnable action;
            private String groupId;

            public ThrottledTask(Runnable r, String s) {
                action = r;
                groupId = s;
            }

            @Override
            public void run() {
                // The action runs before the entry is removed, so a post arriving meanwhile finds
                // a task it cannot cancel and is dropped.
                action.run();
                synchronized (pendingTasks) {
                    pendingTasks.remove(groupId);
                }
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // ContactsListener Callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onContactsLoaded(ContactBook.NamedContact pContact, ContactBook.ContactInfo[] contactImages) {

        // Match result for requestAvatar: the first info is cached under the reported name,
        // AVATAR_LOADED is sent if it is the latest requested number, and the call log walk
        // advances if it is the entry being waited on.
        synchronized(callLogLock) {
            if (contactImages != null && contactImages.length > 0) {

                // store the first match into the avatar cache
                avatarCache.put(pContact.getName(), contactImages[0]);
            }
            if (pContact.getName() != null) {
                if (pContact.getName().contentEquals(avatarKey)) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.AVATAR_LOADED");
                    context.sendBroadcast(intent);
                }
                // resolveNextCachedMatch expects callLogLock held, as it is here.
                if (pendingCacheKey != null && pContact.getName().contentEquals(pendingCacheKey)) {
                    resolveNextCachedMatch();
                }
            }
        }
    }


    /**
     * Reacts to call log changes not marked as self changes: it logs a pending local access call,
     * then forces a fresh resolve.
     */
    private class CallLogObserver extends ContentObserver {

        public CallLogObserver(Handler handler) { super(handler); }

        @Override
        public void onChange(boolean selfChange) {

            if(!selfChange) {
                // Forcing Idle first makes refreshCallLog start a new resolve even when one is
                // cached.
                setActive(true);
                refresh();
                TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] onChange() -> RefreshCallLog()");
                refreshCallLog();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // CallLogManager.Callback
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCallLogDeleted(CallLogManager.DeleteRequest deleteRequest, int deleted) {
        // After a delete the cached log is stale, so the state is forced to Idle and a new resolve
        // starts.
        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "Deleted %d records from callog", deleted);
        } finally {
            CLock.getInstance().myUnlock();
        }
        setActive(true);
        refreshCallLog();
    }

    @Override
    public void onCallLogResolved(CallLogManager.ResolveRequest resolveRequest, CallLogManager.CallLogEntry[] results) {
        // CLock before callLogLock, never inside it: core callbacks hold CLock when they refresh the call log.
        CLock.getInstance().myLock();
        try {
            TraceGuard.logFormatted(this, "(%s) CallLogResolved - calls.size=%d", screenKind.name(), results == null ? 0 : results.length);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Results replace both lists and set Resolved in one locked block, so readers under
        // callLogLock never see a partial update.
        synchronized(callLogLock) {
            callLogs.clear();
            callLogEntries.clear();
            callLogState = ResolveState.Resolved;

            if (results != null) {
                String lastNumber = null;
                for (CallLogManager.CallLogEntry e : results) {
                    callLogs.add(e);

                    String stringAttempt2;
                    String phoneNumber = e.number;
                    // The display text is the name, or the number when the name is empty.
                    if (e.name == null || e.name.length() == 0) {
                        stringAttempt2 = e.number;
                    } else {
                        stringAttempt2 = e.name;
                    }

                    // Empty, "-1" or "-2" display text is shown as Private with an empty number.
                    if (stringAttempt2.length() == 0 ||
                            stringAttempt2.contentEquals("-1") || stringAttempt2.contentEquals("-2")) {
                        stringAttempt2 = "Private";
                        phoneNumber = "";
                    }

                    // Consecutive entries with the same number merge into the last item: its date
                    // becomes this entry's date, its type field is incremented, and counts maps
                    // the new value to this entry's call type. Three calls in a row from one
                    // number give one item whose type went up by two; repeats that are not
                    // consecutive start new items.
                    if (lastNumber != null && lastNumber.compareTo(e.number) == 0) {
                        HistoryItem lastEntry = callLogEntries.get(callLogEntries.size() - 1);
                        lastEntry.date = e.date;
                        lastEntry.type++;
                        lastEntry.counts.put(lastEntry.type, e.type);
                    } else {
                        HistoryItem contact = new HistoryItem(stringAttempt2, phoneNumber, e.date, e.type, e.photo);
                        callLogEntries.add(contact);
                        lastNumber = e.number;
                    }
                }
            }

            // Starts the avatar walk over the fresh entries; names are filled in and a second
            // CALL_LOG_CHANGED is sent when the walk finishes.
            resetCallLogCursor();
        }

        TraceLog.verbose("APPPHONECRTL", "[CallLogResolved] Sending BROADCASTID_CALL_LOG_CHANGED -> Calls: " + (results == null ? 0 : results.length));

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
        // This first broadcast lets screens show the list before names are filled in.
        context.sendBroadcast(intent);
    }

    /**
     * Starts the avatar walk at index 0 and moves to resolveNextCachedMatch when the first number
     * is null or shorter than 3 characters. With no entries nothing happens, so no second
     * broadcast is sent.
     */
    private void resetCallLogCursor() {
        cachedMatchIndex = 0;

        if (callLogEntries.size() > cachedMatchIndex) {
            pendingCacheKey = callLogEntries.get(cachedMatchIndex).number;
            if (pendingCacheKey == null || pendingCacheKey.length() < 3) {
                resolveNextCachedMatch();
            } else {
                requestAvatar(pendingCacheKey);
            }
        }
    }

    /**
     * Idle starts a resolve and falls through into Resolving, which only sets the state, so a
     * running resolve is not started again; Resolved starts a new one. A denied READ_CALL_LOG is
     * only logged.
     */
    public void refreshCallLog() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] RefreshCallLog()");
        if (context != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
                TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
            }
        }

        synchronized(callLogLock) {
            TraceLog.verbose("APPPHONECONTROL", "RefreshCallLog - mCallLogResolveState= " + callLogState);
            switch (callLogState) {
                case Idle:
                    CallLogManager.instance.resolveCallsAsync(this, 50);
                case Resolving:
                    callLogState = ResolveState.Resolving;
                    break;
                case Resolved:
                    CallLogManager.instance.resolveCallsAsync(this, 50);
                    callLogState = ResolveState.Resolving;
                    break;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Phone Type
    ///////////////////////////////////////////////////////////////////////////

    private String getPhoneTypeLabel(Cursor phones) {

        // Starts from the unspecified label, which is also returned if any cursor access throws.
        String returnvalue = context.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        try {

            ContactDataSource ds = ContactDataSource.getInstance();

            int typeIndex = phones.getColumnIndex(ds.getTypeColumn());

            // Returns -1 if column name does not exist.
            int labelIndex = phones.getColumnIndex(ds.getLabelColumn());


            int type = phones.getInt(typeIndex);

            // The row's own label is used only for a type the data source treats as primary and
            // only when the label column exists; every other type gets the data source's label for
            // that type.
            if (ds.isPrimaryType(type) && labelIndex >= 0) {
                returnvalue = phones.getString(labelIndex);
            } else {
                returnvalue = ds.getPhoneTypeLabel(type, context);
            }

        } catch (Throwable tr) {
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this, "%s", tr);
            } finally {
                CLock.getInstance().myUnlock();
            }
            TraceLog.debugWithCause("MobileVoip", "", tr);
        }

        return returnvalue;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Network roaming stuff
    ///////////////////////////////////////////////////////////////////////////

    public int getNetworkMcc() {

        // The network operator MCC as an int, or -1 when it is unavailable or not numeric.
        int countryCode;
        try {
            countryCode = -1;
            if (getNetworkMccString() != null) {
                countryCode = Integer.parseInt(getNetworkMccString());
            }
        } catch (Throwable tr) {
            countryCode = -1;
            TraceLog.debugWithCause("mobilevoip", "getMobileCountryCodeOperator", tr);
        }

        return countryCode;
    }

    /**
     * Returns the SIM operator's MCC as an int, or -1 when the operator string is shorter than 3
     * characters or not numeric.
     */
    @Override
    public int getCount() {

        int countryCode;
        try {
            countryCode = -1;
            if (getSimMccString() != null) {
                countryCode = Integer.parseInt(getSimMccString());
            }
        } catch (Throwable tr) {
            countryCode = -1;
        }

        return countryCode;
    }

    /**
     * Returns the SIM operator's MNC, the characters after the first three, as an int, or -1 when
     * missing or not numeric; SIM operator "12345" gives 45.
     */
    @Override
    public int getState() {
        int operatorCode;
        try {
            operatorCode = -1;

            String sMNC = getSimMncString();

            if (sMNC != null) {
                operatorCode = Integer.parseInt(sMNC);
            }
        } catch (Throwable tr) {
            operatorCode = -1;
            TraceLog.debugWithCause("mobilevoip", "getMobileOperatorCode", tr);
        }

        return operatorCode;
    }

    /**
     * Checks in order: no network MCC gives no_mobile_network, a SIM MCC different from the
     * network MCC gives roaming, no SIM MNC gives no_valid_Operator, and anything else is
     * not_roaming. Network "12345" with SIM "12399" is not_roaming, while SIM "98745" is roaming,
     * and an unreadable SIM MCC of -1 also counts as roaming.
     */
    @Override
    public RoamingState getRoamingState() {

        int nscc = getNetworkMcc();

        if (nscc == -1) {
            return RoamingState.no_mobile_network;
        }

        int cc = getCount();

        if (cc != getNetworkMcc()) {
            return RoamingState.roaming;
        }

        int operator = getState();
        if (operator == -1) {
            return RoamingState.no_valid_Operator;
        }

        return RoamingState.not_roaming;
    }

    /**
     * The first three characters of the network operator, or null when it is shorter.
     */
    private String getNetworkMccString() {
        String out = null;

        TelephonyManager tel = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();

        if (networkOperator != null && networkOperator.compareTo("") != 0 && networkOperator.length() >= 3) {
            out = networkOperator.substring(0, 3);
        }

        return out;
    }


    /**
     * The characters after the first three of the SIM operator, or null when there are none.
     */
    private String getSimMncString() {
        String out = null;

        TelephonyManager tel = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getSimOperator();
        if (networkOperator != null && networkOperator.compareTo("") != 0 && networkOperator.length() > 3) {
            out = networkOperator.substring(3, networkOperator.length());
        }

        return out;
    }

    /**
     * Finds the settings entry for the SIM's ISO country code and returns its order, which
     * resolveCountryRoute then matches; returns -1 when there is no code, no entry or any failure.
     */
    public int getSimCountryCode() {
        int MCC = -1;
        try {


            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String currentSIMcc = tm.getSimCountryIso();


            if (currentSIMcc != null && currentSIMcc.contentEquals("") == false) {
                ConfigStore.StoredEntry result = settings.findEntry(currentSIMcc);
                if (result != null) {
                    MCC = result.order;
                }
            }
        } catch (Throwable tr) {
            MCC = -1;

        }

        return MCC;
    }

    /**
     * Each call also records the raw SIM operator in the state register.
     */
    private String getSimMccString() {
        String out = null;

        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String sOperator = tm.getSimOperator();

        StateRegister.instance.Set("Phone", "Operator", sOperator);

        if (sOperator != null && sOperator.compareTo("") != 0 && sOperator.length() >= 3) {
            out = sOperator.substring(0, 3);
        }

        return out;
    }

    /**
     * Reports the new status to the account under the message's status id and timestamp, then
     * updates the local store.
     */
    public void updatePushMessage(NotiboxMessage pMsg, IUserAccount.OutboxStatus pStatus) {

        TraceLog.verbose("APPPHONECONTROL","[" + this.getClass().getName() + "] updatePushMessage() -> message: " + pMsg.toString());

        UserAccount userAccount = UserAccount.getInstance();
        userAccount.updateOutboxStatus(pMsg.m_MessageSatusID, pMsg.m_MessageStatusCreatedTimestamp, pStatus);

        pushStorage.updateMessage(pMsg, pStatus);
    }

    /**
     * Removes the message locally first, then reports Removed under the same status id and
     * timestamp.
     */
    public void deletePushMessage(final NotiboxMessage pMsg) {
        TraceLog.verbose("APPPHONECONTROL","[" + this.getClass().getName() + "] deletePushMessage() -> message id: " + pMsg.m_MessageSatusID);

        pushStorage.deleteMessage(pMsg);

        UserAccount userAccount = UserAccount.getInstance();
        userAccount.updateOutboxStatus(pMsg.m_MessageSatusID, pMsg.m_MessageStatusCreatedTimestamp, IUserAccount.OutboxStatus.Removed);


    }



    @Override
    public void onFlagChanged(Object owner, boolean pSuccess) {
        // This is the SMS update result; on success conversations are reloaded, and the owner is
        // cast back to SmsMessage.
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] ISmsStorageUpdateSmsResult() -> success: " + pSuccess);

        if (pSuccess) {
            refreshSmsHistory();

            SmsStorage.SmsMessage sms = (SmsStorage.SmsMessage)owner;
            if (sms != null && sms.address.isEmpty() == false) {
                onSmsInsertedLocally(sms.address);
            }
        }
    }

    /**
     * Any contact provider change schedules a full reload, debounced by 2 seconds under group
     * TPCU.
     */
    private class ContactsObserver extends ContentObserver {

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            scheduleFullContactsReload();
        }

    }

    /**
     * TPCU and TVCU are separate groups, so a provider change and a voip book change can both be
     * pending and are debounced independently.
     */
    private void scheduleFullContactsReload() {
        scheduler.post("TPCU", new ContactsLoadTask(HistoryFilter.All), 2000);
    }

    private void scheduleVoipContactsReload() {
        scheduler.post("TVCU", new ContactsLoadTask(HistoryFilter.Voip), 2000);
    }

    @Override
    public void onBookChanged(ContactBook book) {
        // Voip book changes after stop are ignored; the stopped check runs under contactsLock, as
        // stop does.
        synchronized(contactsLock) {
            if (scheduler.isTimerStopped()) {
                return;
            }
        }
        scheduleVoipContactsReload();
    }

    @Override
    public void onMessageChanged(NotiboxMessage message, boolean pSuccess) {
        synchronized (pushLock) {
            TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] INotiboxStorageInsertPushMessageResult() -> success: " + pSuccess);

            // A successful insert is appended to the cache; a failed one leaves it unchanged.
            if (pSuccess) {
                pushMessages.add(message);
            }
        }
    }

    @Override
    public void onSyncStateChanged(boolean pSuccess) {

        synchronized (pushLock) {
            TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] INotiboxStorageUpdatePushMessageResult() -> success: " + pSuccess);
        }
    }

    @Override
    public void onUnreadChanged(int count) {
        // Logged as a delete result and answered with PUSH_MESSAGE_REMOVED; the count is only
        // logged.
        synchronized (pushLock) {
            TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] INotiboxStorageDeletePushMessageResult() -> success: " + count);


            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED");
            context.sendBroadcast(intent);
        }
    }

    public void requestPushMessages() {
        TraceLog.verbose("APPPHONECONTROL","[" + this.getClass().getName() + "] requestPushMessages() ");

        // Loads messages for the current user name; the list arrives in onMessagesLoaded.
        pushStorage.loadMessages(UserAccount.getInstance().GetCurrentUserName());
    }

    public void insertPushMessage(NotiboxMessage message) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] insertPushMessage() -> message: " + message.toString());

        pushStorage.insertMessage(message);
    }

    /**
     * The messages the server holds (asked for by PushMessagesTask) go to the same store as pushed
     * ones; the store skips ids it already has.
     */
    @Override
    public void INotiboxMessagesResult(int iNotiboxMessagesCount, NotiboxMessage[] arrNotiboxMessages) {
        // Only the first iNotiboxMessagesCount entries are stored, then the unread count is
        // requested with an empty user name.
        for (int i = 0; i < iNotiboxMessagesCount; i++) {
            insertPushMessage(arrNotiboxMessages[i]);
        }
        getNrOfUnreadPushMessages(false);
    }

    @Override
    public void onMessagesLoaded(ArrayList<NotiboxMessage> list) {
        synchronized (pushLock) {
            // The old list is cleared before the new one takes its place, so a list returned
            // earlier by getAllCachedPushMessages ends up empty rather than stale.
            pushMessages.clear();
            pushMessages = list;

            TraceLog.verbose("APPPHONECONTROL","[" + this.getClass().getName() + "] INotiboxStorageFetchPushMessagesResult() -> success, total: " + pushMessages.size() + " messages stored");

            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
            context.sendBroadcast(intent);
        }
    }

    public ArrayList<NotiboxMessage> getAllCachedPushMessages() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] getAllCachedPushMessages() -> size: " + pushMessages.size());
        // Returns the live cached list, not a copy.
        return pushMessages;
    }

    @Override
    public void IPaymentAllowedPaymentMethodsResult(PaymentCurrency currency, PaymentAllowedMethod[] PaymentAllowedMethods) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".IPaymentAllowedPaymentMethodsResult]");

        // Replaces the allowed methods in the order received and stores the currency that
        // getPaymentCurrency returns, then broadcasts PAYMENT_METHODS_ALLOWED.
        allowedPaymentMethods.clear();
        paymentCurrency = currency;

        for(int i = 0; i < PaymentAllowedMethods.length; i++) {
            allowedPaymentMethods.add(i, PaymentAllowedMethods[i]);
        }

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED");
        context.sendBroadcast(intent);
    }

    @Override
    public void IPaymentAllowedPaymentMethodsFailed(int eError) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".IPaymentAllowedPaymentMethodsFailed]");

        // Failure events carry only the error code, as the Error extra; the other failure
        // callbacks below follow the same pattern.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED");
        intent.putExtra("Error", eError);
        context.sendBroadcast(intent);
    }

    @Override
    public void IPaymentCalculatedCostsResult(long lFreeDays, long lCreditAmountCents, long lTransCostMilliCents, long lExclusiveAmount, long lVatCostMilliCents, long lVatPercentage, long lIncassoAmount) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".IPaymentCalculatedCostsResult]");

        // Nothing is stored; receivers read each figure from the long extra under its own key.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS");
        intent.putExtra("FreeDays", lFreeDays);
        intent.putExtra("CreditAmountCents", lCreditAmountCents);
        intent.putExtra("TransCostMilliCents", lTransCostMilliCents);
        intent.putExtra("ExclusiveAmount", lExclusiveAmount);
        intent.putExtra("VatCostMilliCents", lVatCostMilliCents);
        intent.putExtra("VatPercentage", lVatPercentage);
        intent.putExtra("IncassoAmount", lIncassoAmount);

        context.sendBroadcast(intent);
    }

    @Override
    public void IPaymentCalculatedCostsFailed(int eError) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".IPaymentCalculatedCostsFailed]");

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED");
        intent.putExtra("Error", eError);
        context.sendBroadcast(intent);
    }

    @Override
    public void IPaymentStartPaymentResult(int iStatus, long lPaymentID, int eError) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".IPaymentStartPaymentResult]" + " Status: " + iStatus + ", paymentId: " + lPaymentID + ", eError: " + eError);

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_RESULT");
        intent.putExtra("Status", iStatus);
        intent.putExtra("PaymentId", lPaymentID);
        intent.putExtra("Error", eError);
        context.sendBroadcast(intent);
    }

    @Override
    public void IPaymentStartPaymentFailed(int payment_error) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".IPaymentStartPaymentFailed]");

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED");
        intent.putExtra("Error", payment_error);
        context.sendBroadcast(intent);

    }

    @Override
    public void IPaymentStartPaymentRedirect(String sRedirectURL, PaymentRedirectParameter[] parameters) {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".IPaymentStartPaymentRedirect] sRedirectURL: " + sRedirectURL);

        // Stores the URL and replaces the parameters in order, then broadcasts so the receiver can
        // read them through getPaymentRedirectURL and getPaymentRedirectPostData.
        redirectParameters.clear();

        getPaymentRedirectUrlValue = sRedirectURL;

        for(int i = 0; i < parameters.length; i++) {
            redirectParameters.add(i, parameters[i]);
            TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] parameter[" + i + "]: name: " + parameters[i].m_sName + ", value: " + parameters[i].m_sValue);
        }

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT");
        context.sendBroadcast(intent);

    }

    /**
     * paymentCurrency stays null until the first allowed-methods result arrives.
     */
    public PaymentCurrency getPaymentCurrency() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".getLabelPaymentCurrency] -> currency: " + paymentCurrency.m_sDescription);

        return paymentCurrency;
    }

    public ArrayList<PaymentAllowedMethod> getAllowedPaymentMethods() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".getAllowedPaymentsMethods] -> size: " + allowedPaymentMethods.size());

        return allowedPaymentMethods;
    }

    /**
     * Builds a form-encoded body: each value is URL-encoded as UTF-8, names are used as given, and
     * pairs are joined with &. (a, "x y") and (b, "1") give "a=x+y&b=1", and no parameters give
     * "".
     */
    public String getPaymentRedirectPostData() {

        StringBuilder paramsString = new StringBuilder( 350 );
        Boolean firstParameter = true;

        ArrayList<String> parameters = new ArrayList<>();
        try {
            for (PaymentRedirectParameter parameter : redirectParameters) {
                parameters.add(String.format(Locale.US, "%s=%s", parameter.m_sName, URLEncoder.encode(parameter.m_sValue, "utf-8")));
            }
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so the encoder does not throw here.
            e.printStackTrace();
        }

        for (String param : parameters) {
            if ( firstParameter )
            {
                firstParameter = false;
            }
            else {
                paramsString.append("&");
            }

            paramsString.append( param);
        }

        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".getPaymentRedirectPostData] -> parameters: " + paramsString.toString());

        return paramsString.toString();
    }

    public String getPaymentRedirectURL() {
        TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + ".getPaymentRedirectURL] -> url: " + getPaymentRedirectUrlValue);

        return getPaymentRedirectUrlValue;
    }

    /**
     * Screen this object serves; it picks the contacts broadcast action and whether the stored
     * contact view is restored.
     */
    public enum ScreenKind {
        Unknown,
        Dialer,
        Contacts,
        Messages
    }

    /**
     * Number and name read from preferences by getRunningLocalAccessNumber; either may be null or
     * empty.
     */
    private class LocalAccessEntry {
        String number;
        String name;

        public LocalAccessEntry(String number, String name) {
            this.number = number;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }
    }



}
