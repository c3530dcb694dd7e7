/*
 * Finds address-book contacts whose phone numbers match a given number, running each search on its
 * own thread. startMatch registers a MatchTask in activeTasks and starts it. The task reloads all
 * phone contacts into the shared contacts list, compares digit-only forms of the numbers, hands
 * the result to its ContactsLoadCallback and unregisters itself. Tasks lock the shared list, so
 * searches run one at a time. cancelAll stops every tracked thread.
 */
package app.calllog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.calls.ContactDataSource;
import app.comms.ContactBook.ContactInfo;
import app.comms.ContactBook.ContactsLoadCallback;
import app.comms.ContactBook.NamedContact;
import app.contacts2.Contact;
import app.log.TraceGuard;
import app.log.TraceLog;
import shared.MobileVoip.MobileApplication;

public class ContactMatcher
{
	public static final ContactMatcher	INSTANCE		= new ContactMatcher();

	/**
	 * Serves as a scratch buffer reused by every task, and is touched only while holding its
	 * monitor.
	 */
	private ArrayList<Contact>			contacts		= new ArrayList<Contact>();
	/**
	 * Maps each running task to its thread. Every access synchronizes on the map itself.
	 */
	private final HashMap<NamedContact, Thread>	activeTasks	= new HashMap<NamedContact, Thread>();

	private ContactMatcher()
	{}

	private void removeTask(NamedContact aTask)
	{
		synchronized (activeTasks)
		{
			activeTasks.remove(aTask);
		}
	}

	/**
	 * The task is put into the map under the lock before its thread starts, so its own removeTask
	 * cannot run ahead of the put.
	 */
	public NamedContact startMatch(ContactsLoadCallback aCallback, String aNumber)
	{
		MatchTask result = new MatchTask(aCallback, aNumber);
		synchronized (activeTasks)
		{
			Thread t = new Thread(result);
			activeTasks.put(result, t);

			t.start();
		}

		return result;
	}

	public void cancelAll()
	{
		synchronized (activeTasks)
		{
			Collection<Thread> threads = activeTasks.values();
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
			activeTasks.clear();
		}
	}

	public class MatchTask implements NamedContact
	{
		private String					number;
		private final Object			lock	= new Object();
		private ContactsLoadCallback	listener;

		public MatchTask(ContactsLoadCallback aCallback, String aNumber)
		{
			listener = aCallback;
			number = aNumber;
		}

		/**
		 * @return the matching contacts, or null when no match occurs
		 */
		private ContactInfo[] findMatches(final String aPhoneNumber)
		{
			synchronized (contacts)
			{
				// The address book is read for each match, so a contact added since is found.
				contacts.clear();
				MobileApplication.instance.contactsHandler.loadPhoneContacts(contacts, "", false);
				List<ContactInfo> exactMatches = new ArrayList<ContactInfo>();
				List<ContactInfo> endMatches = new ArrayList<ContactInfo>();
				final String phoneNumberE164 = PhoneNumber.extractDigits(aPhoneNumber);
				for (Contact c : contacts)
				{
					for (String number : c.getNumberStrings())
					{
						String numberE164 = PhoneNumber.extractDigits(number);
						if (phoneNumberE164.contentEquals(numberE164))
						{
							ContactInfo match = new ContactInfo(c.getId(), c.getSortName(), number, numberE164, ContactDataSource.getInstance().loadContactPhoto(c.getId()), c.getPhoto());
							exactMatches.add(match);
							TraceGuard.logFormatted(this, "findMatch - Full Match=%s", match);
						}
						else if (numberE164.length() > 4 && phoneNumberE164.length() > 4 && (phoneNumberE164.endsWith(numberE164) || numberE164.endsWith(phoneNumberE164)))
						{
							ContactInfo match = new ContactInfo(c.getId(), c.getSortName(), number, numberE164, ContactDataSource.getInstance().loadContactPhoto(c.getId()), c.getPhoto());
							endMatches.add(match);
							TraceGuard.logFormatted(this, "findMatch - End Match=%s", match);
						}
					}
				}

				List<ContactInfo> result = exactMatches;
				if (exactMatches.size() == 0 && endMatches.size() > 0)
				{
					// Sorts suffix matches by descending length of their label field.
					Collections.sort(endMatches, new Comparator<ContactInfo>()
					{
						@Override
						public int compare(ContactInfo aLhs, ContactInfo aRhs)
						{
							return aRhs.label.length() - aLhs.label.length();
						}
					});

					// drop matches that are a suffix of a longer match
					List<ContactInfo> shortMatches = new ArrayList<ContactInfo>();
					for (ContactInfo c : endMatches)
					{
						if (!shortMatches.contains(c))
						{
							for (ContactInfo d : endMatches)
							{
								// For example, labels "4567" and "1234567" both match, but the
								// shorter is dropped because the longer ends with it.
								if (c != d && c.label.length() < d.label.length())
								{
									if (d.label.endsWith(c.label))
									{
										shortMatches.add(c);
									}
								}
							}
						}
					}

					endMatches.removeAll(shortMatches);

					result = endMatches;
				}
				else if( exactMatches.size() <= 0 )
				{
					// When there are no exact or suffix matches, the result is null rather than an
					// empty array.
					result = null;
				}

				if (result != null && result.size() > 0)
				{
					ContactInfo[] returnValues = result.toArray(new ContactInfo[result.size()]);
					for (ContactInfo match : result)
					{
						// The array holds the same objects as the list, so these reloaded photos
						// show up in the returned values. Only matches that already have a picture
						// are reloaded.
						if (match.picture != null)
							match.picture = ContactDataSource.getInstance().loadContactPhoto(match.id);
					}
					return returnValues;
				}

				return null;
			}
		}

		public ContactsLoadCallback getListener()
		{
			synchronized (lock)
			{
				return listener;
			}
		}

		@Override
		public String getName()
		{
			return number;
		}

		/**
		 * Passes the result, possibly null, to the callback. If matching throws, the error is
		 * logged and the callback is skipped. Either way the task then unregisters and drops its
		 * listener.
		 */
		@Override
		public void run()
		{
			try
			{
				ContactInfo[] result = findMatches(number);
				ContactsLoadCallback cb = getListener();
				if (cb != null)
				{
					cb.onContactsLoaded(this, result);
				}
			}
			catch(Throwable e)
			{
				TraceLog.debugWithCause("MobileVoip", "", e);
			}
			INSTANCE.removeTask(this);
			listener = null;
		}

	}
}
