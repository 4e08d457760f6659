package com.pribevan.mars.resources;

public final class R {

    public static final class drawable {
        public static final int push_notification = 2131231047;

        private drawable() {
        }
    }

    private R() {
    }

    public static final class string {
        public static final int AskUserRuleCheckOption = 2131886093;
        public static final int Company = 2131886110;
        public static final int FB_WebLoginReceiveURL = 2131886118;
        public static final int FB_WebLoginURL = 2131886119;
        public static final int MarsVersion = 2131886170;
        public static final int PrivacyPolicyEN = 2131886201;
        public static final int PrivacyPolicyHK = 2131886202;
        public static final int PrivacyPolicyJP = 2131886203;
        public static final int PrivacyPolicyKOR = 2131886204;
        public static final int PrivacyPolicyTW = 2131886205;
        public static final int UserRuleEN = 2131886242;
        public static final int UserRuleHK = 2131886243;
        public static final int UserRuleJP = 2131886244;
        public static final int UserRuleKOR = 2131886245;
        public static final int UserRuleTW = 2131886246;
        public static final int client_id = 2131886323;
        public static final int dmm_mobile_gameserver_url = 2131886391;
        public static final int dmm_mobile_mode = 2131886392;
        public static final int dmm_mobile_payment_callback_url = 2131886393;
        public static final int dmm_mobile_redirect_url = 2131886394;
        public static final int facebook_app_id_gameapp = 2131886438;
        public static final int facebook_app_name_gameapp = 2131886439;
        public static final int gameid = 2131886456;
        public static final int googleIOSClientID = 2131886483;
        public static final int google_play_app_id = 2131886487;
        public static final int iOSMiniDeployments = 2131886495;
        public static final int server_client_id = 2131886754;

        private string() {
        }
    }

    public static final class integer {
        public static final int EnableAskUserRule = 2131427328;
        public static final int EnableManifestPermission = 2131427329;

        private integer() {
        }
    }
}
