package app.contactfilter;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import app.adapters.ContactFilterAdapter;
import app.calls.CallTypeOption;
import app.comms.NetworkMonitor;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipBlast.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * Drop-down under the contacts filter button listing the contact views. Picking one broadcasts
 * its name to the contacts screen, which switches the view, and closes the list. One popup per
 * activity.
 */
public class ContactFilterPopup {
    /**
     * The names the contacts screen switches on, in the order of NetworkMonitor.HistoryFilter, so
     * the current view's ordinal is its index.
     */
    private static final String[] FILTER_NAMES = {"Favorites", "Phone", "VOIP Users", "ALL Contacts"};

    private static ContactFilterPopup instance = null;

    private final BaseActivity activity;
    private final ContactFilterAdapter adapter;
    private final ListView listView;
    private final PopupWindow popupWindow;

    public static ContactFilterPopup getInstance(BaseActivity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new ContactFilterPopup(activity);
        }
        return instance;
    }

    private ContactFilterPopup(final BaseActivity activity) {
        this.activity = activity;

        ArrayList<CallTypeOption> options = new ArrayList<>();
        for (String name : FILTER_NAMES) {
            options.add(new CallTypeOption(null, name));
        }
        adapter = new ContactFilterAdapter(activity, R.layout.action_contact_filter, options);

        listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();

                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
                intent.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", FILTER_NAMES[position]);
                activity.sendBroadcast(intent);
                dismiss();
            }
        });

        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.DropdownlistBackground)));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Opens the list right-aligned under the button: top is the button's top below the status bar,
     * right its right edge. The list ends above the navigation bar.
     */
    public void show(int top, int right, int anchorHeight, int navigationBarHeight) {
        NetworkMonitor.HistoryFilter current = MobileApplication.instance.contactsHandler.getContactsView();
        adapter.setSelectedIndex(current.ordinal());
        adapter.notifyDataSetChanged();

        int listWidth = 0;
        int listHeight = listView.getDividerHeight() * (adapter.getCount() - 1);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            listWidth = Math.max(listWidth, row.getMeasuredWidth());
            listHeight += row.getMeasuredHeight();
        }

        View root = activity.getWindow().getDecorView();
        popupWindow.setWidth(listWidth);
        popupWindow.setHeight(Math.min(listHeight, root.getHeight() - navigationBarHeight - top - anchorHeight));
        popupWindow.showAtLocation(root, Gravity.TOP | Gravity.RIGHT, root.getWidth() - right, top + anchorHeight);
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
