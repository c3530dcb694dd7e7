/*
 * Keeps SMS records in a local SQLite table and runs each read or write on a new thread. Each
 * public method wraps its work in a Runnable task; the task opens an SmsDatabase, runs one
 * operation, closes it and reports through one Callback method. getAllSms reports the list through
 * onListChanged, deletes report a row count through onIntChanged, inserts report success and row
 * id through onTimedChanged, and updates report a boolean through onFlagChanged. Each call starts
 * its own thread, so results from several calls can arrive in any order.
 */
package app.comms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.calllog.Callback;
import app.calllog.PhoneNumber;
import app.log.TraceLog;

import java.util.ArrayList;
import java.util.Date;

public class SmsStorage {
	public static class SmsMessage {
		/**
		 * Delivery outcome stored as an integer code in the result column.
		 */
		public static enum Status {
			sendRequestSuccess(0),
			sendRequestFailed(1),
			sendResponseSuccess(2),
			sendResponseFailed(3),
			unknown(4),
			receiveSuccess(5);
			
			private final int code;
			private Status(int code)
			{
				this.code = code;
			}
			
			public int getCode()
			{
				return code;
			}
			
			/**
			 * Code 4 and any code not listed map to unknown.
			 */
			public static Status fromCode(int code)
			{
				switch(code)
				{
				case 0:
					return Status.sendRequestSuccess;
				case 1:
					return Status.sendRequestFailed;
				case 2:
					return Status.sendResponseSuccess;
				case 3:
					return Status.sendResponseFailed;
        case 5:
          return Status.receiveSuccess;
				default:
					return Status.unknown;

				}
			}
		};
		/**
		 * Database row id; -1 marks a message that has not been stored yet, which the insert and
		 * update tasks check.
		 */
		public int id;
		public PhoneNumber address;
		public Date date;
		public String body;
		public Status status;
    public Direction direction;

		
    public static enum Direction {
      incomming(0),
      outgoing(1);
      
      private final int code;
      private Direction(int code)
      {
        this.code = code;
      }
      
      public int getCode()
      {
        return code;
      }
      
      /**
       * Any code other than 0, including bad stored values, is read as outgoing.
       */
      public static Direction fromCode(int code)
      {
        switch(code)
        {
        case 0:
          return Direction.incomming;
        case 1:
          return Direction.outgoing;
        default:
          return Direction.outgoing;
          
        }
      }
    }
		/**
		 * Constructor for rows read back from the database.
		 */
		public SmsMessage(int id, PhoneNumber address, Date date,String body, Status state, Direction direction)
		{
			this.id = id;
			if(address != null)
			{
				this.address = address;
			}
			else
			{
				// A null address becomes PhoneNumber.EMPTY, so code that reads address, such as
				// grouping and Insert, never sees null.
				this.address = PhoneNumber.EMPTY;
			}
			this.date = date;
			this.body = body;
			this.status = state;
      this.direction = direction;
		}
		
		/**
		 * Constructor for messages not yet stored; id -1 makes InsertSmsTask write them.
		 */
		public SmsMessage(PhoneNumber address, Date date,String body, Status state, Direction direction)
		{
			this.id = -1;
			this.date = date;
			this.body = body;
			this.status = state;
      this.direction = direction;
			if(address != null)
			{
				this.address = address;
			}
			else
			{
				this.address = PhoneNumber.EMPTY;
			}
		}
	}
	
	/**
	 * Selects which columns Update writes; each constant maps to one column of the sms4 table.
	 */
	public static enum SmsField
	{
		bnr,
		date,
		message,
		result,
    direction,
	};
	
	/**
	 * Receives the results of delete, insert and update; getAllSms uses the listener passed to it
	 * instead.
	 */
	private Callback listener;
	private Context context;
	
    public SmsStorage(Context context, Callback listener) {
    	this.context = context;
    	this.listener = listener;
    }
	
	  /**
	   * The long id is boxed, so the Long constructor of DeleteSmsTask is chosen and deletion goes
	   * by _id.
	   */
	  public void deleteSmsById(Object token, long id)
	  {
	    Thread dbThread = new Thread(new DeleteSmsTask(context,token,listener,id));
	    dbThread.start();
	  }
	  
	  public void deleteSmsByNumber(Object token, PhoneNumber address)
	  {
      TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> create DeleteSms()");
	    // Deletes rows whose stored text equals the number's original text exactly, with no
	    // normalizing.
	    Thread dbThread = new Thread(new DeleteSmsTask(context,token,listener,address.getOriginal()));
	    dbThread.start();
	  }
	  
