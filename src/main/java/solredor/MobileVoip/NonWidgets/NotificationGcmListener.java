/*
 * Receives push messages from Firebase and turns each one into an in-app action, a stored inbox
 * message, a broadcast or a system notification. onMessageReceived takes the data payload, or else
 * the JSON body of a notification tagged with the app's package name, and passes the resulting map
 * to createNotification. That method reads the known keys with defaults, normalises the view type
 * to an integer string and checks isViewTypeAllowed. It then switches on the type. Proxy settings
 * and dynamic tests are broadcast and go no further. Other types are stored as a NotiboxMessage
 * and are then either broadcast to a visible activity or posted through sendNotification.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.log.TraceLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

public class NotificationGcmListener extends FirebaseMessagingService {

    /**
     * Converts a JSON array into a List, element by element. Nested arrays and objects go through
     * toList and toMap, so they become Lists and Maps, and other values are added unchanged. For
     * example, [1,[2],{"a":3}] becomes [1, [2], {a=3}].
     */
    private List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Converts a JSON object into a HashMap key by key, using the same nesting rules as toList.
     * The map's iteration order does not follow the key order of the JSON text.
     */
    private Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Every field is read with toString, so payload values may be of any type. Missing keys fall
     * back to empty strings, with these exceptions: title falls back to subject and then to "New
     * Message", and the two message-status fields default to "0".
     */
    private void createNotification(String from, Map data)
    {
        String content = data.containsKey("content") ? data.get("content").toString() : "";
        String viewType = data.containsKey("viewtype") ? data.get("viewtype").toString() : "";
        String url = data.containsKey("url") ? data.get("url").toString() : "";
        String button = data.containsKey("buttontext") ? data.get("buttontext").toString() : "";
        String title = data.containsKey("title") ? data.get("title").toString() : null;

        if((title == null || title.isEmpty()) && data.containsKey("subject")){
            title = data.get("subject").toString();
        }

        // These two values are parsed with Long.parseLong and Integer.parseInt only when the
        // message is stored further down. The "0" defaults give those calls a number when the keys
        // are absent.
        String messageStatusId = data.containsKey("messagestatusid") ? data.get("messagestatusid").toString() : "0";
        String messageStatusCreated = data.containsKey("messagestatuscreated") ? data.get("messagestatuscreated").toString() : "0";

        String sound = data.containsKey("sound") ? data.get("sound").toString() : "";
        boolean hasSound = sound!=null && !sound.isEmpty();

        String username = "";
        if(data.containsKey("username"))
            username = data.get("username").toString();

        boolean cannotBeHandled = false; // set for view types that are handled here without a notification

        // An absent or non-numeric view type becomes "0" so the integer parses in
        // isViewTypeAllowed and the switch get a number.
        viewType = viewType == null || viewType.isEmpty() ? "0" : viewType;
        try {
            Integer.parseInt(viewType);
        } catch (NumberFormatException e) {
            viewType = "0";
        }

        if(title == null || title.isEmpty())
            title = "New Message";

        TraceLog.verbose("NotificationGcmListener", "messagestatusid: " + messageStatusId);
        TraceLog.verbose("NotificationGcmListener", "messagestatuscreated: " + messageStatusCreated);
        TraceLog.verbose("NotificationGcmListener", "from: " + from);
        TraceLog.verbose("NotificationGcmListener", "url: " + url);
        TraceLog.verbose("NotificationGcmListener", "buttontext: " + button);
        TraceLog.verbose("NotificationGcmListener", "content: " + content.replace("%", "%%"));
        TraceLog.verbose("NotificationGcmListener", "viewtype: " + viewType);
        TraceLog.verbose("NotificationGcmListener", "title: " + title.replace("%", "%%"));
        TraceLog.verbose("NotificationGcmListener", "sound: " + sound);
        TraceLog.verbose("NotificationGcmListener", "username: " + username);

        // A type that is not allowed stops here, before any analytics event, broadcast, storage or
        // notification.
        if(!isViewTypeAllowed(viewType)) {
            TraceLog.warn("NotificationGcmListener", "It is currently NOT allowed to handle the push notification!");
            return;
        }

        // Sends one analytics event for each allowed push, labelled with the view type. It is
        // skipped while the application instance is not set.
        if(MobileApplication.instance != null) {
            MobileApplication.instance.getStatsTracker().trackEvent(getBaseContext().getResources().getString(R.string.AnalyticsCategories_PushRequest),
                    getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PushRequestViewType), viewType, 1L);
        }

        // fromInt maps the number to a view type. VtpProxies and DynamicTest are acted on here and
        // marked as handled, so nothing is stored or shown for them. The listed user-facing types
        // fall through to storage and display. Any other enum value is marked handled and so is
        // silently dropped.
        switch (PushNotificationViewType.fromInt(Integer.parseInt(viewType))) {
            case VtpProxies:
                // The settings, proxies and DNS entries from the payload go out as parcelable
                // extras of a single broadcast with this action.
                Intent intentSettings = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies");
                intentSettings.putExtra("ViewType", viewType);

                putSettingsExtras(data, intentSettings);

                getBaseContext().sendBroadcast(intentSettings);
                cannotBeHandled = true;
                break;

            case DynamicTest:
                if (getBaseContext() == null) {
                    TraceLog.debug("NotificationGcmListener", "CONTEXT is not set yet! NULL POINTER");
                }

                // With a timelimit, the test is only configured: the value, or 3600000 when it is
                // empty, is stored as DynamicTestTimeLimit and no broadcast is sent.
                if(data.containsKey("timelimit")){//check if it's intended to run a dynamic test on backgroud

                    String timelimit = data.get("timelimit").toString();
                    timelimit = (timelimit == null || timelimit.isEmpty() ? "3600000" : data.get("timelimit").toString());

                    MobileApplication.instance.configStorage.setConfigInt("DynamicTestTimeLimit", Integer.parseInt(timelimit));
                }else{ //normal test on foreground

                    Intent intentStartTest = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_StartTest");
                    // The unique number is filled into a holder object by the configuration
                    // storage and is sent along with the start-test request.
                    IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
                    MobileApplication.instance.configStorage.IConfigurationStorageGetUniqueNr(uniqueNr);

                    intentStartTest.putExtra("UniqueNr", uniqueNr.sNumber);

                    // The path is appended at most once. An empty url, or one that already
                    // contains the path, is sent unchanged; a base of "x" becomes
                    // "x/api/Tests/Jars".
                    if (url != null && !url.isEmpty() && !url.contains("api/Tests/Jars")) {
                        url += "/api/Tests/Jars";
                    }

                    intentStartTest.putExtra("Url", url);

                    TraceLog.verbose("NotificationGcmListener", "DYNAMIC TEST can de started, using uniqueNr: " + uniqueNr.sNumber + ", url: " + url);

                    getBaseContext().sendBroadcast(intentStartTest);
                }

                cannotBeHandled = true;
                break;

            // These types get no special action; they continue to storage and display below.
            case BuyCredit:
            case CallerId:
            case Contacts:
            case Diagnose:
            case Dialpad:
            case Feedback:
            case History:
            case Login:
            case Rates:
            case Register:
            case TopUp:
            case Url:
            case Unknown:
            case Notibox:
                break;

            default:
                cannotBeHandled = true;
                break;
        }


        // The whole payload map is wrapped as JSON text in a new inbox message. Storage and the
        // unread-count refresh are skipped while no contacts handler exists.
        if (cannotBeHandled == false) {
            JSONObject jsonMsgData = new JSONObject(data);

            TraceLog.verbose("NotificationGcmListener", "[CreatePersonalNotification] data: " + data.toString().replace("%", "%%"));
            TraceLog.verbose("NotificationGcmListener", "[CreatePersonalNotification] json message: " + jsonMsgData.toString().replace("%", "%%"));

                // The message gets the parsed status fields, the current clock as its received
                // time, status New and the username in lower case.
                NotiboxMessage msg = new NotiboxMessage(Long.parseLong(messageStatusCreated),
                        Integer.parseInt(messageStatusId),
                        jsonMsgData.toString(),
                        System.currentTimeMillis(),
                        IUserAccount.OutboxStatus.New.getId(),
                        username.toLowerCase());

                if (MobileApplication.instance.contactsHandler != null) {
                    MobileApplication.instance.contactsHandler.insertPushMessage(msg);
                    MobileApplication.instance.contactsHandler.getNrOfUnreadPushMessages(false);
                }
        }

        // When an activity is current and in the foreground and BaseActivity.isActive() is false,
        // the app is told by broadcast. In every other case a system notification is posted. Types
        // marked as handled produce neither.
        if (BaseActivity.currentActivity != null && BaseActivity.currentActivity.isInForeground() && !BaseActivity.isActive()) {
            TraceLog.verbose("NotificationGcmListener", "App is visible: " + BaseActivity.currentActivity);
            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification");
            intent.putExtra("MessageStatusId", messageStatusId);
            intent.putExtra("MessageStatusCreated", messageStatusCreated);
            intent.putExtra("PushNotification", true);
            intent.putExtra("Title", title);
            intent.putExtra("Content", content);
            intent.putExtra("ViewType", viewType);
            intent.putExtra("Url", url);
            intent.putExtra("Button", button);
            intent.putExtra("Sound", sound);

            if (cannotBeHandled == false)
                getBaseContext().sendBroadcast(intent);
        } else {
            TraceLog.verbose("NotificationGcmListener", "App is NOT visible");

            if (BaseActivity.isCreated()) {
                TraceLog.verbose("NotificationGcmListener", "App is ON BACKGROUND");
            }

            // fromIntentService and newTaskFlag are both passed as false, so tapping the
            // notification opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
            if (cannotBeHandled == false)
                sendNotification(messageStatusId, messageStatusCreated, title, content, viewType, url, button, hasSound, false, false);
        }
    }

    /**
     * Returns true for the always-allowed view types. For Diagnose, Register, TopUp, BuyCredit and
     * Feedback it returns false only under the application type tested below. Any other enum value
     * returns false, and so does a null string. A non-numeric string would throw in parseInt,
     * which is why createNotification normalises the value first.
     */
    private boolean isViewTypeAllowed(String viewType){

        if (viewType != null) {
            PushNotificationViewType viewTypeEnum = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
            TraceLog.verbose("NotificationGcmListener", "Current Activty: " + BaseActivity.currentActivity);

            IConfigurationStorage.ApplicationType appType = MobileApplication.instance.getApplicationType();

            switch (viewTypeEnum) {
                case Contacts:
                case Dialpad:
                case History:
                case Unknown:
                case Login:
                case CallerId:
                case DynamicTest:
                case Notibox:
                case Url:
                case VtpProxies:
                    return true;
                case Diagnose:
                case Register:
                case TopUp:
                case BuyCredit:
                case Feedback:
                    if (appType == IConfigurationStorage.ApplicationType.YourDialer){
                        return false;
                    } else{
                        return true;
                    }

                default:
                    TraceLog.debug("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!" + "(eViewType: " + viewTypeEnum + ")");
                    return false;
            }
        }
        return false;
    }

    /**
     * JSONObject.NULL is recognised by reference and yields an empty map. Any other object is
     * converted through toMap.
     */
    private Map<String, Object> toMapOrEmpty(JSONObject jsonObject) throws JSONException {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        if (jsonObject != JSONObject.NULL) {
            jsonMap = toMap(jsonObject);
        }

        return jsonMap;
    }

    /**
     * Adds up to three parcelable list extras from JSON strings in the payload: "settings", an
     * object of key/value pairs, and "proxies" and "dns", both arrays. Each block parses on its
     * own, so malformed JSON in one block drops only that extra.
     */
    private void putSettingsExtras(Map data, Intent intentSettings) {
        {
            String jsonSettings = data.containsKey("settings") ? data.get("settings").toString() : null;

            try {
                if (jsonSettings != null && !jsonSettings.isEmpty()) {
                    JSONObject jObject = new JSONObject(jsonSettings);

                    Iterator<?> keys = jObject.keys();
                    ArrayList<Setting> settingList = new ArrayList<Setting>();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // getString returns non-string values as their text, so {"a":1} gives a
                        // Setting with key "a" and value "1".
                        String value = jObject.getString(key);

                        Setting setting = new Setting(key, value);
                        settingList.add(setting);
                    }

                    // An empty settings object adds no extra.
                    if (settingList.size() > 0) {
                        intentSettings.putParcelableArrayListExtra("settings", settingList);
                    }
                }
            } catch (JSONException ex) {
                // Nothing to be done here
            }
        }

        {
            String jsonProxies = data.containsKey("proxies") ? data.get("proxies").toString() : null;

            try {
                if (jsonProxies != null && !jsonProxies.isEmpty()) {
                    JSONArray jArray = new JSONArray(jsonProxies);

                    ArrayList<Proxy> proxyList = new ArrayList<Proxy>();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObject = jArray.getJSONObject(i);

                        // Entries lacking ipaddress or servicename are skipped, and port defaults
                        // to 443 when absent.
                        String ipAddress = jsonObject.optString("ipaddress", null);
                        String serviceName = jsonObject.optString("servicename", null);
                        int port = jsonObject.optInt("port", 443);

                        if (ipAddress != null && serviceName != null)
                            proxyList.add(new Proxy(ipAddress, serviceName, port));
                    }

                    if (proxyList.size() > 0) {
                        intentSettings.putParcelableArrayListExtra("proxies", proxyList);
                    }
                }
            } catch (JSONException ex) {
                // Nothing to be done here
            }
        }

        {
            String jsonDnss = data.containsKey("dns") ? data.get("dns").toString() : null;

            try {
                if (jsonDnss != null && !jsonDnss.isEmpty()) {
                    JSONArray jArray = new JSONArray(jsonDnss);

                    ArrayList<Dns> dnsList = new ArrayList<Dns>();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObject = jArray.getJSONObject(i);

                        String serverName = jsonObject.optString("servername", null);
                        // destinations is read as a string and parsed again. This works whether
                        // the payload holds a nested array or the array's JSON text.
                        String dstJsonAsString = jsonObject.optString("destinations", null);

                        if (serverName != null && dstJsonAsString != null) {
                            JSONArray dstJsonArray = new JSONArray(dstJsonAsString);
                            ArrayList<Destination> dstList = new ArrayList<Destination>();

                            for (int j = 0; j < dstJsonArray.length(); j++){
                                JSONObject dstJsonObject = dstJsonArray.getJSONObject(j);

                                String ipaddress = dstJsonObject.optString("ipaddress", null);
                                int port = dstJsonObject.optInt("port", 443);

                                // Destinations without an ipaddress are dropped. A server whose
                                // list ends up empty still gets a Dns entry with zero
                                // destinations.
                                if(ipaddress != null)
                                    dstList.add(new Destination(ipaddress, port));

                            }

                            Dns dev = new Dns(serverName, dstList.toArray(new Destination[dstList.size()]));
                            dnsList.add(dev);
                        }
                    }

                    // Unlike settings and proxies, the dns extra is added even when the list is
                    // empty, as long as the dns string was present.
                    intentSettings.putParcelableArrayListExtra("dns", dnsList);
                }
            } catch (JSONException ex) {
                // Nothing to be done here
            }
        }
    }

    /**
     * Builds and posts the system notification. Tapping it opens MainActivity with the same extras
     * as the in-app broadcast, except Sound.
     */
    private void sendNotification(String messageStatusId, String messageStatusCreated, String title, String content, String viewType, String url, String button, boolean hasSound,
            boolean fromIntentService, boolean newTaskFlag) {

        final String NotificationChannelId = getResources().getString(R.string.default_notification_channel_id);
        android.util.Log.d("NotificationGcmListener", ">>> [sendNotification] channel id: " + NotificationChannelId);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationChannelId);

        final Intent intent;
        // With newTaskFlag, an existing MainActivity is reused or brought to the front in a new
        // task. Otherwise, the activities above it are cleared.
        if(newTaskFlag){
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        intent.putExtra("MessageStatusId", messageStatusId);
        intent.putExtra("MessageStatusCreated", messageStatusCreated);
        intent.putExtra("PushNotification", true);
        intent.putExtra("Title", title);
        intent.putExtra("Content", content);
        intent.putExtra("ViewType", viewType);
        intent.putExtra("Url", url);
        intent.putExtra("Button", button);

        TraceLog.verbose("NOTIFICATIONGCM", "[sendNotification] Push notification available: ViewType: " + viewType + ", Title: " + title);

        PendingIntent contentIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 together with FLAG_UPDATE_CURRENT means all notifications share one
            // PendingIntent, whose extras are replaced by the latest message. FLAG_ONE_SHOT lets
            // it fire only once. From API 31 an explicit mutability flag is required, hence
            // FLAG_IMMUTABLE.
            contentIntent = PendingIntent.getActivity(this,   0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this,   0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setAutoCancel(true);

        // Messages with a sound get sound and lights (5), silent ones lights only (4).
        if (hasSound)
            notificationBuilder.setDefaults(5);
        else
            notificationBuilder.setDefaults(4);

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        notificationBuilder.setContentText(content);

        if(hasSound){
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 (API 26) a notification is shown only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NotificationChannelId, getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }

        TraceLog.verbose("PUSH", "sendNotification: sound = " + hasSound);
        // With the fixed id 112, each new notification replaces the one posted before it instead
        // of stacking.
        notificationManager.notify(112, notificationBuilder.build());
    }

    /**
     * Prefers the data payload. When that payload is empty, a notification whose tag equals the
     * package name (ignoring case) is taken to carry the JSON payload in its body. Invalid JSON
     * leaves the map empty.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();

        RemoteMessage.Notification notification = message.getNotification();
        Map data = message.getData();

        if (data.size() == 0) { // no data payload: read it from the notification
            final String packageName = getPackageName();
            if (notification != null && packageName.equalsIgnoreCase(notification.getTag())) {
                String msgdata = message.getNotification().getBody();

                try {
                    JSONObject json = new JSONObject(msgdata);
                    data = toMapOrEmpty(json);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }

        android.util.Log.d("NotificationGcmListener", ">>> [onMessageReceived] <<<");
        TraceLog.verbose("NotificationGcmListener", ">>> [onMessageReceived] <<<");
        TraceLog.verbose("NotificationGcmListener", "From: " + from);

        // A message with no usable payload is logged and otherwise ignored.
        if (data.size() > 0) {
            createNotification(from, data);
        }
    }
}
