package standin;

import GarleLin.Chat.Conversation;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.Chat.Storage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Chat.Storage (libGarleLin, which can't be had): the
 * replies of the app's chat storage to the core's requests. The core stand-in has no chat service
 * and never asks, so there is no request for a reply to answer.
 */
@Implements(value = Storage.class, isInAndroidSdk = false)
public class ShadowStorage {
    @Implementation protected void GetUnreadMessageCountResult(int requestId, int result, int messageCount) { }
    @Implementation protected void GetAllConversationsResult(int requestId, int result, Conversation[] conversations) { }
    @Implementation protected void InsertMessageResult(int requestId, int result) { }
    @Implementation protected void DeleteMessageResult(int requestId, int result) { }
    @Implementation protected void DeleteConversationResult(int requestId, int result) { }
    @Implementation protected void UpdateMessageStatusResult(int requestId, int result) { }
    @Implementation protected void UpdateMessageResult(int requestId, int result) { }
    @Implementation protected void GetMessagesResult(int requestId, int result, MessageInfo[] messageInfos, MessageData[] messageData) { }
    @Implementation protected void GetMessageResult(int requestId, int result, MessageInfo messageInfo, MessageData messageData) { }
}