	  /**
	   * The result goes to the listener given here, not the one given to the constructor.
	   */
	  public void getAllSms(Object token, Callback listener)
	  {
      TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] create GetAllSmsMessages() thread");
	    Thread dbThread = new Thread(new GetAllSmsTask(context, token, listener));
	    dbThread.start();
	  }
	
  public void insertSms(Object token, SmsMessage smsMessage)
  {
    TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] insertSms()");
    Thread dbThread = new Thread(new InsertSmsTask(context,token,listener, smsMessage));
    dbThread.start();
  }

  public void updateSms(Object token, SmsMessage smsMessage, SmsField[] smsFields)
  {
    TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] updateSms()");
    Thread dbThread = new Thread(new UpdateSmsTask(context,token,listener,smsMessage,smsFields));
    dbThread.start();
  }


	  /**
	   * Reads every stored message and passes the list, or null if the database cannot be opened,
	   * to onListChanged.
	   */
	  private class GetAllSmsTask implements Runnable
	  {
	    private Context context;
      Callback listener;
      Object token;
	    
      public GetAllSmsTask(Context context, Object token, Callback listener)
	    {
	      this.context = context;
        this.token = token;
	      this.listener = listener;
	    }
	    
	    @Override
	    public void run()
	    {
        TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> dbsActions.Open()");
	      SmsDatabase dbsActions = new SmsDatabase(this.context);
	      if(dbsActions.Open()) {
	        // GetAll catches its own errors, so a failed query still reports a list, possibly
	        // partial or empty.
	        this.listener.onListChanged(this.token, dbsActions.GetAll());
	        dbsActions.Close();
	      }
	      else
	      {
          this.listener.onListChanged(this.token, null);
	      }
	    }
	  }
	  
	  /**
	   * Deletes by number when number is set, otherwise by id; each constructor sets exactly one
	   * of them.
	   */
	  private class DeleteSmsTask implements Runnable
	  {
	    private Context context;
	    Callback listener;
	    Object token;
	    String number;
	    Long id;
	    
	    public DeleteSmsTask(Context context, Object token, Callback listener, String number)
	    {
	      this.context = context;
	      this.token = token;
	      this.listener = listener;
	      this.number = number;
	      this.id = null;
	    }
	    
	    public DeleteSmsTask(Context context, Object token, Callback listener, Long id)
	    {
        this.context = context;
        this.token = token;
        this.listener = listener;
        this.number = null;
        this.id = id;
	    }
	    
	    @Override
	    public void run()
	    {
        TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> dbsActions.Open()");
	      SmsDatabase dbsActions = new SmsDatabase(context);
	      if(dbsActions.Open())
	      {
	        int deletedRows;
	        if(number != null)
	          deletedRows = dbsActions.DeleteByNumber(number);
	        else
            deletedRows = dbsActions.DeleteById(id);
	        // Row count is 0 when nothing matched or the delete threw.
	        listener.onIntChanged(token, deletedRows);
	        dbsActions.Close();
	      }
	      else
	      {
          // Open failure is reported as zero rows deleted.
          listener.onIntChanged(token, 0);
	      }
	    }
	  }
	  
	  /**
	   * Writes a new outgoing message and reports its success and new row id through
	   * onTimedChanged.
	   */
	  private class InsertSmsTask implements Runnable
	  {
	    private Context context;
	    Callback listener;
	    Object token;
	    SmsMessage message;
	    
	    public InsertSmsTask(Context context, Object token, Callback listener, SmsMessage message)
	    {
	      this.context = context;
	      this.token = token;
	      this.listener = listener;
	      this.message = message;
	    }
	    
	    @Override
	    public void run()
	    {
        TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] InsertSms() -> call dbsActions.Open()");
	      try
	      {
	      // Only new outgoing messages are stored; others are reported as done
	      if(this.message.id != -1 || this.message.direction == SmsMessage.Direction.incomming) {
            this.listener.onFlagChanged(this.token, true);
	      }
	      else
	      {
	        // When the database cannot be opened, no callback is made.
	        SmsDatabase dbsActions = new SmsDatabase(this.context);
	        if(dbsActions.Open())
	        {
	          long rowId = dbsActions.Insert(this.message);
	          // SQLiteDatabase.insert returns -1 on failure, so it is reported as unsuccessful.
	          if(rowId == -1){
	            this.listener.onTimedChanged(this.token, false, rowId);
	          }
	          else  {
	            this.listener.onTimedChanged(this.token, true, rowId);
            }
	        }
          dbsActions.Close();
	      }
	      } catch (Throwable e) {
          TraceLog.debugWithCause("mobilevoip", "insertsms", e);
        }
	    }
	  }
	  
	  /**
	   * Writes the chosen fields of a stored message and reports success through onFlagChanged.
	   */
	  private class UpdateSmsTask implements Runnable
	  {
	    private Context context;
	    Callback listener;
	    Object token;
	    SmsMessage message;
	    SmsField fields[];
	    
	    public UpdateSmsTask(Context context, Object token, Callback listener, SmsMessage message, SmsField[] fieldArg)
	    {
        this.context = context;
        this.token = token;
        this.listener = listener;
        this.message = message;
        this.fields = fieldArg;
	    }
	    
	    @Override
	    public void run()
	    {
	      // A message without a database id cannot be matched to a row, so it fails at once.
	      if(this.message.id < 0)
	      {
          TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> call mSmsStorageItf.ISmsStorageUpdateSmsResult");
          this.listener.onFlagChanged(this.token,false);
	      }
	      else
	      {
          TraceLog.verbose("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> call dbsActions.Open()");
	        SmsDatabase dbsActions = new SmsDatabase(this.context);
	        if(dbsActions.Open())
	        {
  	        try
  	        {
  	          // The finally block closes the database whether the update succeeds or throws.
  	          boolean result = dbsActions.Update(this.message, this.fields);
  	          this.listener.onFlagChanged(this.token,result);
  	        } catch (Throwable e) {
              TraceLog.debugWithCause("mobilevoip", "updatesms", e);
              this.listener.onFlagChanged(this.token,false);
  	        } finally {
              dbsActions.Close();
            }
	        }
	        else
	        {
            this.listener.onFlagChanged(this.token, false);
	        }
	      }
	    }
	  }
	  
	  /**
	   * Schema version 4 of database "SmsData"; raising the version number makes SQLiteOpenHelper
	   * call onUpgrade on an existing file.
	   */
	  private class SmsDatabaseHelper extends SQLiteOpenHelper
	  {
		  public SmsDatabaseHelper(Context context)
		  {
			  super(context, "SmsData",null,4);
		  }

		  @Override
		  public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the sms4 table directly; date holds milliseconds since the epoch.
        String createsms = "create table sms4 (_id integer primary key autoincrement, bnr text not null, date long not null, sms text not null, result integer not null, direction integer not null);";
			  db.execSQL(createsms);
		  }
		  
		  @Override
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    // Only a step from 3 to 4 keeps data; every other version change drops the tables and
		    // starts empty.
		    if(oldVersion == 3 && newVersion == 4) {
	        try {
		    
            String createsms = "create table sms4 (_id integer primary key autoincrement, bnr text not null, date long not null, sms text not null, result integer not null, direction integer not null);";
            db.execSQL(createsms);
            // Old rows gain direction 1, which Direction.fromCode reads as outgoing.
            db.execSQL("insert into sms4 (bnr, date, sms, result, direction) select bnr, date, sms, result, 1 from sms");
            db.execSQL("DROP TABLE IF EXISTS sms");
	        } catch(Throwable e) {
	          // If copying fails, both tables are dropped and an empty sms4 is created, losing the
	          // old messages.
	          TraceLog.debugWithCause("mobilevoip", "dbsupgrade", e);
            db.execSQL("DROP TABLE IF EXISTS sms");
  	        db.execSQL("DROP TABLE IF EXISTS sms4");
	          String createsms = "create table sms4 (_id integer primary key autoincrement, bnr text not null, date long not null, sms text not null, result integer not null, direction integer not null);";
            db.execSQL(createsms);
	        }
		    }
		    else {
  		    db.execSQL("DROP TABLE IF EXISTS sms");
          db.execSQL("DROP TABLE IF EXISTS sms4");
  		    this.onCreate(db);
  		  }
		  }
  	}
	  
	  /**
	   * Thin wrapper over one open connection: Open must succeed before any other method, and
	   * Close releases it.
	   */
	  private class SmsDatabase
	  {
		  private SmsDatabaseHelper dbHelper;
		  private SQLiteDatabase mDatabase;
		  private Context context;
		  
		  public SmsDatabase(Context context){
			  this.context = context;
		  }
		  
		  public void Close() {
			  dbHelper.close();
		  }
		  
		  /**
		   * Any error while opening, such as a failed upgrade, is logged and turned into false.
		   */
		  public boolean Open() {
        try {
          dbHelper = new SmsDatabaseHelper(context);
          mDatabase = dbHelper.getWritableDatabase();
        } catch (Throwable e) {
          TraceLog.debugWithCause("SmsStorage", "Open Failed", e);
          return false;
          
        }
        return true;
      }
		  
		  /**
		   * Errors are logged and reported as 0 rows deleted.
		   */
		  public int DeleteById(long id) {
	      try {
	        return mDatabase.delete("sms4", "_id=" + id ,null);
	      } catch (Throwable t ){
	        TraceLog.debugWithCause("MobileVoip", "",t);
	        return 0;
	      }
		  }
		  
      public int DeleteByNumber(String address)
      {
        try {
          // The number is passed as a bound argument rather than joined into the clause.
          return mDatabase.delete("sms4", "bnr=?", new String[] { address });
        } catch (Throwable t ){
          TraceLog.debugWithCause("MobileVoip", "",t);
          return 0;
        }
      }
		  
		  
		  /**
		   * Returns all stored rows newest first; on any error it logs and returns the rows read
		   * so far.
		   */
		  public ArrayList<SmsMessage> GetAll()
		  {
		    TraceLog.verbose("SMSSTORAGE", "[" + this.getClass().getName() + "] getAllSmsMessages() -> Query the database and the inbox / sent box for all messages");
	      ContentResolver contentResolver = context.getContentResolver(); 
	      
	      Cursor smsInboxCursor = null;
	      int messages = 0;
		    ArrayList<SmsMessage> returnValue = new ArrayList<SmsMessage>();
	      try
	      {
	        String columns[] = {"_id", "bnr","date","sms","result","direction"};
	        // The first argument asks for distinct rows; the last is no limit.
	        smsInboxCursor = mDatabase.query(true, "sms4", columns, null, null, null, null, "date desc", null);
		    
	        if(smsInboxCursor != null && smsInboxCursor.moveToFirst())
	        {
	      
	          int indexId = smsInboxCursor.getColumnIndex("_id");
	          int indexAddress = smsInboxCursor.getColumnIndex("bnr");
	          int indexDate = smsInboxCursor.getColumnIndex("date");
	          int indexBody = smsInboxCursor.getColumnIndex("sms");
	          int resultStatus = smsInboxCursor.getColumnIndex("result");
            int direction = smsInboxCursor.getColumnIndex("direction");
	          do
	          {
              // Rows with a null id are skipped, so every returned message has a real database id.
              if(!smsInboxCursor.isNull(indexId)) {
                returnValue.add(new SmsMessage(smsInboxCursor.getInt(indexId),new PhoneNumber(smsInboxCursor.getString(indexAddress)),
                    						  new Date(smsInboxCursor.getLong(indexDate)), smsInboxCursor.getString(indexBody),
                    						  SmsMessage.Status.fromCode(smsInboxCursor.getInt(resultStatus)),
                                  SmsMessage.Direction.fromCode(smsInboxCursor.getInt(direction))));
                messages++;
              }
	          } while (smsInboxCursor.moveToNext());
	        }
	        TraceLog.verbose("SMSSTORAGE", "[" + this.getClass().getName() + "] getAllSmsMessages() -> Found: " + messages + " messages in database (local)");
	      } catch (Throwable t) {
	        TraceLog.debugWithCause("MobileVoip", "",t);
	      } finally {
	        if(smsInboxCursor != null) {
            smsInboxCursor.close();
	        }
	      }
		    
		    // Never null; an empty list means no rows or an error before the first row.
		    return returnValue;
		  }
		  
		  /**
		   * Stores the original number text and the date as epoch milliseconds; returns the row id
		   * or -1.
		   */
		  public long Insert(SmsMessage message) {
			  ContentValues values = new ContentValues();
			  values.put("bnr", message.address.getOriginal());
			  values.put("date", message.date.getTime());
			  values.put("sms", message.body);
			  values.put("result",message.status.getCode());
        values.put("direction", message.direction.getCode());
			  return mDatabase.insert("sms4", null, values);
		  }
		  
		  /**
		   * Writes only the listed fields; a duplicate entry rewrites the same column with the
		   * same value.
		   */
		  public boolean Update(SmsMessage args, SmsField fields[])
		  {
		    boolean returnValue = false;
		    ContentValues values = new ContentValues();
		    for(SmsField f : fields)
		    {
		      switch(f) {
		      case bnr:
		        // This column is written with the normalized number, while Insert writes the
		        // original text.
		        values.put("bnr", args.address.getNormalized());
		        break;
		      case date:
		        values.put("date", args.date.getTime());
		        break;
		      case message:
		        values.put("sms", args.body);
		        break;
		      case result:
		        values.put("result",args.status.getCode());
		        break;
          case direction:
            values.put("direction", args.direction.getCode());
            break;
		      default:
		        break;
		      }
		    }
		    // Success means exactly one row with this id changed; zero rows, such as a deleted
		    // message, gives false.
		    if(mDatabase.update("sms4", values, "_id="+args.id, null) == 1) {
		      returnValue = true;
		    }
		    
		    return returnValue;
		  }
	  }

}
