package standin;

import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;

import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.KeyValueDataMessageBuilder (libGarleLin, which can't be
 * had): the core uploads the statistics message to the provider while logged on.
 */
@Implements(value = KeyValueDataMessageBuilder.class, isInAndroidSdk = false)
public class ShadowKeyValueDataMessageBuilder {

    @Implementation
    protected void SendMessage(String sCategory, String[] arrKeys, String[] arrValues) {
        JSONObject values = new JSONObject();
        for (int i = 0; i < arrKeys.length; i++) ProviderServer.put(values, arrKeys[i], arrValues[i]);
        Core.post(() -> { if (Core.loggedOn()) Core.request("stats", Core.j("category", sCategory, "values", values), 0, a -> { }); });
    }
}
