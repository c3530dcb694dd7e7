package standin;

import GarleLin.Chat.Chat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Chat (libGarleLin, which can't be had). The app keeps
 * its messages in its own SMS storage and calls none of these; the provider stand-in has no chat
 * service, so requests are refused.
 */
@Implements(value = Chat.class, isInAndroidSdk = false)
public class ShadowChat {
    @Implementation protected int GetConversations() { return ProviderServer.NOT_ALLOWED; }
    @Implementation protected int GetMessages(String phoneNumber) { return ProviderServer.NOT_ALLOWED; }
    @Implementation protected int GetUnreadMessageCount() { return ProviderServer.NOT_ALLOWED; }
    @Implementation protected int DeleteConversation(String phoneNumber) { return ProviderServer.NOT_ALLOWED; }
    @Implementation protected int DeleteMessage(long messageId) { return ProviderServer.NOT_ALLOWED; }
    @Implementation protected void SendTextMessage(long messageId, String phoneNumber, String text) { }
    @Implementation protected void MessageRead(long messageId, String phoneNumber) { }
    @Implementation protected void Cancel(int messageId) { }
}
