/*
 * Shows push messages in an expandable list where each message is one group with a single detail
 * child. A group row parses the message's JSON content for a title and short text, shows a
 * relative age, and is styled by read status and expansion. The detail row adds the full text, a
 * formatted time and an optional action button. Pressing the button marks the message as opened
 * and broadcasts its view type and URL so another part of the app can switch views. setInflater
 * has to be called before the list asks for any row.
 */
package app.adapters;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.log.TraceLog;

import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.VoipBlast.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

public class NotiboxAdapter extends BaseExpandableListAdapter {
    /**
     * An index in this list is both the group position and the row index that the action button
     * reads back on click.
     */
    public ArrayList<NotiboxMessage> messages;
    public LayoutInflater inflater;

    MobileApplication mobileApp;

    public NotiboxAdapter(MobileApplication mobileApp, int dialogItemHeightInDp, final ArrayList<NotiboxMessage> messages) {
        this.messages = messages;
        this.mobileApp = mobileApp;
    }

    /**
     * Turns the stored timestamp into day/month and 24-hour time, with no year. The value goes to
     * Date unchanged, so it is read as milliseconds.
     */
    private String formatTimestamp(long calledAt) {

        Date date = new Date(calledAt);
        String timestamp = new SimpleDateFormat("dd/MM HH:mm").format(date);
        TraceLog.verbose("NOTIBOXADAPTER", "Epoch seconds: " + calledAt + ", formated: " + timestamp);

        return timestamp;
    }

    private String relativeTime(long epoch) {

        // Values below 10^12 are treated as epoch seconds and scaled to milliseconds, so either
        // unit can be passed in.
        if (epoch < 1_000_000_000_000L) {
            epoch = epoch * 1000;
        }

        long nowMs = System.currentTimeMillis();
        // A time in the future or a non-positive time gives an empty label rather than a negative
        // age.
        if ((epoch > nowMs) || (epoch <= 0))
            return "";

        long diffMs = nowMs - epoch;
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Buckets are checked from the smallest up. A gap of 90 minutes (5,400,000 ms) fails the
        // minute test, and 5,400,000 / 3,600,000 gives "1h ago". A gap of 30 hours falls to
        // "yesterday", and 50 hours gives "2d ago" because the day count uses integer division.
        if (diffMs < minutesInMilli) {
            return "just now";
        }
        if (diffMs < hoursInMilli) {
            return (diffMs / minutesInMilli) + "m ago";
        }
        if (diffMs < daysInMilli) {
            return (diffMs / hoursInMilli) + "h ago";
        }
        if (diffMs < 48 * hoursInMilli) {
            return "yesterday";
        }
        return (diffMs / daysInMilli) + "d ago";
    }

    /**
     * The URL and view type travel as the extras Url and ViewType. sendBroadcast returns without
     * reporting whether any receiver handled the intent.
     */
    private void openAction(String viewType, String url) {
        TraceLog.verbose("NOTIBOXADAPTER", "["+getClass().getName()+"] > openAction() -> viewtype: "+ viewType + ", url: " + url);

        Intent i = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");

        i.putExtra("Url", url);
        i.putExtra("ViewType", viewType);
        mobileApp.sendBroadcast(i);
    }

    /**
     * A view type that is not numeric maps to 0, which the button logic treats as no action.
     */
    private static int parseViewType(String viewType) {
        try {
            return Integer.parseInt(viewType);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has exactly one child, so the child is the group's message itself and
        // childPosition is ignored.
        return messages.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View inConvertView, final ViewGroup parent) {
        // Fills the detail row for one message. If the content is not valid JSON, the row is
        // returned before any text is set, so a recycled row keeps what it showed before.
        View convertView = inConvertView;

        NotiboxMessage message = messages.get(groupPosition);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_row_notibox_item_detail, null);
        }

        JSONObject contentObject = null;
        try {
            contentObject = new JSONObject(message.m_MessageContent);
            TraceLog.verbose("My App", "[NotiboxAdapter::getChildView] > group: " + groupPosition + ", child: " + childPosition + ", content: " + contentObject.toString().replace("%", "%%"));
        } catch (Throwable t) {
            TraceLog.debug("My App", "Could not parse malformed JSON: \"" + contentObject + "\"");

            return convertView;
        }
        // The message is stored as the row's tag, so code holding the view can find which message
        // it shows.
        convertView.setTag(message);

        final TextView titleView = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView timeView = (TextView) convertView.findViewById(R.id.tvTime);
        TextView mainText = (TextView) convertView.findViewById(R.id.tvContent);
        final TextView rowIndex = (TextView) convertView.findViewById(R.id.tvRowIndex);
        final TextView viewtypeView = (TextView) convertView.findViewById(R.id.tvViewtype);
        final TextView urlView = (TextView) convertView.findViewById(R.id.tvUrl);
        final Button actionButton = (Button) convertView.findViewById(R.id.btAction);
        TextView emptyResult = (TextView) convertView.findViewById(R.id.empty_notification_list);
        TextView statusID = (TextView) convertView.findViewById(R.id.tvStatusId);

        long timeStamp = message.m_MessageStatusCreatedTimestamp;

