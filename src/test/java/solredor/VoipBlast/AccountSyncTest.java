/*
 * Runs the app under Robolectric against the ProviderServer and checks two things. The first is
 * that after log-on there is exactly one Android account of the app's type, and each seeded phone
 * number gets a raw contact of that account under the app's mime type. The first test also checks
 * that the core learns which numbers are provider users, and learns it again after the connection
 * drops. The second test resolves the authenticator and sync adapter services by their standard
 * intent actions, binds each one and reads the XML metadata it declares. The two helpers write
 * contacts into the contacts provider and read the enriched numbers back out.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.provider.ContactsContract;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.PhoneProviders;

/**
 * The app's Android account and contact enrichment after log-on, and the authenticator and sync
 * adapter services the system binds.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    /**
     * Inserts a raw contact, then two data rows tied to it by RAW_CONTACT_ID: a structured name
     * and a phone number. The same ContentValues is reused for the phone row, so MIMETYPE and the
     * number overwrite what the name row put, while RAW_CONTACT_ID carries over.
     */
    private static void addPhoneContact(ContentResolver resolver, String name, String number) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.RawContacts.STARRED, 0);
        // ContentUris.parseId takes the trailing id of the row URI that the insert returns.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, v));
        v.clear();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** The numbers that raw contacts of the app's account carry under the app's mime type. */
    private static Set<String> enrichedNumbers(Application app) {
        Set<String> numbers = new HashSet<>();
        // Selects the data1 column of data rows that have the app's mime type and whose raw
        // contact belongs to an account of the app's type, found by a subquery on raw_contacts.
        // Collecting into a Set makes size() count distinct numbers.
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
                "mimetype = ? AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_type = ?)",
                new String[]{app.getString(R.string.MimeType), app.getString(R.string.AccountType)}, null)) {
            while (c.moveToNext()) numbers.add(c.getString(0));
        }
        return numbers;
    }

    @Test
    public void afterLogOnTheAppsAccountJoinsThePhoneContactsAndTheProvidersUserIsKnown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both contacts permissions are granted before anything reads or writes contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneProviders.install();
        addPhoneContact(app.getContentResolver(), "Bob", "+31612345678");
        addPhoneContact(app.getContentResolver(), "Carol", "+31698765432");

        // 2_500_000 is a balance of 2.50 in micro-units; no assertion here depends on it.
        try (AppRun run = AppRun.withAccount("alice", "secret", 2_500_000)) {
            // Only the first seeded number is registered to a provider account before log-on, so
            // the core's first list marks it and not the second.
            run.server.addAccount("bob", "pw").addNumber("+31612345678", true);
            run.logOn("alice", "secret", UserState.LoggedOn);
            run.main.findViewById(R.id.nav_contacts).performClick();

            AccountManager accounts = AccountManager.get(app);
            // Polls for up to 10 s for exactly one account of the app's type; the next line
            // requires its name to be the app name string, not the user name.
            assertTrue(AppRun.await(() -> accounts.getAccountsByType(app.getString(R.string.AccountType)).length == 1));
            assertEquals(app.getString(R.string.app_name), accounts.getAccountsByType(app.getString(R.string.AccountType))[0].name);
            // Both numbers get an enriched row whether or not they are registered, as the exact
            // Set comparison below shows.
            assertTrue(AppRun.await(() -> enrichedNumbers(app).size() == 2));
            assertEquals(Set.of("+31612345678", "+31698765432"), enrichedNumbers(app));

            // The core learns from the provider which numbers are its users.
            assertTrue(AppRun.await(() -> UserAccount.getInstance().IsContactRegistered("+31612345678", new IUserAccount.PhoneNumberClean())));
            // Checked once without waiting: the await above has already shown that the core holds
            // the list, and that list lacks the second number.
            assertFalse(UserAccount.getInstance().IsContactRegistered("+31698765432", new IUserAccount.PhoneNumberClean()));

            // Carol joins the provider; the link drops and the core logs on again, asking for the list anew.
            run.server.addAccount("carol", "pw").addNumber("+31698765432", true);
            // The new registration is added before the drop, so it is already on the server when
            // the core logs on again.
            run.server.dropConnections();
            assertTrue(AppRun.await(() -> UserAccount.getInstance().IsContactRegistered("+31698765432", new IUserAccount.PhoneNumberClean())));
        }
    }

    /**
     * Finds the one service in the app's package that answers the action, loading its meta-data.
     * It instantiates the class by its manifest name, creates the service and requires a non-null
     * binder from onBind. It then opens the XML named by metaData and advances to the first start
     * tag, so the caller reads the root element. The assert messages carry the action, so a
     * failure names the service that was not found.
     */
    @SuppressWarnings("unchecked")
    private static XmlResourceParser bind(Application app, String action, String metaData) throws Exception {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA);
        assertNotNull(action, info);
        // The class name comes from the manifest entry; the cast is unchecked, hence the
        // suppression above.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        assertNotNull(action, Robolectric.buildService(cls, intent).create().get().onBind(intent));
        XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), metaData);
        while (xml.next() != XmlResourceParser.START_TAG) { }
        return xml;
    }

    /**
     * Needs no log-on and no server: it reads only the manifest, the resources and the services'
     * onBind.
     */
    @Test
    public void theSystemBindsTheAuthenticatorAndTheSyncAdapterForTheAppsAccountType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The namespace of the android: attribute prefix in resource XML.
        String android = "http://schemas.android.com/apk/res/android";

        XmlResourceParser authenticator = bind(app, AccountManager.ACTION_AUTHENTICATOR_INTENT, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        assertEquals("account-authenticator", authenticator.getName());
        // getAttributeResourceValue returns the referenced resource id, or 0 when the attribute is
        // absent, so this requires a reference to the AccountType string itself.
        assertEquals(R.string.AccountType, authenticator.getAttributeResourceValue(android, "accountType", 0));

        XmlResourceParser syncAdapter = bind(app, "android.content.SyncAdapter", "android.content.SyncAdapter");
        assertEquals("sync-adapter", syncAdapter.getName());
        assertEquals(R.string.AccountType, syncAdapter.getAttributeResourceValue(android, "accountType", 0));
        // contentAuthority is read as a literal value, which must equal the contacts authority
        // exactly.
        assertEquals(ContactsContract.AUTHORITY, syncAdapter.getAttributeValue(android, "contentAuthority"));
    }
}
