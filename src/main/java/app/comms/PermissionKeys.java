/*
 * Lists the feature switches the app knows, each with a fixed integer code, and links each one to
 * a localized label. fromCode reads a code back and accepts only 0 to 39. getLabelResId goes
 * through that same lookup before choosing a string resource from the generated R class, so both
 * methods throw InvalidParameterException on a code they do not cover.
 */
package app.comms;

import solredor.VoipBlast.R;

import java.security.InvalidParameterException;

public interface PermissionKeys {
    /**
     * Codes run from 0 to 39 in declaration order, so each code equals the constant's ordinal. A
     * new constant needs a case in both switches below, or fromCode and getLabelResId will throw
     * for it.
     */
    enum Permission {
        sign_up(0),
        forgot_password(1),
        diagnose(2),
        feedback(3),
        caller_id(4),
        local_access(5),
        facebook(6),
        twitter(7),
        invite_friend(8),
        buy_credit(9),
        location(10),
        contact_enrichment(11),
        rotating_animation(12),
        inapp_billing(13),
        google_analytics(14),
        call_back(15),
        sms(16),
        show_balance(17),
        show_combined_contacts(18),
        detailedcontactview(19),
        sort_history(20),
        show_historyTypes(21),
        show_historyAvatars(22),
        show_SmallContactAvatars(23),
        blocked_till_signed_in(24),
        show_LargeContactAvatars(25),
        show_Banner(26),
        always_show_searchfield(27),
        show_quickactionbar(28),
        show_logoutinlist(29),
        show_buycredistsinlist(30),
        show_customdialog(31),
        change_titlebar_titletext(32),
        display_custom_testscreen(33),
        show_volumecontrol(34),
        show_mobile_top_up(35),
        forgot_username(36),
        share(37),
        proximity(38),
        notifications(39);

        /**
         * Set once per constant and read back only through fromCode; no getter exposes it.
         */
        private final int code;

        /**
         * Private, as enum constructors must be, so codes are fixed at the declarations above.
         */
        private Permission(int code) {
            this.code = code;
        }

        /**
         * Returns the {@link Permission} specified by the specified code.
         *
         * @param code The code of the requested {@link Permission}.
         * @return The {@link Permission} for the specified code.
         */
        public static Permission fromCode(int code) {
            // Starts as null, but every path either assigns a constant or throws, so null is never
            // returned.
            Permission ret = null;

            // A bad code becomes InvalidParameterException with no message, rather than
            // ArrayIndexOutOfBoundsException as indexing values() by code would give.
            switch (code) {
                // Each case returns the constant whose declared code matches; for example, 16
                // gives sms and 39 gives notifications.
                case 0:
                    ret = sign_up;
                    break;
                case 1:
                    ret = forgot_password;
                    break;
                case 2:
                    ret = diagnose;
                    break;
                case 3:
                    ret = feedback;
                    break;
                case 4:
                    ret = caller_id;
                    break;
                case 5:
                    ret = local_access;
                    break;
                case 6:
                    ret = facebook;
                    break;
                case 7:
                    ret = twitter;
                    break;
                case 8:
                    ret = invite_friend;
                    break;
                case 9:
                    ret = buy_credit;
                    break;
                case 10:
                    ret = location;
                    break;
                case 11:
                    ret = contact_enrichment;
                    break;
                case 12:
                    ret = rotating_animation;
                    break;
                case 13:
                    ret = inapp_billing;
                    break;
                case 14:
                    ret = google_analytics;
                    break;
                case 15:
                    ret = call_back;
                    break;
                case 16:
                    ret = sms;
                    break;
                case 17:
                    ret = show_balance;
                    break;
                case 18:
                    ret = show_combined_contacts;
                    break;
                case 19:
                    ret = detailedcontactview;
                    break;
                case 20:
                    ret = sort_history;
                    break;
                case 21:
                    ret = show_historyTypes;
                    break;
                case 22:
                    ret = show_historyAvatars;
                    break;
                case 23:
                    ret = show_SmallContactAvatars;
                    break;
                case 24:
                    ret = blocked_till_signed_in;
                    break;
                case 25:
                    ret = show_LargeContactAvatars;
                    break;
                case 26:
                    ret = show_Banner;
                    break;
                case 27:
                    ret = always_show_searchfield;
                    break;
                case 28:
                    ret = show_quickactionbar;
                    break;
                case 29:
                    ret = show_logoutinlist;
                    break;
                case 30:
                    ret = show_buycredistsinlist;
                    break;
                case 31:
                    ret = show_customdialog;
                    break;
                case 32:
                    ret = change_titlebar_titletext;
                    break;
                case 33:
                    ret = display_custom_testscreen;
                    break;
                case 34:
                    ret = show_volumecontrol;
                    break;
                case 35:
                    ret = show_mobile_top_up;
                    break;
                case 36:
                    ret = forgot_username;
                    break;
                case 37:
                    ret = share;
                    break;
                case 38:
                    ret = proximity;
                    break;
                case 39:
                    ret = notifications;
                    break;
                default:
                    // Codes below 0 or above 39, such as -1 or 40, throw instead of returning
                    // null.
                    throw new InvalidParameterException();
            }

            return ret;
        }