        try {
            String viewType = contentObject.optString("viewtype");
            String subject = contentObject.optString("title");
            // content is read with getString, so a message without it throws JSONException and
            // skips the rest of the binding, including the button setup. The other keys use
            // optString and default to empty.
            String textContent = contentObject.getString("content");
            String url = contentObject.optString("url");
            String buttonText = contentObject.optString("buttontext");

            // When title is missing or empty, the subject key is used as a fallback.
            if (subject == null || subject.isEmpty())
                subject = contentObject.optString("subject");

            viewtypeView.setText(viewType);
            titleView.setText(subject);
            timeView.setText(formatTimestamp(timeStamp));
            mainText.setText(textContent);
            urlView.setText(url);
            // The group position is kept as text in the row, so the click listener can read which
            // message this recycled row shows now instead of a position captured at some earlier
            // bind.
            rowIndex.setText(String.format(Locale.US, "%d", groupPosition));

            if (actionButton != null) /* Hide action button if no action requested */ {
                actionButton.setBackground(ContextCompat.getDrawable(mobileApp, R.drawable.custom_btn));

                // Empty, zero or negative view types, and the Notibox type itself, have no action,
                // so the button is hidden but keeps its layout space. A view type that is not
                // numeric is treated the same way.
                if ((viewType == null) || viewType.isEmpty() || (parseViewType(viewType) <= 0) || (parseViewType(viewType) == PushNotificationViewType.Notibox.getNumericType())) {
                    actionButton.setVisibility(View.INVISIBLE);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(buttonText);
                }

                /* Register action */
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String viewType = viewtypeView.getText().toString();
                        // The bind above writes the row index as a plain decimal in Locale.US, so
                        // parsing it gives back the group position.
                        int rowIdx = Integer.parseInt(rowIndex.getText().toString());

                        if (messages.size() > 0) {
                            NotiboxMessage message = NotiboxAdapter.this.messages.get(rowIdx);

                            TraceLog.verbose("NOTIBOXADAPTER", "[" + getClass().getName() + "] > onClick() -> row index: " + rowIdx + ", messageStatusId: " + message.m_MessageSatusID);
                            // The message is marked opened first. The broadcast follows only when
                            // the row holds a non-empty view type.
                            mobileApp.contactsHandler.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);

                            if ((viewType != null) && !viewType.isEmpty())
                                openAction(viewType, urlView.getText().toString());
                        }

                    }
                });

                // Both application types get the same background color here, and other types leave
                // the background unchanged.
                if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mobileApp, R.color.PushContentBackgroundColor));
                } else if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.MobiCalls) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mobileApp, R.color.PushContentBackgroundColor));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int arg0) {
        // Every message has exactly one detail child, its expanded content.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return messages.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return messages.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View inConvertView, final ViewGroup parent) {
        View convertView = inConvertView;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_row_notibox_item, null);
        }

        // With no messages, the freshly inflated or recycled row is returned without binding.
        if (messages.size() == 0)
            return convertView;


        NotiboxMessage message = messages.get(groupPosition);

        JSONObject contentObject = null;
        try {
            contentObject = new JSONObject(message.m_MessageContent);
        } catch (Throwable t) {
            TraceLog.verbose("NOTIBOXADAPTER", "Could not parse malformed JSON: \"" + contentObject + "\"");

            return convertView;
        }
        convertView.setTag(message);

        final TextView titleView = (TextView) convertView.findViewById(R.id.push_message_title);
        TextView textView = (TextView) convertView.findViewById(R.id.push_message_short);
        TextView timeView = (TextView) convertView.findViewById(R.id.push_time);
        ImageView statusDot = convertView.findViewById(R.id.notification_icon);
        ImageView logoView = convertView.findViewById(R.id.push_message_logo);
        // The read status comes from the stored outbox status value and drives the styling below.
        IUserAccount.OutboxStatus outboxStatus = IUserAccount.OutboxStatus.parse(message.m_OutboxStatus);

        try {
            String viewType = contentObject.optString("viewtype");
            String subject = contentObject.optString("title");
            String textContent = contentObject.getString("content");

            if (subject == null || subject.isEmpty())
                subject = contentObject.optString("subject");

            titleView.setText(subject);
            textView.setText(textContent);
            timeView.setText(relativeTime(message.m_MessageStatusCreatedTimestamp));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // New and Unread rows get the visible dot, the blue logo background and the normal title
        // color. Every other status is dimmed, including its text and time.
        switch (outboxStatus) {
            case New:
            case Unread:
                statusDot.setVisibility(View.VISIBLE);
                logoView.setBackground(ContextCompat.getDrawable(mobileApp, R.drawable.rounded_image_bg_blue));
                titleView.setTextColor(ContextCompat.getColor(mobileApp, R.color.ContentText));
                break;

            default:
                statusDot.setVisibility(View.INVISIBLE);
                logoView.setBackground(ContextCompat.getDrawable(mobileApp, R.drawable.rounded_image_bg_grey));
                titleView.setTextColor(ContextCompat.getColor(mobileApp, R.color.ContentSubText));
                textView.setTextColor(ContextCompat.getColor(mobileApp, R.color.ContentSubText));
                timeView.setTextColor(ContextCompat.getColor(mobileApp, R.color.ContentSubText));
                break;
        }

        // Expansion is checked after the status styling and overrides it, so an open group looks
        // read and gets the selected background. Otherwise the selected color comes from the
        // message's own flag or the view's selected state.
        if (isExpanded) {
            convertView.setBackgroundColor(ContextCompat.getColor(mobileApp, R.color.ListRowSelected));
            statusDot.setVisibility(View.INVISIBLE);
            logoView.setBackground(ContextCompat.getDrawable(mobileApp, R.drawable.rounded_image_bg_grey));
            titleView.setTextColor(ContextCompat.getColor(mobileApp, R.color.ContentSubText));
            textView.setTextColor(ContextCompat.getColor(mobileApp, R.color.ContentSubText));
            timeView.setTextColor(ContextCompat.getColor(mobileApp, R.color.ContentSubText));
        } else if (message.m_bSelected || convertView.isSelected()) {
            convertView.setBackgroundColor(ContextCompat.getColor(mobileApp, R.color.ListRowSelected));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(mobileApp, R.color.ListRowBackground));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when messages change, so they are reported as not
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Detail rows cannot be selected, so interaction goes through the action button.
        return false;
    }
}
