/*
 * Records calls and reads them back. It uses the system call log when the call-log permissions are
 * granted, and otherwise a private SQLite table opened by init. One shared instance holds the
 * Context and the database, so init must run before inserts, reads or deletes can reach a store,
 * and close needs init because it dereferences the database. Each resolve or delete request runs
 * on a new thread and is tracked in activeRequests until it ends. Its result reaches the caller
 * through CallLogListener on that worker thread, and resolved arrays are also kept in cachedCalls.
 */
package app.calllog;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import androidx.core.content.ContextCompat;
import app.log.TraceGuard;
import app.log.TraceLog;
import shared.MobileVoip.MobileApplication;

public class CallLogManager implements CallLogWriter
{
	public final static CallLogManager				instance					= new CallLogManager();

	private Context									context						= null;
	private SQLiteDatabase							database;
	/**
	 * Maps each running request to its thread so close can stop them. Every access synchronizes on
	 * the map itself.
	 */
	private final HashMap<RequestBase, Thread>		activeRequests				= new HashMap<RequestBase, Thread>();
	/**
	 * Holds the last array built by a resolve request. It is written only through the synchronized
	 * setter.
	 */
	private CallLogEntry[]							cachedCalls					= null;

	private CallLogManager()
	{}

	/**
	 * Removes rows whose name or number equals identifier and whose date lies inclusively between
	 * the two dates in milliseconds. Nothing is deleted when the database is missing or closed.
	 */
	private int deleteFromLocalDb(String identifier, Date firstDate, Date lastDate)
	{
		if ((database != null) && (database.isOpen()))
		{
			// A name or a number match is deleted only within the date range.
			database.delete(CallLogDbHelper.TABLE_CALLLOG, "(" + CallLogDbHelper.KEY_NAME + "=? OR " + CallLogDbHelper.KEY_NUMBER + "=?) AND " + CallLogDbHelper.KEY_DATE + " BETWEEN " + firstDate.getTime() + " AND " + lastDate.getTime(),
					new String[] { String.valueOf(identifier), String.valueOf(identifier) });
		}

		return 0;
	}