        /**
         * Returns the string resource ID of the label associated with this {@link Permission}.
         *
         * @return The string resource ID of the label for this {@link Permission}.
         */
        public int getLabelResId() {
            // Looks this constant up again from its own code, which yields the same constant for
            // every code declared above, and then switches on it.
            Permission p = fromCode(this.code);
            // 0 is never returned, because every constant has a case and the default throws.
            int ret = 0;

            // Most labels use the permission_ prefix followed by the constant's name. location,
            // contact_enrichment and display_custom_testscreen use the resource names LOCATION,
            // CONTACT_ENRICHMENT and TESTSCREEN instead.
            switch (p) {
                case sign_up:
                    ret = R.string.permission_sign_up;
                    break;
                case forgot_password:
                    ret = R.string.permission_forgot_password;
                    break;
                case diagnose:
                    ret = R.string.permission_diagnose;
                    break;
                case feedback:
                    ret = R.string.permission_feedback;
                    break;
                case caller_id:
                    ret = R.string.permission_caller_id;
                    break;
                case local_access:
                    ret = R.string.permission_local_access;
                    break;
                case facebook:
                    ret = R.string.permission_facebook;
                    break;
                case twitter:
                    ret = R.string.permission_twitter;
                    break;
                case invite_friend:
                    ret = R.string.permission_invite_friend;
                    break;
                case buy_credit:
                    ret = R.string.permission_buy_credit;
                    break;
                case location:
                    // One of the three entries whose resource name does not follow the permission_
                    // pattern.
                    ret = R.string.LOCATION;
                    break;
                case contact_enrichment:
                    ret = R.string.CONTACT_ENRICHMENT;
                    break;
                case rotating_animation:
                    ret = R.string.permission_rotating_animation;
                    break;
                case inapp_billing:
                    ret = R.string.permission_inapp_billing;
                    break;
                case google_analytics:
                    ret = R.string.permission_google_analytics;
                    break;
                case call_back:
                    ret = R.string.permission_call_back;
                    break;
                case sms:
                    ret = R.string.permission_sms;
                    break;
                case show_balance:
                    ret = R.string.permission_show_balance;
                    break;
                case show_combined_contacts:
                    ret = R.string.permission_show_combined_contacts;
                    break;
                case detailedcontactview:
                    ret = R.string.permission_detailedcontactview;
                    break;
                case sort_history:
                    ret = R.string.permission_sort_history;
                    break;
                case show_historyTypes:
                    ret = R.string.permission_show_historyTypes;
                    break;
                case show_historyAvatars:
                    ret = R.string.permission_show_historyAvatars;
                    break;
                case show_SmallContactAvatars:
                    ret = R.string.permission_show_SmallContactAvatars;
                    break;
                case blocked_till_signed_in:
                    ret = R.string.permission_blocked_till_signed_in;
                    break;
                case show_LargeContactAvatars:
                    ret = R.string.permission_show_LargeContactAvatars;
                    break;
                case show_Banner:
                    ret = R.string.permission_show_Banner;
                    break;
                case always_show_searchfield:
                    ret = R.string.permission_always_show_searchfield;
                    break;
                case show_quickactionbar:
                    ret = R.string.permission_show_quickactionbar;
                    break;
                case show_logoutinlist:
                    ret = R.string.permission_show_logoutinlist;
                    break;
                case show_buycredistsinlist:
                    ret = R.string.permission_show_buycredistsinlist;
                    break;
                case show_customdialog:
                    ret = R.string.permission_show_customdialog;
                    break;
                case change_titlebar_titletext:
                    ret = R.string.permission_change_titlebar_titletext;
                    break;
                case display_custom_testscreen:
                    // The custom test screen takes its label from the TESTSCREEN resource.
                    ret = R.string.TESTSCREEN;
                    break;
                case show_volumecontrol:
                    ret = R.string.permission_show_volumecontrol;
                    break;
                case show_mobile_top_up:
                    ret = R.string.permission_show_mobile_top_up;
                    break;
                case forgot_username:
                    ret = R.string.permission_forgot_username;
                    break;
                case share:
                    ret = R.string.permission_share;
                    break;
                case proximity:
                    ret = R.string.permission_proximity;
                    break;
                case notifications:
                    ret = R.string.permission_notifications;
                    break;
                default:
                    // Reached only if a constant is added without a matching case here.
                    throw new InvalidParameterException();
            }

            // The result is a generated resource ID to pass to a Context or Resources lookup, not
            // the text itself.
            return ret;
        }
    }
}
