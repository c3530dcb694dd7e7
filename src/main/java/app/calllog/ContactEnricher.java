/*
 * Runs a low-priority worker thread that mirrors the phone numbers of device contacts into raw
 * contacts of the app's own account, grouping rows by display name. attach() starts the worker,
 * and release() asks it for a run. The worker passes through waitForUpdate, which spaces runs with
 * an adaptive backoff, and then calls syncContacts, which walks the contacts Data table and queues
 * inserts, deletes and aggregation hints into batches. start() sets a block that parks the worker
 * at its next checkBlocked until pause() lifts it. stop() cancels and wakes the worker from both
 * waits; blockLock and updateLock carry these handshakes.
 */
package app.calllog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import app.log.TraceLog;

import solredor.VoipBlast.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;

public class ContactEnricher
	extends ContactEnrichment
{
	/**
	 * Set by stop() and cleared by attach(); it ends the worker loop and makes checkBlocked throw.
	 */
	private boolean cancelled;
	private boolean blocked;
	private boolean released;
	/**
	 * Set by release() or stop() and consumed by waitForUpdate, so several requests made during
	 * one wait lead to a single run.
	 */
	private boolean updatePending;
	private final Object blockLock;
	private final Object updateLock;
	/**
	 * Minimum spacing between runs. It starts at 10 s, doubles when a request had to wait and
	 * halves when it did not, always clamped between 10 s and 8 h.
	 */
	private long backoffDelay;
	/**
	 * Set only after syncContacts returns normally; its initial 0 lets the first request run at
	 * once.
	 */
	private long lastRunTime;
	private String currentName;
	private String nextName;
	/**
	 * These four ids belong to the last phone row and the last app-mimetype row seen in the
	 * current name group; null means no such row has been seen yet.
	 */
	private String phoneRawContactId;
	private String nameRawContactId;
	private String phoneContactId;
	private String nameContactId;
	private Thread workerThread;
	private Context context;
	
	public ContactEnricher()
	{
		context = null;
		updateLock = new Object();
		cancelled = false;
		updatePending = false;
		blockLock = new Object();
		blocked = false;
		released = false;
		lastRunTime = 0;
		backoffDelay = 10 * DateUtils.SECOND_IN_MILLIS;
		phoneRawContactId = null;
		nameRawContactId = null;
		phoneContactId = null;
		nameContactId = null;
		currentName = null;
		nextName = null;
	}
	
	/**
	 * Applies all queued operations in one applyBatch and empties the list on success or failure,
	 * so a failed batch is dropped, not retried; any exception yields false.
	 */
	private boolean executeBatch(ArrayList<ContentProviderOperation> operations)
	{
		boolean success;
		
		try
		{
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			operations.clear();
			success = true;
		}
		
		catch (Exception ex)
		{
			TraceLog.verbose("enrich thrd", "Batch process failed");
			operations.clear();
			success = false;
		}
		
		return success;
	}
	
	/**
	 * reset state variables
	 */
	private void resetState(ArrayList<String> phoneRawIds, ArrayList<String> nameRawIds)
	{
		phoneContactId = null;
		nameContactId = null;
		phoneRawContactId = null;
		nameRawContactId = null;
		currentName = null;
		nextName = null;
		phoneRawIds.clear();
		nameRawIds.clear();
	}
	
	/**
	 * Test if contact sync was signalled to halt, handle blocked state
	 */
	private void checkBlocked() throws InterruptedException
	{
		// Parks while start() has set the block, then throws if cancelled, which aborts
		// syncContacts and returns the worker to its loop, where cancelled ends it.
		while(blocked)
		{
			TraceLog.verbose("enrich thrd", "checkBlock - blocked");
			waitForUnblock();
			TraceLog.verbose("enrich thrd", "checkBlock - unblocked");
		}
		
		if (cancelled)
		{
			throw new InterruptedException("Contact enrichment was stopped");
		}
	}
	
	/**
	 * Sync all contacts
	 */
	private void syncContacts() throws InterruptedException, InvalidObjectException
	{
		ContentResolver cr = context.getContentResolver();
		String accountType = context.getString(R.string.AccountType);
		String mimeType = context.getString(R.string.MimeType);
		String appName = context.getString(R.string.app_name);
		AccountManager am = AccountManager.get(context.getApplicationContext());
		Account[] accounts = am.getAccountsByType(accountType);
		String[] columns;
		Cursor contacts;
		ArrayList<String> phoneRawIds;
		ArrayList<String> nameRawIds;
		ArrayList<String> toAddToName;
		ArrayList<String> toRemoveFromName;
		ArrayList<ContentProviderOperation> operations;
		ContentProviderOperation.Builder builder;
		ContentValues values = new ContentValues();
		Account account;
		ContentProviderClient client;
		
		// With no account of the app type, one is created, made visible through a Settings row
		// inserted as sync adapter, and set to sync automatically; accounts is then re-read so
		// accounts[0] can own new raw contacts.
		if (accounts.length == 0)
		{
			account = new Account(appName, accountType);
			
			if (!am.addAccountExplicitly(account, "enrichContacts", null))
			{
				throw new InvalidObjectException("Unable to create account");
			}
			
			// ESTABLISH AN ACCOUNT FOR THIS CONTENT PROVIDER
			client = cr.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
			Uri uri = ContactsContract.Settings.CONTENT_URI;
					
			values.clear();
			values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
			values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
			values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, Boolean.TRUE);

			if (client != null)
			{
				try
				{
					uri = uri.buildUpon().appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
					client.insert(uri, values);
				}

				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
			
			accounts = am.getAccountsByType(accountType);
			
			ContentResolver.setSyncAutomatically(account, appName, true);
		}

		phoneRawIds = new ArrayList<String>();
		nameRawIds = new ArrayList<String>();
		toAddToName = new ArrayList<String>();
		toRemoveFromName = new ArrayList<String>();
		operations = new ArrayList<ContentProviderOperation>();
		
		columns =
			new String[]
			{
				ContactsContract.Data.MIMETYPE,
				ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
				ContactsContract.Data.DATA1,
				ContactsContract.Data.DATA3,
				ContactsContract.RawContacts.CONTACT_ID,
				ContactsContract.Data.DISPLAY_NAME,
			};
		
		int mimetypeColumn, rawidColumn, data1Column, data3Column, contactidColumn, displayNameColumn;
		
		mimetypeColumn = -1;
		rawidColumn = -1;
		data1Column = -1;
		data3Column = -1;
		contactidColumn = -1;
		displayNameColumn = -1;
		checkBlocked();
		operations.clear(); // start from the beginning
		
		// Phone rows and the app's own rows come back together, sorted by display name, so rows
		// sharing a name are adjacent and form one group.
		contacts =
			cr.query
			(
				ContactsContract.Data.CONTENT_URI,
				columns,
				ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE  + "'" + " OR "
				+ ContactsContract.Data.MIMETYPE + " = '" + mimeType + "'",
				null,
				ContactsContract.Data.DISPLAY_NAME + " ASC"
			);

		if (contacts != null)
		{
			mimetypeColumn = contacts.getColumnIndex(columns[0]);
			rawidColumn = contacts.getColumnIndex(columns[1]);
			data1Column = contacts.getColumnIndex(columns[2]);
			data3Column = contacts.getColumnIndex(columns[3]);
			contactidColumn = contacts.getColumnIndex(columns[4]);
			displayNameColumn = contacts.getColumnIndex(columns[5]);
		}

		resetState(phoneRawIds, nameRawIds);

		if (contacts != null)
		{
			while(contacts.moveToNext())
			{
				// Peeks at the next row's name and steps back, so a group ends where the name
				// changes. Example: for rows A, A, B the first A continues, the second A sees B
				// and closes the group, and B, being last, gets nextName "" and closes its own.
				if (!contacts.isLast())
				{ // PEEK AHEAD		
					currentName = contacts.getString(displayNameColumn);
					
					if (currentName == null)
					{
						// Rows with a null display name join no group.
						continue;
					}

					contacts.moveToNext(); // skip to position of next display name
					nextName = contacts.getString(displayNameColumn);

					if (nextName == null)
						nextName = "";
					
					contacts.moveToPrevious(); // put back
				}
				
				else
				{
					currentName = contacts.getString(displayNameColumn);
					nextName = "";
				}
				
				if (contacts.getString(mimetypeColumn).contentEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
				{
					// Phone rows carry the number in DATA1; app rows carry the mirrored number in
					// DATA3, so both lists hold comparable numbers.
					phoneRawIds.add(contacts.getString(data1Column));
					phoneRawContactId = contacts.getString(rawidColumn);
					phoneContactId = contacts.getString(contactidColumn);
				}
				
				else if (contacts.getString(mimetypeColumn).contentEquals(mimeType))
				{
					nameRawIds.add(contacts.getString(data3Column));
					nameRawContactId = contacts.getString(rawidColumn);
					nameContactId = contacts.getString(contactidColumn);
				}
				
				// The group is still open, so only its rows are gathered for now.
				if (nextName.contentEquals(currentName)) continue;
				
				if (phoneRawContactId == null && nameRawContactId == null)
				{ // THERE ARE NO PHONE OR NAME CONTACTS IN THIS GROUP, SKIP IT
					resetState(phoneRawIds, nameRawIds);
					continue;
				}

				// HERE, WE HAVE A GROUP OF CONTACTS ALL WITH THE SAME NAME
				// THESE CONTACTS SHALL BE TRANSFERED TO THE NAME ACCOUNT IF NOT THERE YET
				// OR THEY SHALL BE REMOVED FROM THE NAME ACCOUNT IF THERE IS NO PHONE CONTACT TO MATCH
				HashSet<String> uniqueNumbers = new HashSet<String>();
				// Removing duplicate numbers through a HashSet mirrors each number once; the list
				// order is not kept.
				uniqueNumbers.addAll(phoneRawIds);
				phoneRawIds.clear();
				phoneRawIds.addAll(uniqueNumbers);
				toAddToName.clear();
				toRemoveFromName.clear();
		
				// REMOVE FROM NAME ACCOUNT NAMES OR NUMBERS THAT DO NOT MATCH THEIR PHONE ACCOUNT COUNTERPART
				for (String num : nameRawIds)
					if (!phoneRawIds.contains(num)) toRemoveFromName.add(num);

				// Make a list of phone contacts that do not yet exist in name contacts
				for (String num : phoneRawIds)
					if (!nameRawIds.contains(num)) toAddToName.add(num);

				// If the number of operations exceeds 480, then process it
				// Leave room for two additional op's
				if ((toAddToName.size() + toRemoveFromName.size() + operations.size() + 2) > 480)
				{
					checkBlocked();
					
					// If this flush fails the walk stops, and the queue is already empty, so
					// nothing is applied afterwards.
					if (!executeBatch(operations)) break;
				}

				// If no operations need to be performed (ie. no adds or removals needed)
				if (toAddToName.size() == 0 && toRemoveFromName.size() == 0)
				{
					// When the number sets match but the phone and app raw contacts sit in
					// different aggregate contacts, a KEEP_TOGETHER exception is queued so they
					// show as one contact.
					if (phoneRawContactId != null && nameRawContactId != null && !nameContactId.contentEquals(phoneContactId))
					{
						values.clear();
						values.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
						values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, phoneRawContactId);
						values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, nameRawContactId);
						
						builder =
							ContentProviderOperation.newUpdate
							(
								ContactsContract.AggregationExceptions.CONTENT_URI
							);
						
						builder.withValues(values);
						operations.add(builder.build());
					}
					
					resetState(phoneRawIds, nameRawIds);
					continue;
				}

				// ADD EITHER ADDITIONAL PHONE NUMBER DATA, REMOVE NON-EXISTENT PHONE NUMBERS, OR
				// COMPLETELY ADD CONTACTS TO NAME ACCOUNT
				if (nameRawIds.size() == 0 && nameRawContactId == null)
				{ // CREATE A NEW ENTRY AND BATCH IT IN
					builder =
						ContentProviderOperation.newInsert
						(
							ContactsContract.RawContacts.CONTENT_URI
						);
					
					builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name);
					builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type);
					operations.add(builder.build());
					
					int rawidIndex = (operations.size() - 1);
					builder =
						ContentProviderOperation.newInsert
						(
							ContactsContract.Data.CONTENT_URI
						);
					
					builder.withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawidIndex);
					builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
					builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DATA1, currentName);
					operations.add(builder.build());
					
					for (String num : phoneRawIds)
					{
						builder =
							ContentProviderOperation.newInsert
							(
								ContactsContract.Data.CONTENT_URI
							);
						
						builder.withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawidIndex);
						builder.withValue(ContactsContract.Data.MIMETYPE, mimeType);
						builder.withValue(ContactsContract.CommonDataKinds.Phone.DATA2, appName);
						builder.withValue(ContactsContract.CommonDataKinds.Phone.DATA3, num);
						builder.withValue(ContactsContract.CommonDataKinds.Phone.DATA1, num);
						operations.add(builder.build());
					}
				}
				
				else
				{
					// Missing numbers are added as app rows on the existing app raw contact.
					for (String num : toAddToName)
					{
						values.clear();
						values.put(ContactsContract.Data.RAW_CONTACT_ID, nameRawContactId);
						values.put(ContactsContract.Data.MIMETYPE, mimeType);
						values.put(ContactsContract.CommonDataKinds.Phone.DATA2, appName);
						values.put(ContactsContract.CommonDataKinds.Phone.DATA3, num);
						values.put(ContactsContract.CommonDataKinds.Phone.DATA1, num);
						builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						builder.withValues(values);
						operations.add(builder.build());
					}

					for (String num : toRemoveFromName)
					{
						// The selection matches app rows whose number is in DATA1 or DATA3, whose
						// DATA2 is the app name and whose contact is the app contact.
						builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
						builder.withSelection
						(
							"(" + ContactsContract.CommonDataKinds.Phone.DATA1 + " = ? OR " + ContactsContract.CommonDataKinds.Phone.DATA3 + " = ?) AND " +
							ContactsContract.CommonDataKinds.Phone.DATA2 + " = ? AND " +
							ContactsContract.Data.CONTACT_ID + " = ?",
							new String[] { String.valueOf(num), String.valueOf(num), appName, String.valueOf(nameContactId) }
						);
						
						operations.add(builder.build());
					}

					// An empty phone list means the group holds only app rows, so every number was
					// queued for removal and the whole app raw contact is deleted too.
					if (phoneRawIds.size() == 0)
					{ // No phone numbers left, remove the name account entry
						builder = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
						builder.withSelection(ContactsContract.RawContacts._ID + " = ?", new String[] { nameRawContactId });
						operations.add(builder.build());							
					}
				}

				resetState(phoneRawIds, nameRawIds);
			}

			// PROCESS ANY REMAINING OPERATIONS
			if (operations.size() > 0)
			{
				// Leftover operations are applied after the block check; the result is not used.
				checkBlocked();
				executeBatch(operations);
			}
			
			contacts.close();
		}	
	}
	
	/**
	 * Waits on blockLock until pause() sets released, then clears it so each pause() frees the
	 * wait once; an interrupt is logged and the wait resumes.
	 */
	private void waitForUnblock()
	{
		synchronized (blockLock)
		{
			while(!released)
			{
				try
				{
					blockLock.wait();
				}
				
				catch (InterruptedException e)
				{
					TraceLog.errorCause("waitOnBlockReleaseSignal", e);
				}
			}
			
			released = false;
		}
	}
	
	/**
	 * Waits for a request, then computes remaining = backoffDelay - (now - lastRunTime) and keeps
	 * waiting in timed steps until it is not positive or cancelled is set. Example: backoffDelay
	 * 10 s, last run 4 s ago: waits 6 s, then backoffDelay becomes 20 s; a request 30 s after a
	 * run runs at once and halves 20 s to 10 s.
	 */
	private void waitForUpdate()
	{
		long delay;
		long newDelay;
		boolean inBackoff;
		
		synchronized (updateLock)
		{
			delay = -1;
			inBackoff = false;
			
			for (;;)
			{
				while(!updatePending || delay > -1)
				{
					try
					{
						if (delay == -1)
						{
							updateLock.wait();
						}
						
						else
						{
							updateLock.wait(delay);
						}
					}
					
					catch (InterruptedException ex)
					{
						TraceLog.errorCause("waitOnUpdateSignal", ex);
					}
					
					// updatePending stays true during the timed wait, so this break only returns
					// to the remaining-time check, which loops again if time is left.
					if (updatePending) break;
				}
				
				newDelay = (System.currentTimeMillis() - lastRunTime);
				newDelay = (backoffDelay - newDelay);
				delay = newDelay;
				
				if (newDelay > 0)
				{
					inBackoff = true;
				}
				
				if (cancelled || newDelay <= 0)
				{
					break;
				}
			}
			
			updatePending = false;
			
			if (inBackoff)
			{
				backoffDelay *= 2;
				
				if (backoffDelay > 8 * DateUtils.HOUR_IN_MILLIS)
				{
					backoffDelay = 8 * DateUtils.HOUR_IN_MILLIS;
				}
			}
			
			else
			{
				backoffDelay /= 2;
				
				if (backoffDelay < 10 * DateUtils.SECOND_IN_MILLIS)
				{
					backoffDelay = 10 * DateUtils.SECOND_IN_MILLIS;
				}
			}
		}
	}
	
	/**
	 * Sets the block; the worker stops at its next checkBlocked (before the query, before each
	 * flush) until pause(). Clearing released drops any earlier pause().
	 */
	@Override
	public void start()
	{
		TraceLog.verbose("enrich thrd", "Block");
		
		synchronized (blockLock)
		{
			blocked = true;
			released = false;
		}
	}
	
	/**
	 * Sets cancelled and updatePending so waitForUpdate returns, then calls pause() so a blocked
	 * worker wakes and checkBlocked throws.
	 */
	@Override
	public void stop()
	{
		TraceLog.verbose("enrich thrd", "Cancel");
		
		synchronized (updateLock)
		{
			updatePending = true;
			cancelled = true;
			updateLock.notifyAll();
		}
		
		pause();
	}

	/**
	 * Stores the context and starts a new minimum-priority worker. It waits for a request, runs
	 * syncContacts and records lastRunTime only if that returns normally; errors are logged and
	 * the loop goes on until cancelled.
	 */
	@Override
	public void attach(final Context context)
	{
		this.context = context;
		cancelled = false;

		workerThread = new Thread(new Runnable()
		{	
			@Override
			public void run()
			{
				try
				{
					while(!cancelled)
					{
						waitForUpdate();
						if (cancelled) continue;

						try
						{
							TraceLog.verbose("enrich thrd", "Start");
							syncContacts();
							TraceLog.verbose("enrich thrd", "Done");
							lastRunTime = System.currentTimeMillis();
						}
						
						catch (Throwable ex)
						{
							TraceLog.errorCause("Exception while enriching contacts", ex);
						}
					}
				}
				
				catch (Throwable ex)
				{
					TraceLog.errorCause("Exception while running enriching contacts thread", ex);
				}
			}
		});
			
		workerThread.setPriority(Thread.MIN_PRIORITY);
		workerThread.start();
	}

	/**
	 * Clears the block and sets released, waking one thread waiting on blockLock.
	 */
	@Override
	public void pause()
	{
		TraceLog.verbose("enrich thrd", "Unblock");
		
		synchronized (blockLock)
		{
			blocked = false;
			released = true;
			blockLock.notify();
		}
	}

	/**
	 * Requests a run; requests arriving before the worker consumes the flag coalesce into one.
	 */
	@Override
	public void release()
	{
		TraceLog.verbose("enrich thrd", "Update");
		
		synchronized (updateLock)
		{
			updatePending = true;
			updateLock.notify();
		}
	}
}
