package solredor.MobileVoip.NonWidgets;

import android.app.ListActivity;
import android.os.Handler;

import app.contactdetails.EventListFragment;

import java.util.ArrayList;

import shared.MobileVoip.DebugTrace;

/**
 * Activity that mirrors the shared event logger: new records arrive through onEntryAdded and are pushed
 * to the front of the entry list on the handler's thread.
 */
public class EventLog extends ListActivity implements DebugTrace.LogListener {

	private ArrayList<DebugTrace.EventRecord> entries = new ArrayList<DebugTrace.EventRecord>();
	Handler handler = new Handler();
	EventListFragment listener;

	public EventLog(EventListFragment listener){
		this.listener = listener;
		// Registration happens in the constructor and is undone only in finalize.
		DebugTrace.instance.addListener(this);
	}
	
	@Override
	public void onEntryAdded(DebugTrace.EventRecord entry) {
		// Records are applied via the handler so the list and the fragment are touched only on the
		// handler's thread.
		if(handler!= null)
			handler.post(new AddEntryTask(entry));
	}

	public ArrayList<DebugTrace.EventRecord> loadEntries(int messages){

		// Replaces the list object, so later entries land in the new list, not one returned
		// earlier.
		entries = DebugTrace.instance.loadRecent(messages);
		if (entries == null)
			entries = new ArrayList<DebugTrace.EventRecord>();
		return entries;
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			DebugTrace.instance.removeListener(this);
		}
		finally
		{
			super.finalize();
		}
	}

	// Add the new entry on the UI's thread.
	private class AddEntryTask implements Runnable {
		private DebugTrace.EventRecord entry;

		public AddEntryTask(DebugTrace.EventRecord entry) {
			this.entry = entry;
		}

		@Override
		public void run() {
			// Index 0 keeps the newest record first.
			entries.add(0, entry);
			listener.refresh();
		}
	}
}
