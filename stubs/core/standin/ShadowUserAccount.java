package standin;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the native part of GarleLin.UserAccount (libGarleLin, which can't be had): the
 * account as the core knows it. Getters answer during the call from the credentials and the
 * provider's account snapshot ({@link Core#account}); requests go to the provider and answer
 * later, on the core thread, through CGarleLin's UserAccount* callbacks.
 */
@Implements(value = UserAccount.class, isInAndroidSdk = false)
public class ShadowUserAccount {
    @RealObject UserAccount real;
    static volatile String provider = "", proxyHost = "", registrarHost = "";
    static volatile int proxyPort = -1, registrarPort = -1, country = -1;
    static volatile String legacyNumber = "";
    static final Set<String> appUsers = ConcurrentHashMap.newKeySet();

    interface Answer { void on(int ref, int error, JSONObject answer); }

    /** Starts a provider request under a new reference (written to ref[0]); the answer comes on the core thread. */
    static int ask(int[] ref, String op, JSONObject args, Answer answer) {
        int r = Core.ref();
        if (ref != null) ref[0] = r;
        Core.post(() -> Core.request(op, args, r, a -> answer.on(r, a.optInt("error"), a)));
        return 0;
    }

    static JSONObject account() { JSONObject a = Core.account; return a != null ? a : new JSONObject(); }

    @Implementation
    protected void Init() {
    }

    // ---- credentials ---------------------------------------------------------------------------

    @Implementation
    protected int SetUserAccount(String sUserName, String sPassword) {
        if (sUserName == null || sUserName.isEmpty()) return ProviderServer.MISSING_PARAMETER;
        Core.user = sUserName;
        Core.password = sPassword == null ? "" : sPassword;
        return 0;
    }

    @Implementation
    protected int SetUserAccountWithCountry(String sUserName, String sPassword, int iCountry) {
        country = iCountry;
        return SetUserAccount(sUserName, sPassword);
    }

    /** Callers pass (user, password, provider name, proxy host, proxy port, registrar host, registrar port). */
    @Implementation
    protected int SetSIPUserAccount(String sUserName, String sPassword, String sPrefix, String sPhoneNumberWithoutPrefix, int iCountry, String sProviderName, int iProviderPort) {
        provider = sPrefix; proxyHost = sPhoneNumberWithoutPrefix; proxyPort = iCountry;
        registrarHost = sProviderName; registrarPort = iProviderPort;
        return SetUserAccount(sUserName, sPassword);
    }

    /** No Facebook log-on at this provider. */
    @Implementation
    protected int SetFacebookSession(String sSessionId, String sAccessToken, String sUserId) {
        return ProviderServer.NOT_ALLOWED;
    }

    private int fillAccount() {
        if (Core.user == null) return ProviderServer.NOT_FOUND;
        real.m_sOutputArgUserName = Core.user;
        real.m_sOutputArgPassword = Core.password;
        real.m_iOutputArgCountry = Core.account != null ? account().optInt("country") : country;
        return 0;
    }

    @Implementation
    protected int GetUserAccount() {
        return fillAccount();
    }

    @Implementation
    protected int GetUserAccountWithCountry() {
        return fillAccount();
    }

    @Implementation
    protected int GetSIPUserAccount() {
        real.m_sOutputArgSIPProviderName = provider;
        real.m_sOutputArgProxyHost = proxyHost;
        real.m_iOutputArgProxyPort = proxyPort;
        real.m_sOutputArgRegistrarHost = registrarHost;
        real.m_iOutputArgRegistrarPort = registrarPort;
        return fillAccount();
    }

    @Implementation
    protected int StartLogin(String hashNumber) {
        if (Core.user == null) return ProviderServer.MISSING_PARAMETER;
        Core.post(Core::logon);
        return 0;
    }

    @Implementation
    protected void LogOff() {
        Core.post(Core::logoff);
    }

    @Implementation
    protected int GetState() {
        return Core.state;
    }

    @Implementation
    protected void SendAlive() {
        Core.post(() -> { if (Core.linkUp) Core.request("ping", Core.j(), 0, a -> { }); });
    }

    // ---- what the provider says about the account -----------------------------------------------

    @Implementation
    protected boolean IsFeatureEnabled(int iFeature) {
        return Core.feature(iFeature);
    }

    @Implementation
    protected int GetUserName() {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        real.m_sOutputArgUserName = account().optString("user");
        return 0;
    }

    @Implementation
    protected int GetCountryCode() {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        real.m_iOutputArgCountryCode = account().optInt("country");
        return 0;
    }

    @Implementation
    protected String GetCurrency() {
        return account().optString("currency");
    }

    @Implementation
    protected void GetBalanceInformationString(float[] Balance, String[] sProductName) {
        Balance[0] = account().optLong("balance") / 1e6f;
        sProductName[0] = account().optString("label");
    }

    @Implementation
    protected String[] GetSubscriptionInformationStrings() {
        return new String[0];
    }

    @Implementation
    protected boolean GetLableName() {
        real.m_sOutputArgLableName = account().optString("label");
        return Core.loggedOn();
    }

    @Implementation
    protected boolean GetWxxProductNr() {
        real.m_iOutputArgWxxProductNr = account().optInt("product");
        return Core.loggedOn();
    }

    @Implementation
    protected int CalculateMyAccountAutoLoginParams(byte[] sAutoLoginSign, String[] sAutoLoginUserName) {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        sAutoLoginUserName[0] = account().optString("user");
        return 0;
    }

    @Implementation
    protected int GetCli() {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        real.GetCliResult(account().optString("cli"), account().optBoolean("cliRestricted"));
        return 0;
    }

    /** Only a verified own number (or, if the provider allows it, none) can be the caller id. */
    @Implementation
    protected int SetCli(String phoneNr, boolean restricted) {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        if (phoneNr != null && !phoneNr.isEmpty() && !verified(phoneNr)) return ProviderServer.NOT_VERIFIED;
        // the core answers GetCli with what it set at once; a refusal by the provider puts the old one back
        JSONObject a = account();
        String oldCli = a.optString("cli");
        boolean oldRestricted = a.optBoolean("cliRestricted");
        ProviderServer.put(ProviderServer.put(a, "cli", phoneNr == null ? "" : phoneNr), "cliRestricted", restricted);
        ask(null, "setCli", Core.j("nr", phoneNr == null ? "" : phoneNr, "restricted", restricted), (r, e, x) -> {
            if (e != 0) ProviderServer.put(ProviderServer.put(a, "cli", oldCli), "cliRestricted", oldRestricted);
        });
        return 0;
    }

    static boolean verified(String nr) {
        JSONArray nrs = account().optJSONArray("numbers");
        for (int i = 0; nrs != null && i < nrs.length(); i++)
            if (nrs.optJSONObject(i).optString("nr").equals(nr)) return nrs.optJSONObject(i).optBoolean("verified");
        return false;
    }

    @Implementation
    protected void GetPhoneNrInfo() {
        JSONObject a = account();
        JSONArray nrs = a.optJSONArray("numbers");
        for (int i = 0; nrs != null && i < nrs.length(); i++) {
            JSONObject n = nrs.optJSONObject(i);
            real.GetPhoneNrInfoResult(a.optString("voipIn"), n.optBoolean("verified"), n.optString("nr"), n.optInt("type"));
        }
    }

    /** Callers pass (count, types, numbers); the provider keeps the verified flags. */
    @Implementation
    protected int SetPhoneNrInfo(int iPhoneNrType, int[] iSystemReference, String[] sPhoneNr) {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        JSONArray list = new JSONArray();
        for (int i = 0; i < iPhoneNrType; i++) list.put(Core.j("nr", sPhoneNr[i], "type", iSystemReference[i]));
        return ask(null, "setNumbers", Core.j("numbers", list), (r, e, a) -> { });
    }

    @Implementation
    protected boolean IsContactRegistered(String sPhoneNr) {
        real.m_sOutputArgPhoneNumberClean = sPhoneNr == null ? "" : sPhoneNr.replaceAll("[^+0-9]", "");
        return appUsers.contains(real.m_sOutputArgPhoneNumberClean);
    }

    /** The provider tells which of the contacts' numbers belong to its users; a list for a session gone is dropped. */
    @Implementation
    protected void SetContactList(String[] sNames, String[] sPhoneNumbers, int iLength) {
        if (!Core.loggedOn()) return;
        JSONArray nrs = new JSONArray();
        for (int i = 0; i < iLength; i++) nrs.put(sPhoneNumbers[i].replaceAll("[^+0-9]", ""));
        ask(null, "contacts", Core.j("numbers", nrs), (r, e, a) -> {
            if (e != 0) return;
            JSONArray found = a.optJSONArray("accounts");
            for (int i = 0; found != null && i < found.length(); i++) {
                JSONObject f = found.optJSONObject(i);
                appUsers.add(f.optString("nr"));
                Core.cg().UserAccountVoipClientContact(f.optString("user"), f.optString("nr"), f.optString("user"), "", 0, new String[0], new int[0]);
            }
        });
    }

    // ---- registration ---------------------------------------------------------------------------

    /** Callers pass (product, product type, brand, user, password, country, email, phone). */
    @Implementation
    protected void CreateMVUser(int iCountry, int iCreateGuest, int iUseTemplate, String sUserPin, String sPhoneNr, int eVerificationType, String sVerificationCode, String sMobilePhoneNr) {
        register(sUserPin, sPhoneNr, eVerificationType, sVerificationCode, sMobilePhoneNr, iCountry, iUseTemplate);
    }

    @Implementation
    protected int CreateNewUserAccountCountry(String sUserName, String sPassword, int iCountry) {
        register(sUserName, sPassword, iCountry, "", "", 1, 1);
        return 0;
    }

    private static void register(String user, String password, int country, String email, String phone, int product, int brand) {
        ask(null, "register", Core.j("user", user, "password", password, "country", country, "email", email, "phone", phone, "product", product, "brand", brand), (r, e, a) -> {
            if (e != 0) { Core.cg().UserAccountCreateAccountResult(0, false, e, e); return; }
            Core.user = user;
            Core.password = password;
            Core.cg().UserAccountCallRegistrationUrl(a.optString("url"));
        });
    }

    /** The app fetched the registration URL: the account is active, and the core logs on with it. */
    @Implementation
    protected void RegistrationResult(int eResultCode, byte[] aAutoLoginSign, int iAutoLoginSignLength) {
        String body = aAutoLoginSign == null ? "" : new String(aAutoLoginSign, 0, iAutoLoginSignLength);
        boolean ok = eResultCode == 0 && body.startsWith("registered ");
        Core.post(() -> {
            Core.cg().UserAccountCreateAccountResult(0, ok, ok ? 0 : ProviderServer.NOT_FOUND, eResultCode);
            if (ok) Core.logon();
        });
    }

    @Implementation
    protected int GetProviderList(int[] ref) {
        return ask(ref, "providers", Core.j(), (r, e, a) -> {
            if (e != 0) { Core.cg().UserAccountProviderListResult(r, 0, new int[0], new int[0], new int[0], new String[0]); return; }
            JSONArray p = a.optJSONArray("providers");
            int n = p.length();
            int[] ids = new int[n], types = new int[n], countries = new int[n];
            String[] names = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject o = p.optJSONObject(i);
                ids[i] = o.optInt("id"); types[i] = o.optInt("type"); countries[i] = o.optInt("country"); names[i] = o.optString("name");
            }
            Core.cg().UserAccountProviderListResult(r, n, ids, types, countries, names);
        });
    }

    @Implementation
    protected int GetSIPProviderList(int[] ref) {
        return ask(ref, "providers", Core.j(), (r, e, a) -> {
            if (e != 0) { Core.cg().UserAccountSIPProviderListResult(r, new String[0]); return; }
            JSONArray p = a.optJSONArray("providers");
            String[] names = new String[p.length()];
            for (int i = 0; i < names.length; i++) names[i] = p.optJSONObject(i).optString("name");
            Core.cg().UserAccountSIPProviderListResult(r, names);
        });
    }

    @Implementation
    protected void CancelGetProviderList(int ref) {
        Core.cancelled.add(ref);
    }

    @Implementation
    protected void CancelGetSIPProviderList(int ref) {
        Core.cancelled.add(ref);
    }

    // ---- legacy number verification (registration wizard) ----------------------------------------

    @Implementation
    protected int VerifyPhoneNr(int eVerificationType, String phoneNr, int serverRegion) {
        legacyNumber = phoneNr;
        return ask(null, "verify", Core.j("nr", phoneNr, "by", eVerificationType == 2 ? "voice" : "sms"), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountNewVerificationCodeResult(0, 0, eVerificationType);
            else Core.cg().UserAccountNewVerificationCodeResult(e, e, eVerificationType);
        });
    }

    @Implementation
    protected int RequestNewVerificationCode() {
        return VerifyPhoneNr(1, legacyNumber, 0);
    }

    @Implementation
    protected int VerifyPhoneNrCode(int eVerificationType, String phoneNr, String code) {
        return ask(null, "validate", Core.j("nr", phoneNr, "code", code), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountValidateVerificationCodeResult(0, true, 0, 0);
            else Core.cg().UserAccountValidateVerificationCodeResult(0, false, e, e);
        });
    }

    @Implementation
    protected int CheckVerificationCode(String code) {
        return VerifyPhoneNrCode(1, legacyNumber, code);
    }

    // ---- caller-id verification ---------------------------------------------------------------

    @Implementation
    protected int StartSmsVerificationRequest(int[] ref, String nr) {
        return ask(ref, "verify", Core.j("nr", nr, "by", "sms"), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountSmsVerificationRequestSuccess(r, a.optString("regex"));
            else Core.cg().UserAccountSmsVerificationRequestFailed(r, nr, e);
        });
    }

    @Implementation
    protected int StartNarratorVerificationRequest(int[] ref, String nr) {
        return ask(ref, "verify", Core.j("nr", nr, "by", "voice"), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountNarratorVerificationRequestSuccess(r);
            else Core.cg().UserAccountNarratorVerificationRequestFailed(r, nr, e);
        });
    }

    @Implementation
    protected int StartValidateVerificationRequest(int[] ref, String nr, String code) {
        return ask(ref, "validate", Core.j("nr", nr, "code", code), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountVerificationValidationRequestSuccess(r);
            else Core.cg().UserAccountVerificationValidationRequestFailed(r, e);
        });
    }

    @Implementation
    protected int StartAutoVerificationRequest(int[] ref) {
        return ask(ref, "autoVerify", Core.j(), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountAutoVerificationRequestSuccess(r, a.optString("dial"));
            else Core.cg().UserAccountAutoVerificationRequestFailed(r, e);
        });
    }

    @Implementation
    protected int StartCallEndAutoVerificationRequest(int[] ref, String nr) {
        return ask(ref, "callEndVerify", Core.j("nr", nr), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountCallEndAutoVerificationRequestSuccess(r, a.optString("nr"));
            else Core.cg().UserAccountCallEndAutoVerificationRequestFailed(r, nr, e);
        });
    }

    @Implementation
    protected int StartCancelAutoVerificationRequest(int[] ref, String nr) {
        return ask(ref, "cancelVerify", Core.j("nr", nr), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountCancelAutoVerificationRequestSuccess(r);
            else Core.cg().UserAccountCancelAutoVerificationRequestFailed(r, e);
        });
    }

    @Implementation
    protected int StartGetAllowedVerificationTypesRequest(int[] ref, String nr) {
        return ask(ref, "verifyTypes", Core.j("nr", nr), (r, e, a) -> {
            if (e != 0) { Core.cg().UserAccountGetAllowedVerificationTypesRequestFailed(r, e); return; }
            JSONArray t = a.optJSONArray("types");
            VerificationType[] types = new VerificationType[t.length()];
            for (int i = 0; i < types.length; i++) types[i] = new VerificationType(t.optInt(i), true);
            Core.cg().UserAccountGetAllowedVerificationTypesRequestSuccess(r, types.length, types);
        });
    }

    @Implementation
    protected int StartGetAllowedAnonymousCallerIdRequest(int[] ref) {
        return ask(ref, "anonCli", Core.j(), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountGetAllowedAnonymousCallerIdRequestSuccess(r, a.optBoolean("allowed"));
            else Core.cg().UserAccountGetAllowedAnonymousCallerIdRequestFailed(r, e);
        });
    }

    @Implementation protected void CancelSmsVerificationRequest(int ref) { Core.cancelled.add(ref); }
    @Implementation protected void CancelNarratorVerificationRequest(int ref) { Core.cancelled.add(ref); }
    @Implementation protected void CancelValidateVerificationRequest(int ref) { Core.cancelled.add(ref); }
    @Implementation protected void CancelAutoVerificationRequest(int ref) { Core.cancelled.add(ref); }
    @Implementation protected void CancelCallEndAutoVerificationRequest(int ref) { Core.cancelled.add(ref); }
    @Implementation protected void CancelCancelAutoVerificationRequest(int ref) { Core.cancelled.add(ref); }
    @Implementation protected void CancelGetAllowedVerificationTypesRequest(int ref) { Core.cancelled.add(ref); }
    @Implementation protected void CancelGetAllowedAnonymousCallerIdRequest(int ref) { Core.cancelled.add(ref); }

    // ---- pages, feedback, push ------------------------------------------------------------------

    /** Callback order as the app reads it: (reference, error, url). */
    @Implementation
    protected int GetAutoLoginUrl(int[] ref) {
        return ask(ref, "url", Core.j("kind", "dashboard"), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountGetAutoLoginUrlResult(r, 0, a.optString("url"));
            else Core.cg().UserAccountGetAutoLoginUrlResult(r, e, "");
        });
    }

    @Implementation
    protected int GetMobileTopUpUrl(String sPhoneNumber, int[] ref) {
        return ask(ref, "url", Core.j("kind", "topup", "nr", sPhoneNumber), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountGetAutoLoginUrlResult(r, 0, a.optString("url"));
            else Core.cg().UserAccountGetAutoLoginUrlResult(r, e, "");
        });
    }

    @Implementation
    protected void CancelGetUrl(int ref) {
        Core.cancelled.add(ref);
    }

    @Implementation
    protected int SendFeedback(int[] ref, String sPhoneNr, String sEmail, int eIssueType, String sFreeText) {
        return ask(ref, "feedback", Core.j("nr", sPhoneNr, "email", sEmail, "issue", eIssueType, "text", sFreeText), (r, e, a) -> {
            if (e == 0) Core.cg().UserAccountSendFeedbackOk(r);
            else Core.cg().UserAccountSendFeedbackError(r, e);
        });
    }

    @Implementation
    protected void CancelSendFeedback(int ref) {
        Core.cancelled.add(ref);
    }

    /** The core keeps the token and registers it with the provider now if logged on, else at the next log-on. */
    @Implementation
    protected void SetPushToken(String sApplicationID, String sPushToken, int ePlatformID) {
        pushToken = new Object[]{sPushToken, sApplicationID, ePlatformID};
        Core.post(() -> { if (Core.loggedOn()) sendPushToken(); });
    }

    static volatile Object[] pushToken;

    static void sendPushToken() {
        Object[] t = pushToken;
        if (t != null) ask(null, "pushToken", Core.j("token", t[0], "app", t[1], "platform", t[2]), (r, e, a) -> { });
    }

    /** The provider's inbox messages newer than iLastDateModified, through CGarleLin's notibox callback (as New). */
    @Implementation
    protected void GetNewPushMessages(String sApplicationID, long iLastDateModified) {
        ask(null, "pushMessages", Core.j("since", iLastDateModified), (r, e, a) -> {
            JSONArray m = a.optJSONArray("messages");
            NotiboxMessage[] list = new NotiboxMessage[m == null ? 0 : m.length()];
            for (int i = 0; i < list.length; i++) {
                JSONObject x = m.optJSONObject(i);
                list[i] = new NotiboxMessage(x.optLong("created"), x.optInt("id"), x.optString("content"), System.currentTimeMillis(), 0, Core.user);
            }
            Core.cg().NotiboxMessagesResult(list.length, list);
        });
    }

    @Implementation
    protected void UpdateOutboxStatus(int iMessageStatusID, long iMessageStatusCreatedTimestamp, int eStatus) {
    }

    /** The stand-in never asks the app for its location. */
    @Implementation
    protected void getLocationResult(int requestSystemReference, int eResult, double dLatitude, double dLongitude) {
    }

    /** Neither has a callback the app receives; the provider here keeps no invitations or reminders. */
    @Implementation
    protected void SendInvitation(int eInvitationType, String sInvitationDestination, String sMessage) {
    }

    /** The provider sends the account details to the number; no callback reaches the app. */
    @Implementation
    protected void ForgotPassword(String sPhoneNr) {
        ask(null, "forgotPassword", Core.j("nr", sPhoneNr == null ? "" : sPhoneNr), (r, e, a) -> { });
    }
}
