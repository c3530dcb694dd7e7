/*
 * Copies the requested number of recent state changes from the shared StateView into a mutable
 * list under the CLock lock, keeps the list in a field and returns it. The lock is released in
 * finally even when the fetch throws.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Overview.StateView;

import android.app.ListActivity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;

public class StateChangeLog extends ListActivity {

	private ArrayList<StateView.StateChange> stateChanges;
	Handler handler = new Handler();

	public ArrayList<StateView.StateChange> getStateChanges(int stateChanges) {

		CLock.getInstance().myLock();
		try 
		{
			StateView.StateChange[] tab = StateView.instance.GetStateChanges(stateChanges);
			this.stateChanges = new ArrayList<StateView.StateChange>(Arrays.asList(tab));
		}
		finally {
			CLock.getInstance().myUnlock();
		}		
		return this.stateChanges;
	}

}