	/**
	 * Reads the photo blob of a contacts Data row by its _ID and decodes it into a Bitmap. Returns
	 * null when READ_CONTACTS is denied, no row matches, or the blob is null.
	 */
	private Bitmap queryContactPhoto(int aRowIdx)
	{
		boolean allowed = true;

		// Runtime permissions start with Android 6.0 (M); earlier versions grant READ_CONTACTS at
		// install, so the check is skipped there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (context != null)
			{
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
				{
					TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] queryContactImage() -> We've not been granted the READ_CONTACTS permission");
					allowed = false;
				}
			}
		}

		Cursor c = null;

		if (allowed)
			c = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO } ,
					ContactsContract.CommonDataKinds.Phone._ID + "=?",
					new String[] { Integer.toString(aRowIdx) },
					null);

		byte[] photoBytes = null;
		if(c != null)
		{
			// Only the first matching row's blob is used.
			if(c.moveToFirst())
				photoBytes = c.getBlob(0);
			c.close();
		}

		Bitmap photo = null;
		// BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so photo can stay
		// null even with data present.
		if (photoBytes != null)
			photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

		return photo;
	}

	/**
	 * Returns the private table newest first, or null when the database is not open; the caller
	 * must close the cursor. limit is appended directly after the sort order, so it must be empty
	 * or start with a space, e.g. " LIMIT 20" gives "date DESC LIMIT 20".
	 */
	private Cursor readFromLocalDb(final String limit)
	{
		TraceLog.verbose("CallLog", "[readFromCallLogDB] -> limit: " + limit);

		// These are the same seven columns, under the same names, as the system call log query in
		// loadRecentCalls, so one parser handles both cursors.
		String[] columns =
		{
				CallLogDbHelper.KEY_NUMBER,
				CallLogDbHelper.KEY_DATE,
				CallLogDbHelper.KEY_TYPE,
				CallLogDbHelper.KEY_NAME,
				CallLogDbHelper.KEY_DURATION,
				CallLogDbHelper.KEY_NUMBER_LABEL,
				CallLogDbHelper.KEY_CONTACT_ID
		};

		String sortOrder = CallLogDbHelper.KEY_DATE + " DESC"+limit;

		Cursor c = null;
		if ((database != null) && (database.isOpen()))
		{
			c = database.query(CallLogDbHelper.TABLE_CALLLOG, columns, null,
					null, null, null, sortOrder);
			TraceLog.verbose("CALL_LOG", "The total cursor count is " + c.getCount());
		}

		return c;
	}

	/**
	 * Inserts one row into the private table. SQLiteDatabase.insert returns -1 on failure, and a
	 * closed database also leaves res at -1, so both cases are logged the same way and nothing is
	 * reported to the caller.
	 */
	private void saveToLocalDb(ContentValues aEntryContentValues)
	{
        TraceLog.verbose("CallLog", "Try to save: <" + aEntryContentValues.get(CallLogDbHelper.KEY_NUMBER) + "> to CallLogDB");

		long res = -1;
		if ((database != null) && (database.isOpen()))
		{
			res = database.insert(CallLogDbHelper.TABLE_CALLLOG, null, aEntryContentValues);
		}

		if (res == -1)
		{
			TraceLog.verbose("CallLog", "Failed to write callLog database: " + res);
		} else
		{
			TraceLog.verbose("CallLog", "Successful written to the local callLog database: " + res);
		}
	}

	/**
	 * Synchronized because each resolve thread writes this field from its own thread.
	 */
	private synchronized void setCachedCalls(CallLogEntry[] aCalls)
	{
		cachedCalls = aCalls;
	}

	private void removeRequest(RequestBase aRequest)
	{
		synchronized (activeRequests)
		{
			activeRequests.remove(aRequest);
		}
	}

	/**
	 * Builds one call row and writes it to the system call log when WRITE_CALL_LOG is granted,
	 * else to the private table. A non-empty name triggers a three-step contacts lookup: number to
	 * contact id, contact id to raw contact id, raw contact id to photo id. Returns false if the
	 * lookup stage throws, and true once either write attempt completes without throwing.
	 */
	@Override
	public boolean insertCallLog(Date data, int type, String label, String phoneNumber, String name, Long charge, Long cgrCallDuration)
	{
		TraceGuard.logFormatted(this, "InsertCallLogCall - data=%s, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration=%d", data.toString(), type, label, phoneNumber, name, charge, cgrCallDuration);

		// Stays "0" when no name is given or nothing matches, and is still written to
		// raw_contact_id.
		String uID = "0";
		Integer photoUID = null;
		boolean writeAllowed;

		ContentValues values;
		try
		{
			values = new ContentValues();
			// Try to get as much information about the contact as possible.
			if ((name != null) && (!name.contentEquals("")))
			{
				boolean allowed = true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (context != null)
					{
						if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
						{
							TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] InsertCallLogCall() -> We've not been granted the READ_CONTACTS permission");
							allowed = false;
						}
					}
				}

				Cursor c;

				if (allowed)
				{
					ContentResolver resolver = context.getContentResolver();

					Uri lookupUri = Uri.withAppendedPath(
							ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
							Uri.encode(phoneNumber));
					c = resolver
							.query(lookupUri, new String[]
									{ ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
											ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
											ContactsContract.CommonDataKinds.Phone.NUMBER },
									null, null, null);
					if (c != null)
					{
						// When several contacts match the number, the last row read wins.
						while (c.moveToNext())
						{
							uID = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						}
						c.close();
					}

					// uID is reused here. It enters holding the contact id and leaves holding the
					// raw contact id of the last Data row.
					c = resolver.query(ContactsContract.Data.CONTENT_URI,
							new String[] { ContactsContract.Data.RAW_CONTACT_ID,
									ContactsContract.Data.PHOTO_ID },
							ContactsContract.Data.CONTACT_ID + " = " + uID,
							null,
							null);
					if (c != null)
					{
						while (c.moveToNext())
						{
							uID = c.getString(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						}
						c.close();
					}

					// Integer.parseInt throws on a non-numeric id. That reaches the outer catch
					// and the method returns false without writing.
					c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone.PHOTO_ID },
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?",
							new String[] { Integer.toString(Integer.parseInt(uID)) },
							null);
					if (c != null)
					{
						if (c.moveToFirst())
							photoUID = c.getInt(0);
						c.close();
					}
				}
			}

			// A null context forces the private-table path. The WRITE_CALL_LOG check runs on every
			// Android version, unlike the READ_CONTACTS check above.
			writeAllowed = (context != null);
			if (context != null)
			{
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)
				{
					TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] InsertCallLogCall() -> We've not been granted the WRITE_CALL_LOG permission");
					writeAllowed = false;
				}
			}
		} catch (Throwable errorLookup)
		{
			// Any failure while gathering contact data or permissions aborts the insert with
			// false.
			TraceLog.debugWithCause("MobileVoip", "", errorLookup);
			return false;
		}

		try
		{
			if ((name != null) && (!name.contentEquals("")))
				values.put(CallLogDbHelper.KEY_NAME, name);

			if (phoneNumber != null)
				values.put(CallLogDbHelper.KEY_NUMBER, phoneNumber);

			// The charge travels inside the number label as the fixed prefix, a colon and the
			// decimal value. For example, charge 150 ends in ":150", which loadRecentCalls parses
			// back for outgoing calls.
			if (charge == null)
				values.put(CallLogDbHelper.KEY_NUMBER_LABEL, "MobileVoip");
			else
				values.put(CallLogDbHelper.KEY_NUMBER_LABEL, "MobileVoip:" + Long.toString(charge));

			// A missing duration is stored as 0.
			if (cgrCallDuration == null)
				values.put(CallLogDbHelper.KEY_DURATION, 0);
			else
				values.put(CallLogDbHelper.KEY_DURATION, cgrCallDuration);

			if (photoUID != null)
				values.put(CallLogDbHelper.KEY_CONTACT_ID, photoUID);

			values.put(CallLogDbHelper.KEY_TYPE, type);
			values.put(CallLogDbHelper.KEY_DATE, data.getTime());

			values.put(CallLogDbHelper.KEY_RAW_CONTACT_ID, uID);

			// On this path the refresh is requested before the insert; on the local path it
			// follows the save.
			if (writeAllowed)
			{
				MobileApplication.instance.contactsHandler.refreshCallLog();
				context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			} else
			{
				saveToLocalDb(values);
				if (MobileApplication.instance.contactsHandler != null)
				{
					MobileApplication.instance.contactsHandler.refreshCallLog();
					TraceLog.verbose("APPPHONECONTROL", "[" + this.getClass().getName() + "] InsertCallLogCall() -> RefreshCallLog()");
				}
			}

			return true;

		} catch (Throwable errorValues)
		{
			// retried below without the raw contact id
		}

		// Reached only when the first write threw. The same row is written again with every value
		// except raw_contact_id, and the local path also refreshes contacts.
		try
		{
			values.remove(CallLogDbHelper.KEY_RAW_CONTACT_ID);

			if (writeAllowed)
			{
				MobileApplication.instance.contactsHandler.refreshCallLog();
				context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			} else
			{
				saveToLocalDb(values);
				if (MobileApplication.instance.contactsHandler != null)
				{
					MobileApplication.instance.contactsHandler.refreshCallLog();
					MobileApplication.instance.contactsHandler.refreshContacts();
				}
			}
			return true;

		} catch (Throwable errorValuesWithoutRawID)
		{
			TraceLog.debugWithCause("MobileVoip", "", errorValuesWithoutRawID);
		}

		return false;
	}

	/**
	 * Starts a thread that deletes matching rows and reports the count through onCallLogDeleted.
	 * The returned request is the same object passed to the callback. The thread is put into the
	 * map under the lock before it starts, so the request's own removeRequest, which takes the
	 * same lock, cannot run ahead of the put.
	 */
	public DeleteRequest deleteCallLogsAsync(CallLogListener callback, String identifier, Date firstDate, Date lastDate)
	{
		DeleteRequest result = new DeleteRequest(callback, identifier, firstDate, lastDate);
		synchronized (activeRequests)
		{
			Thread t = new Thread(result);
			activeRequests.put(result, t);
			t.start();
		}
		return result;
	}

	/**
	 * Follows the same registration pattern as deleteCallLogsAsync, but for reading. A maxCount of
	 * -1 means no row limit.
	 */
	public ResolveRequest resolveCallsAsync(CallLogListener callback, int maxCount)
	{
		TraceLog.verbose("CALLLOGRESOLVER", "[AsyncResolveRequest::ResolveCallsAsync()]");

		ResolveRequest result = new ResolveRequest(callback, maxCount);
		synchronized (activeRequests)
		{
			Thread t = new Thread(result);
			activeRequests.put(result, t);

			t.start();
		}

		return result;
	}

	/**
	 * Stores the context and opens the private database, creating or upgrading the table through
	 * CallLogDbHelper as needed. It can throw if the database cannot be opened.
	 */
	public void init(Context aContext)
	{
		context = aContext;
		CallLogDbHelper dbHelper = new CallLogDbHelper(context);

		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Holds the map lock while it closes the database, then stops every tracked thread and clears
	 * the map. A failure to stop one thread is logged and the loop moves on.
	 */
	public void close()
	{
		synchronized (activeRequests)
		{
			if (database.isOpen())
			{
				database.close();
			}

			Collection<Thread> threads = activeRequests.values();
			for(Thread t : threads)
			{
				try
				{
					t.stop();
				}
				catch(Throwable e)
				{
					TraceLog.debugWithCause("MobileVoip", "", e);
				}
			}
			activeRequests.clear();
		}
	}

	/**
	 * Both callbacks run on the request's worker thread, not on the thread that started the
	 * request.
	 */
	public interface CallLogListener
	{
		public void onCallLogDeleted(DeleteRequest aRequest, int aDeletedCount);

		public void onCallLogResolved(ResolveRequest aRequest, CallLogEntry[] aResult);
	}

	/**
	 * Holds one resolved call. charge is -1 unless an outgoing call's label carried a parsable
	 * price.
	 */
	public class CallLogEntry implements Comparable<CallLogEntry>
	{
		public String		name;
		public String		number;
		public Bitmap		photo;
		public int			type;
		public long			duration;
		public long			charge;
		public Calendar		date;

		public CallLogEntry(String aFullName, String aNumber, Bitmap aPhoto, int aType, long aDuration, Calendar aDate, long aCallPrice)
		{
			name = aFullName;
			number = aNumber;
			photo = aPhoto;
			type = aType;
			duration = aDuration;
			date = aDate;
			charge = aCallPrice;
		}

		/**
		 * Orders entries newest first. Equal timestamps fall back to a case-insensitive name
		 * compare and then a number compare, with a null in this entry placing it after the other.
		 * For example, "bob" and "Alice" at the same millisecond put Alice first. Equal names and
		 * numbers return 1, so this method never returns 0.
		 */
		@Override
		public int compareTo(CallLogEntry another)
		{
			if (this.date.getTimeInMillis() == another.date.getTimeInMillis())
			{
				if (this.name == null)
					return 1;
				else if (another.name == null)
					return -1;
				else if (this.name.toLowerCase().compareTo(another.name.toLowerCase()) == 0)
				{
					if (this.number == null)
						return 1;
					else if (another.number == null)
						return -1;
					else if (this.number.toLowerCase().compareTo(another.number.toLowerCase()) == 0)
						return 1;
					else
						return this.number.toLowerCase().compareTo(another.number.toLowerCase());
				}
				else
					return this.name.toLowerCase().compareTo(another.name.toLowerCase());
			}
			else if (this.date.getTimeInMillis() > another.date.getTimeInMillis())
				return -1;
			else
				return 1;
		}

	}

	/**
	 * Holds the callback shared by both request kinds. It is read under lock, and run clears it
	 * when the request ends.
	 */
	public class RequestBase
	{
		protected final Object		lock	= new Object();
		protected CallLogListener	listener;

		public CallLogListener getListener()
		{
			synchronized (lock)
			{
				return listener;
			}
		}
	}

	public class ResolveRequest extends RequestBase implements Runnable
	{
		/**
		 * Caps the number of rows read; -1 adds no LIMIT clause.
		 */
		private int	limit;

		public ResolveRequest(CallLogListener callback, int aLimit)
		{
			listener = callback;
			limit = aLimit;
		}

		/**
		 * Reads calls newest first from the system call log when READ_CALL_LOG is granted, else
		 * from the private table. Each row becomes a CallLogEntry with its photo and decoded
		 * charge. The array is also cached, and it is empty rather than null when no source yields
		 * rows.
		 */
		private CallLogEntry[] loadRecentCalls()
		{
			List<CallLogEntry> recentCalls = new ArrayList<>();

			TraceLog.verbose("CALLLOGRESOLVER", "[getRecentCalls()]");

			boolean allowed = (context != null);
			if (context != null)
			{
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
				{
					TraceLog.debug("PERMISSION", "[" + this.getClass().getName() + "] getRecentCalls() -> We've not been granted the READ_CALL_LOG permission");
					allowed = false;
				}
			}

			String limitStr = "";
			// For example, limit 20 gives " LIMIT 20", which is appended after "date DESC".
			if (limit != -1) limitStr = " LIMIT " + limit;

			Cursor cursor;
			if (allowed)
				cursor = instance.context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
						new String[]
								{
										CallLog.Calls.NUMBER,
										CallLog.Calls.DATE,
										CallLog.Calls.TYPE,
										CallLog.Calls.CACHED_NAME,
										CallLog.Calls.DURATION,
										CallLog.Calls.CACHED_NUMBER_LABEL,
										CallLog.Calls.CACHED_PHOTO_ID
								},
						null, null, CallLog.Calls.DATE + " DESC" + limitStr);
			else
			{
				cursor = instance.readFromLocalDb(limitStr);
			}

			if (cursor != null)
			{
				// Column indices are looked up by CallLog.Calls names. Because the private table
				// uses the same names, these indices work for either cursor.
				int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
				int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
				int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
				int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
				int durationColumn = cursor.getColumnIndex(CallLog.Calls.DURATION);
				int numberLabelColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
				int contactUidColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID);

				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						String name = cursor.getString(nameColumn);
						String number = cursor.getString(numberColumn);
						int type = cursor.getInt(typeColumn);
						long duration = cursor.getLong(durationColumn);
						long calldate = cursor.getLong(dateColumn);
						String numberlabel = cursor.getString(numberLabelColumn);
						long callprice = -1;
						// A null photo id reads as 0 through getInt.
						Integer uid = cursor.getInt(contactUidColumn);
						// decode the number label to get the call price
						if ((type == CallLog.Calls.OUTGOING_TYPE) && (numberlabel != null)
								&& (numberlabel.length() > 11)
								&& (numberlabel.startsWith("MobileVoip:")))
						{
							try
							{
								// The length test ensures at least one character follows the
								// 11-character prefix, colon included. A label ending ":150"
								// yields "150" and a price of 150, while a non-numeric tail is
								// logged and leaves -1.
								String charge = numberlabel.substring(11);
								callprice = Long.parseLong(charge);
							}
							catch (Throwable e)
							{
								TraceLog.debugWithCause("MobileVoip", "getRecentCalls", e);
							}
						}
						Calendar date = Calendar.getInstance();
						date.setTimeInMillis(calldate);
						// Each row runs its own contacts query to fetch the photo.
						Bitmap imageData = queryContactPhoto(uid);
						recentCalls.add(new CallLogEntry(name, number, imageData, type, duration, date, callprice));
					}
				}
				cursor.close();
			}

			CallLogEntry[] result = recentCalls.toArray(new CallLogEntry[recentCalls.size()]);
			setCachedCalls(result);
			return result;
		}

		/**
		 * Loads on the request thread. Whether loading succeeds or throws, the request then leaves
		 * the active map and drops its listener.
		 */
		@Override
		public void run()
		{
			TraceLog.verbose("CALLOGRESOLVER", "[AsyncResolveRequest::run()]");
			try
			{
				CallLogEntry[] recCalls = loadRecentCalls();
				if (recCalls != null)
				{
					CallLogListener cb = getListener();
					if (cb != null)
					{
						TraceLog.verbose("CALLOGRESOLVER", "[AsyncResolveRequest::run()] -> Trigger receiver CallLogResolved");
						cb.onCallLogResolved(this, recCalls);
					}
				}
			}
			catch(Throwable e)
			{
				TraceLog.debugWithCause("MobileVoip", "run", e);
				e.printStackTrace();
			}
			instance.removeRequest(this);
			listener = null;
		}
	}

	public class DeleteRequest extends RequestBase implements Runnable
	{
		Date	fromDate;
		Date	toDate;
		private String identifier;

		public DeleteRequest(CallLogListener callback, String _identifier, Date _fromDate, Date _toDate)
		{
			listener = callback;
			identifier = _identifier;
			fromDate = _fromDate;
			toDate = _toDate;
		}

		/**
		 * Deletes from the system call log only when context is set and WRITE_CALL_LOG is granted,
		 * returning the provider's deleted-row count; otherwise it returns 0.
		 */
		private int deleteFromCallLog(String identifier, Date firstDate, Date lastDate)
		{
			if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
			{
				ContentResolver cr = instance.context.getContentResolver();
				if( cr != null )
				{
					return cr.delete(
							CallLog.Calls.CONTENT_URI,
							"(" + CallLog.Calls.CACHED_NAME + "=? OR " + CallLog.Calls.NUMBER + "=?) AND " + CallLog.Calls.DATE + " BETWEEN " + fromDate.getTime() + " AND " + toDate.getTime(),
							new String[] { String.valueOf(identifier), String.valueOf(identifier) });
				}
			}

			return 0;
		}

		/**
		 * Reports the deletion count to the listener, logs any failure, then always unregisters
		 * and drops the listener.
		 */
		@Override
		public void run()
		{
			try
			{
				int result = deleteFromCallLog(identifier, fromDate, toDate);

				// A count of 0, whether from a missing permission or from no matching rows, also
				// sends the delete to the private table.
				if (result == 0)
					result = deleteFromLocalDb(identifier, fromDate, toDate);

				CallLogListener cb = getListener();
				if (cb != null)
				{
					cb.onCallLogDeleted(this, result);
				}
			}
			catch (Throwable e)
			{
				TraceLog.debugWithCause("MobileVoip", "run", e);
				e.printStackTrace();
			}
			instance.removeRequest(this);
			listener = null;
		}
	}
}
