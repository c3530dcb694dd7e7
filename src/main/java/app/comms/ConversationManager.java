/*
 * Groups the stored SMS messages into per-number conversations and hands them to callers, either
 * straight away or later through a callback. A caller's request in the idle state starts a fetch
 * from the SMS storage, and the storage later calls onListChanged on this object. That call starts
 * a background thread running grouper, which buckets the messages by number, links each bucket to
 * a contact and publishes the sorted list. The state field moves from idle to fetching, then
 * grouping, then resolved, and replyToAll sets it back to idle. All of these changes happen while
 * holding this object's monitor, except the final reset in replyToAll.
 */
package app.comms;

import app.calllog.Callback;
import app.calllog.PhoneNumber;
import app.contacts2.Contact;
import app.log.TraceLog;
import app.comms.SmsStorage.SmsMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

//This class groups the stored SMS messages into conversations
  public class ConversationManager implements Callback {
    
	/**
	 * One conversation, with its messages kept in ascending date order and an optional matched
	 * contact; most methods read its newest message, so it needs at least one.
	 */
	public static class Conversation
	{
		private ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
		private Contact summary;
		
		
		/**
		 * The address argument is not stored; the conversation's number comes from its messages.
		 */
		public Conversation(PhoneNumber address, Contact summary)
		{
			this.summary = summary;
		}
		
		/**
		 * Re-sorts the whole list after each add, oldest first, so getLastMessage always returns
		 * the newest message.
		 */
		public void addMessages(ArrayList<SmsMessage> newMessages)
		{
			this.messages.addAll(newMessages);
			Collections.sort(messages, new Comparator<SmsMessage>() {
		            @Override
		            public int compare(SmsMessage lhs, SmsMessage rhs) {
		            	return lhs.date.compareTo(rhs.date);
		            }
		        });
		}
		
		public ArrayList<SmsMessage> getMessages()
		{
			return this.messages;
		}
		
		public boolean hasSummary()
		{
			return this.summary != null;
		}
		
		/**
		 * Display label: the contact's sort name when a contact was matched, otherwise the raw
		 * number text of the newest message.
		 */
		public String getAddress()
		{
			if(this.hasSummary())
			{
				return summary.getSortName();
			}
			else
			{
				return this.getLastMessage().address.getOriginal();
			}
		}
		
		/**
		 * Throws when the list is empty; in run each group receives its first message right after
		 * it is created.
		 */
		public SmsMessage getLastMessage()
		{
			return this.messages.get(this.messages.size() -1);
		}
		
		/**
		 * Compares only the newest message's number with the given one.
		 */
		public boolean containsAddress(PhoneNumber number)
		{
			  return this.getLastMessage().address.matchesNumber(number);
		}
	}
	
	/**
	 * Progress of a load: idle, then fetching while storage reads, then grouping while grouper
	 * runs, then resolved until replyToAll returns to idle.
	 */
	enum State
	{
		idle,
		fetching,
		grouping,
		resolved
	};
	/**
	 * A caller waiting for the current load; token and callback are passed back unchanged to
	 * onResult.
	 */
	class PendingRequest
	{
		public Object token;
		public ConversationCallback callback;
		public PhoneNumber address;
		
		public PendingRequest(Object token, ConversationCallback callback, PhoneNumber address)
		{
			this.token = token;
			this.callback = callback;
			this.address = address;
		}
	}
	
	public interface ConversationCallback
	{
		public void onResult(Object token, boolean refreshed, ArrayList<Conversation> conversations);
	}
	
	/**
	 * Read and written under this object's monitor; the methods below decide what to do based on
	 * it.
	 */
	private State state = State.idle;
	/**
	 * Set by refreshConversations when a load is already running; run then starts one more fetch
	 * before it replies.
	 */
	private boolean refetch = false;
	private ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
    /**
     * Last grouped result; stays null until the first grouping finishes.
     */
    private ArrayList<Conversation> conversations;
    private ArrayList<SmsMessage> fetchedSms;
    /**
     * Working map used only by grouper; run clears it at the start of each pass.
     */
    private HashMap<PhoneNumber, ArrayList<SmsMessage>> smsByAddress = new HashMap<PhoneNumber, ArrayList<SmsMessage>>();
    AppPhoneDataControl storage;
    
    /**
     * Passes the newest conversations to every waiting caller with refreshed set to true, then
     * empties the queue.
     */
    private void replyToAll()
    {
        TraceLog.verbose("SMSTHREAD","["+this.getClass().getName()+"] replyToAll()");
    	//Let all pending requests have their refresh
    	synchronized(this)
    	{
    		for(PendingRequest request : pendingRequests)
    		{
    			request.callback.onResult(request.token, true, conversations);
    		}
    		pendingRequests.clear();
    	}
		this.state = State.idle;
    }
    
    /**
     * Asynchronous: storage reports back through onListChanged on this object, which moves the
     * state on to grouping.
     */
    private void startFetching()
    {
    	TraceLog.verbose("SMSTHREAD","["+this.getClass().getName()+"] startFetching()");
    	this.storage.getSmsStorage().getAllSms(null,this);
    }
    
    public ConversationManager(AppPhoneDataControl storage)
    {
    	this.storage = storage;
    }
    
    
    /**
     * Returns the cached list only when state is resolved; otherwise it returns null and the
     * callback gets the list later.
     */
    public ArrayList<Conversation> getConversations(Object token, ConversationCallback callback)
    {
    	return this.getConversationsFor(token, callback, null);
    }
    
    public ArrayList<Conversation> getConversationsFor(Object token, ConversationCallback callback, ArrayList<PhoneNumber> addresses)
    {
        TraceLog.verbose("SMSTHREAD","["+this.getClass().getName()+"] GetConversations() -> resolveState: " + state);
    	synchronized(this)
        {
    	  switch(this.state)
    	  {
    	  case resolved:
    		  
    		// Without a filter, the shared cached list itself is returned.
    		if(addresses == null)
    		{
  	    		return this.conversations;
    		}
    		else
    		{
    		  // Stays null when no conversation matches, so callers get null rather than an empty
    		  // list.
    		  ArrayList<Conversation> filtered = null;
    		  
    		  for(Conversation conversation : conversations)
    		  {
    		    for(PhoneNumber number : addresses)
    		    {
    		      if(conversation.containsAddress(number))
    		      {
    		        if(filtered == null)
    		        {
    		          filtered = new ArrayList<Conversation>();
    		        }
    		        
    		        filtered.add(conversation);
    		      }
    		    }
    		  }
    		  
    		  return filtered;
    		}

    	  // Falls through on purpose: after starting the fetch, the caller is queued like those
    	  // that arrive during fetching or grouping.
    	  case idle:
              this.state = State.fetching;
              this.startFetching();
          case fetching:
    	  case grouping:
            pendingRequests.add(new PendingRequest(token,callback, null));
          default:
            break;
          }
    	}
    	
    	return null;
    }
    
    /**
     * Unlike getConversations, this also starts a new fetch from the resolved state and never
     * returns cached data; the result always comes through the callback.
     */
    public void refreshConversations(Object token, ConversationCallback callback)
	{
    
      TraceLog.verbose("SMSTHREAD","["+this.getClass().getName()+"] RefreshConversations() -> resolveState: " + state);
      synchronized(this)
      {
          // A fetch already running may have read the messages before the change this refresh
          // is for, so it is followed by one more.
          refetch |= (this.state == State.fetching || this.state == State.grouping);
          switch(this.state)
          {
          // Falls through on purpose so the caller is queued after the fetch starts.
          case resolved:
          case idle:
              this.state = State.fetching;
              this.startFetching();
          case fetching:
          case grouping:
            pendingRequests.add(new PendingRequest(token,callback, null));
          default:
          }
      }

	}
    


    private Runnable grouper = new Runnable()
    {
		// Looks for the contact with any number equal to the given digits; failing that, a contact
		// where one number ends with the other.
		private Contact findContact(String number, ArrayList<Contact> contacts)
		{
			HashSet<Contact> exactMatches = new HashSet<Contact>();
			HashSet<Contact> partialMatches = new HashSet<Contact>();
			for(Contact con : contacts)
			{
				for(String phoneNumber : con.getNumberStrings())
				{
					String normalized = PhoneNumber.extractDigits(phoneNumber);
					// Stored numbers are first stripped to digits, so formatting differences do
					// not block an exact match.
					if(number.contentEquals(normalized))
					{
						exactMatches.add(con);
						continue;
					}
					else if(normalized.length() > 4 && number.length() > 4)
					{
						// Suffix match covers a country prefix, e.g. "4915112345678" and
						// "15112345678" both exceed 4 digits and the first ends with the second.
						if(normalized.endsWith(number) || number.endsWith(normalized))
						{
							partialMatches.add(con);
						}
					}
				}
			}
			// With several matches of the same kind, whichever contact the set iterator yields
			// first is chosen.
			if(exactMatches.size() > 0)
			{
				return exactMatches.iterator().next();
			}
			else if(partialMatches.size() > 0)
			{
				return partialMatches.iterator().next(); 
			}
			else
			{
				return null;
			}
		}
		
		// A group matches on the same normalized number or when one number ends with the other (both longer than 4)
		private Map.Entry<PhoneNumber, ArrayList<SmsMessage>> findGroup(String address)
		{
	        // Returns the first matching key in hash-map order, so a number that matches two
	        // groups joins whichever is reached first.
	        for (Map.Entry<PhoneNumber, ArrayList<SmsMessage>> entry : smsByAddress.entrySet())
	        {
	        	if(entry.getKey().compareNormalized(address) == 0)
	        	{
	        		return entry;
	        	}
	        	else if(address.length() > 4 && entry.getKey().getNormalized().length() > 4)
	        	{
		        	if(address.endsWith(entry.getKey().getNormalized()) || entry.getKey().getNormalized().endsWith(address))
		        	{
		        		return entry;
		        	}
	        	}
	        }
	        
	        return null;
		}
    	
		@Override
		public void run() {
	        
	        // Built as a fresh local list and swapped in only under the lock, so readers never see
	        // a half-built result.
	        ArrayList<Conversation> conversations = new ArrayList<Conversation>();
			TraceLog.verbose("SMSTHREAD","["+this.getClass().getName()+"] run() -> resolveState: " + state + ", fetchedSmsArrayList size: " + (fetchedSms == null ? "null" : String.valueOf(fetchedSms.size())));
			ArrayList<SmsMessage> smsList;
        	// Only the reference is read under the lock; the slow grouping below runs without
        	// holding it.
        	synchronized(ConversationManager.this)
        	{
        		smsList = fetchedSms;
        	}
        			// A null list, as sent when the database could not be opened, publishes an
        			// empty conversation list.
        			if(smsList != null)
        			{
        				String normalized;
        				ArrayList<Contact> contacts = new ArrayList<Contact>();
        				//Fetch contacts and group sms
		        		storage.loadPhoneContacts(contacts, "", false);
		        		// Phone and VoIP contacts are collected into one list for findContact.
		        		storage.loadVoipContactsFiltered(contacts, "",false);
		        		smsByAddress.clear();
		    	        for (SmsMessage sms : smsList)
		    	        {
		    	        	// A message that fails to group is logged and skipped, so one bad
		    	        	// number does not stop the rest.
		    	        	try
		    	        	{
		    	        		normalized = sms.address.getNormalized();
			    	        	Map.Entry<PhoneNumber, ArrayList<SmsMessage>> entry = findGroup(normalized);
			    	        	ArrayList<SmsMessage> messages;
			    	        	// A new group is keyed by the first message's own number; later
			    	        	// messages join it by normalized or suffix match.
			    	        	if(entry == null)
			    	        	{
			    	        		messages = new ArrayList<SmsMessage>();
			    	        		smsByAddress.put(sms.address, messages);
			    	        	}
			    	        	else
			    	        	{
			    	        		messages = entry.getValue();
			    	        	}
			    	        	messages.add(sms);

		    	        	} catch (Exception e)
		    	        	{
		    	        	  TraceLog.errorCause("mobilevoip", e);
		    	        	}
		    	        }
		    	        
		    	        //Fill groups into conversations
		    	        for(Map.Entry<PhoneNumber, ArrayList<SmsMessage>> entry : smsByAddress.entrySet())
		    	        {
		    	        	// The contact is looked up with the group key's normalized number.
		    	        	Conversation conversation = new Conversation(entry.getKey(),
		    	        			findContact(entry.getKey().getNormalized(), contacts));
		    	        	conversation.addMessages(entry.getValue());
		    	        	conversations.add(conversation);
		    	        }
		    	        
		    	        //Sort
		    	        Collections.sort(conversations, new Comparator<Conversation>() {
		    	            @Override
		    	            public int compare(Conversation lhs, Conversation rhs) {
		    	            	// Arguments are reversed, so the conversation with the newest last
		    	            	// message comes first.
		    	            	return rhs.getLastMessage().date.compareTo(lhs.getLastMessage().date);
		    	            }
		    	        });
        			}
    	    
    	    // Publishing, the refetch check and the reply all happen under one lock, so a refresh
    	    // cannot slip in between them.
    	    synchronized(ConversationManager.this)
    	    {
            TraceLog.verbose("SMSTHREAD","["+this.getClass().getName()+"] run() -> resolveState: " + state + ", ** UPDATE lastConversations **");
    	    	ConversationManager.this.conversations = conversations;
    	    	// Requests stay queued; they are answered only after the extra fetch and grouping
    	    	// finish.
    	    	if (refetch) {
    	    	    refetch = false;
    	    	    ConversationManager.this.state = State.fetching;
    	    	    startFetching();
    	    	    return;
    	    	}
    	    	// Sets resolved and then calls replyToAll, which sets idle, so later
    	    	// getConversations calls fetch again.
    	    	ConversationManager.this.state = State.resolved;
    	        ConversationManager.this.replyToAll();
    		}

		}
    };

    private Thread groupingThread = null;
    
    /**
     * Storage delivers the fetched list here on its own thread; it is ignored unless a fetch is in
     * progress.
     */
    @Override
    public void onListChanged(Object token, ArrayList<SmsMessage> smsArrayList) {
        TraceLog.verbose("SMSTHREAD","["+this.getClass().getName()+"] ISmsStorageFetchSmsResult() -> resolveState: " + state + ", smsArrayList size: " + (smsArrayList == null ? "null" : String.valueOf(smsArrayList.size())));
        synchronized(this)
        {
            switch(this.state)
            {
            // Sets grouping before starting the thread, so this handler and the request methods do
            // not start or queue a second grouping pass for the same fetch.
            case fetching:
                this.state = State.grouping;
                this.fetchedSms = smsArrayList;
            	groupingThread = new Thread(grouper);
            	groupingThread.start();
            	break;
            default:
            	break;
            }
        }
    }

    /**
     * The other callback events are not used by this class.
     */
    @Override
    public void onFlagChanged(Object token, boolean value) {
      
    }

    @Override
    public void onTimedChanged(Object token, boolean success, long referenceToken) {
      
    }

    @Override
    public void onIntChanged(Object token, int referenceToken) {
      
    }
    
  }
