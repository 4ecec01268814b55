package com.zendetor.app;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in_slow = 2130771996;
        public static int scale_fade_in = 2130772013;
        public static int slide_up_fade_in = 2130772014;

        private anim() {
        }
    }

    public static final class color {
        public static int badge_purple_bg = 2131099681;
        public static int badge_purple_text = 2131099682;
        public static int bg = 2131099683;
        public static int black = 2131099685;
        public static int error = 2131099757;
        public static int error_bg = 2131099758;
        public static int gradient_end = 2131099763;
        public static int gradient_start = 2131099764;
        public static int input_background = 2131099767;
        public static int input_focused_background = 2131099768;
        public static int input_outline = 2131099769;
        public static int nav_active_bg = 2131100424;
        public static int on_primary_container = 2131100427;
        public static int on_surface = 2131100428;
        public static int on_surface_muted = 2131100429;
        public static int on_surface_variant = 2131100430;
        public static int outline_variant = 2131100431;
        public static int pending = 2131100432;
        public static int pending_bg = 2131100433;
        public static int primary = 2131100434;
        public static int primary_container = 2131100435;
        public static int primary_tonal = 2131100444;
        public static int secondary = 2131100447;
        public static int secondary_container = 2131100448;
        public static int success = 2131100453;
        public static int success_bg = 2131100454;
        public static int surface_card = 2131100455;
        public static int surface_container = 2131100456;
        public static int surface_container_high = 2131100457;
        public static int surface_container_highest = 2131100458;
        public static int surface_container_low = 2131100459;
        public static int surface_container_lowest = 2131100460;
        public static int white = 2131100469;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_allow_green = 2131230841;
        public static int bg_api_key_box = 2131230842;
        public static int bg_auth_card_rounded = 2131230843;
        public static int bg_avatar_circle = 2131230844;
        public static int bg_badge_green = 2131230845;
        public static int bg_badge_pro = 2131230846;
        public static int bg_badge_purple = 2131230847;
        public static int bg_badge_success = 2131230848;
        public static int bg_badge_success_soft = 2131230849;
        public static int bg_badge_using = 2131230850;
        public static int bg_button_primary_dark = 2131230851;
        public static int bg_button_primary_flat = 2131230852;
        public static int bg_button_primary_light = 2131230853;
        public static int bg_button_white_pill = 2131230854;
        public static int bg_capture_button = 2131230855;
        public static int bg_card_light = 2131230856;
        public static int bg_card_selected = 2131230857;
        public static int bg_doc_guide_landscape = 2131230858;
        public static int bg_error_tonal = 2131230859;
        public static int bg_flag_bar = 2131230860;
        public static int bg_glass_card = 2131230861;
        public static int bg_hero_card = 2131230862;
        public static int bg_hero_icon = 2131230863;
        public static int bg_icon_circle = 2131230864;
        public static int bg_image_preview = 2131230865;
        public static int bg_info_tonal = 2131230866;
        public static int bg_input_light = 2131230867;
        public static int bg_input_prefix = 2131230868;
        public static int bg_input_white = 2131230869;
        public static int bg_logout_btn = 2131230870;
        public static int bg_logout_enhanced = 2131230871;
        public static int bg_method_icon = 2131230872;
        public static int bg_nav_active = 2131230873;
        public static int bg_nav_active_light = 2131230874;
        public static int bg_plan_card = 2131230875;
        public static int bg_plan_popular = 2131230876;
        public static int bg_primary_tonal_btn = 2131230877;
        public static int bg_privacy_footer_rounded = 2131230878;
        public static int bg_quick_action = 2131230879;
        public static int bg_stat_card = 2131230880;
        public static int bg_status_badge = 2131230881;
        public static int bg_step_dot_active = 2131230882;
        public static int bg_step_dot_inactive = 2131230883;
        public static int bg_sub_active = 2131230884;
        public static int bg_sub_expired = 2131230885;
        public static int bg_success_circle = 2131230886;
        public static int bg_success_tonal = 2131230887;
        public static int bg_surface_card_bottom_rounded = 2131230888;
        public static int bg_surface_card_top_rounded = 2131230889;
        public static int bg_surface_container_rounded = 2131230890;
        public static int bg_tab_selected = 2131230891;
        public static int bg_tab_unselected = 2131230892;
        public static int bg_trial_banner = 2131230893;
        public static int bg_welcome_banner = 2131230894;
        public static int bg_welcome_card = 2131230895;
        public static int bg_welcome_nav_light = 2131230896;
        public static int bg_welcome_nav_primary = 2131230897;
        public static int divider_light = 2131230930;
        public static int ic_back = 2131230936;
        public static int ic_bell = 2131230937;
        public static int ic_camera = 2131230944;
        public static int ic_camera_close = 2131230945;
        public static int ic_camera_take = 2131230946;
        public static int ic_check_circle = 2131230947;
        public static int ic_chevron_down = 2131230948;
        public static int ic_chevron_right = 2131230949;
        public static int ic_clock = 2131230951;
        public static int ic_close = 2131230953;
        public static int ic_close_circle = 2131230954;
        public static int ic_crown = 2131230955;
        public static int ic_dashboard = 2131230956;
        public static int ic_document = 2131230957;
        public static int ic_dot_green = 2131230958;
        public static int ic_eye = 2131230959;
        public static int ic_eye_off = 2131230960;
        public static int ic_gallery = 2131230961;
        public static int ic_gear = 2131230962;
        public static int ic_id_card = 2131230963;
        public static int ic_info = 2131230964;
        public static int ic_key = 2131230965;
        public static int ic_lock = 2131230967;
        public static int ic_more_vert = 2131230971;
        public static int ic_passport = 2131230976;
        public static int ic_pending = 2131230977;
        public static int ic_person = 2131230978;
        public static int ic_receipt = 2131230979;
        public static int ic_selfie_oval = 2131230981;
        public static int ic_selfie_take = 2131230982;
        public static int ic_shield = 2131230983;
        public static int ic_shield_check = 2131230984;
        public static int ic_subscription = 2131230985;
        public static int ic_support = 2131230986;
        public static int ic_theme = 2131230987;
        public static int ic_tin = 2131230988;
        public static int ic_upload = 2131230989;
        public static int ic_welcome_next = 2131230990;
        public static int ic_welcome_previous = 2131230991;

        private drawable() {
        }
    }

    public static final class id {
        public static int badge30 = 2131296345;
        public static int badge365 = 2131296346;
        public static int badge90 = 2131296347;
        public static int badgePro = 2131296348;
        public static int badgeTrial = 2131296349;
        public static int badgeVerified = 2131296350;
        public static int btnAllowOnboardingPermission = 2131296367;
        public static int btnBack = 2131296368;
        public static int btnBackCamera = 2131296369;
        public static int btnBackContinue = 2131296370;
        public static int btnBackGallery = 2131296371;
        public static int btnBatteryOptimization = 2131296372;
        public static int btnCapture = 2131296373;
        public static int btnChangePassword = 2131296374;
        public static int btnChooseDark = 2131296375;
        public static int btnChooseLight = 2131296376;
        public static int btnClose = 2131296377;
        public static int btnContactSupport = 2131296378;
        public static int btnCopyApi = 2131296379;
        public static int btnCopyEndpoint = 2131296380;
        public static int btnCustomerSupport = 2131296381;
        public static int btnDocCapture = 2131296382;
        public static int btnDocClose = 2131296383;
        public static int btnDocTypeContinue = 2131296384;
        public static int btnDoneClose = 2131296385;
        public static int btnFrontCamera = 2131296386;
        public static int btnFrontContinue = 2131296387;
        public static int btnFrontGallery = 2131296388;
        public static int btnFullSummary = 2131296389;
        public static int btnGetStarted = 2131296390;
        public static int btnKyc = 2131296391;
        public static int btnLogin = 2131296392;
        public static int btnLogout = 2131296393;
        public static int btnMoreMenu = 2131296394;
        public static int btnNotifications = 2131296395;
        public static int btnOpenPayment = 2131296396;
        public static int btnPermissionNext = 2131296397;
        public static int btnPrivacyAccept = 2131296398;
        public static int btnPrivacyClose = 2131296399;
        public static int btnProfileSubscription = 2131296400;
        public static int btnRegister = 2131296401;
        public static int btnRequest2fa = 2131296402;
        public static int btnRequestApi = 2131296403;
        public static int btnRequestNewApi = 2131296404;
        public static int btnResubmit = 2131296405;
        public static int btnSaveProfile = 2131296406;
        public static int btnSaveWallets = 2131296407;
        public static int btnShowApiKey = 2131296408;
        public static int btnSkipKyc = 2131296409;
        public static int btnSkipSub = 2131296410;
        public static int btnStatusClose = 2131296411;
        public static int btnSubmitKyc = 2131296412;
        public static int btnSubmitPayment = 2131296413;
        public static int btnSubscription = 2131296414;
        public static int btnTakeSelfie = 2131296415;
        public static int btnThemeContinue = 2131296416;
        public static int btnTogglePrivacy = 2131296417;
        public static int btnUpdateInfo = 2131296418;
        public static int btnUpdateThreshold = 2131296419;
        public static int btnUploadLogo = 2131296420;
        public static int btnViewDocs = 2131296421;
        public static int btnWelcomeAllow = 2131296422;
        public static int btnWelcomeNext = 2131296423;
        public static int btnWelcomePrevious = 2131296424;
        public static int captureBar = 2131296429;
        public static int cardNid = 2131296430;
        public static int cardPassport = 2131296431;
        public static int cardTin = 2131296432;
        public static int cbPrivacyPolicy = 2131296434;
        public static int cbWalletBkash = 2131296435;
        public static int cbWalletNagad = 2131296436;
        public static int cbWalletRocket = 2131296437;
        public static int check30 = 2131296446;
        public static int check365 = 2131296447;
        public static int check90 = 2131296448;
        public static int checkNid = 2131296449;
        public static int checkPassport = 2131296450;
        public static int checkTin = 2131296451;
        public static int checkTrial = 2131296452;
        public static int containerHighValue = 2131296468;
        public static int containerTransactions = 2131296469;
        public static int docCaptureBar = 2131296503;
        public static int docGuideLandscape = 2131296504;
        public static int docGuidePortrait = 2131296505;
        public static int docPreviewView = 2131296506;
        public static int docsProgress = 2131296507;
        public static int docsWebView = 2131296508;
        public static int dot1 = 2131296509;
        public static int dot2 = 2131296510;
        public static int dot3 = 2131296511;
        public static int dot4 = 2131296512;
        public static int etEmail = 2131296536;
        public static int etFullName = 2131296537;
        public static int etName = 2131296538;
        public static int etNationality = 2131296539;
        public static int etPassword = 2131296540;
        public static int etPhone = 2131296541;
        public static int etThreshold = 2131296542;
        public static int etWalletBkash = 2131296543;
        public static int etWalletNagad = 2131296544;
        public static int etWalletRocket = 2131296545;
        public static int etWebsite = 2131296546;
        public static int flagBar = 2131296568;
        public static int ivAvatar = 2131296605;
        public static int ivBackPlaceholder = 2131296606;
        public static int ivBackPreview = 2131296607;
        public static int ivBrandLogo = 2131296608;
        public static int ivDarkSelected = 2131296609;
        public static int ivDoneCheck = 2131296610;
        public static int ivFrontPlaceholder = 2131296611;
        public static int ivFrontPreview = 2131296612;
        public static int ivLightSelected = 2131296613;
        public static int ivOverviewDot = 2131296614;
        public static int ivPermissionIcon = 2131296615;
        public static int ivPrivacyChevron = 2131296616;
        public static int ivSelfiePlaceholder = 2131296617;
        public static int ivSelfiePreview = 2131296618;
        public static int ivStatusIcon = 2131296619;
        public static int ivTxnStatus = 2131296620;
        public static int ivWelcomeIcon = 2131296621;
        public static int kycScrollView = 2131296624;
        public static int layoutApiKey = 2131296627;
        public static int layoutBack = 2131296628;
        public static int layoutDocType = 2131296629;
        public static int layoutDone = 2131296630;
        public static int layoutDoneIcon = 2131296631;
        public static int layoutFreeTrial = 2131296632;
        public static int layoutFront = 2131296633;
        public static int layoutPasswordStrength = 2131296634;
        public static int layoutPermissionStep = 2131296635;
        public static int layoutPersonalInfo = 2131296636;
        public static int layoutPrivacy = 2131296637;
        public static int layoutSelfie = 2131296638;
        public static int layoutStatus = 2131296639;
        public static int layoutStatusDetails = 2131296640;
        public static int layoutStepDots = 2131296641;
        public static int layoutStepProgress = 2131296642;
        public static int layoutSubActive = 2131296643;
        public static int layoutSubExpired = 2131296644;
        public static int layoutSubPending = 2131296645;
        public static int layoutSubRejected = 2131296646;
        public static int layoutSubmitting = 2131296647;
        public static int layoutThemeStep = 2131296648;
        public static int layoutTrialUsed = 2131296649;
        public static int layoutWalletNotice = 2131296650;
        public static int layoutWelcomeFeatures = 2131296651;
        public static int layoutWelcomeIcon = 2131296652;
        public static int loginCard = 2131296662;
        public static int loginHeader = 2131296663;
        public static int menuAboutUs = 2131296690;
        public static int menuApiConfigure = 2131296691;
        public static int menuSecurity = 2131296692;
        public static int menuSettings = 2131296693;
        public static int navAccount = 2131296728;
        public static int navAlerts = 2131296729;
        public static int navDashboard = 2131296730;
        public static int navPayments = 2131296731;
        public static int notifContainer = 2131296747;
        public static int plan30 = 2131296784;
        public static int plan365 = 2131296785;
        public static int plan90 = 2131296786;
        public static int planTrial = 2131296787;
        public static int previewView = 2131296791;
        public static int progressBar = 2131296792;
        public static int sub30 = 2131296864;
        public static int sub365 = 2131296865;
        public static int sub90 = 2131296866;
        public static int switchDarkMode = 2131296870;
        public static int switchWelcomeTheme = 2131296871;
        public static int tabPending = 2131296873;
        public static int tabRejected = 2131296874;
        public static int tabSuccess = 2131296875;
        public static int tv2faStatus = 2131296924;
        public static int tvApiEndpoint = 2131296925;
        public static int tvApiKey = 2131296926;
        public static int tvApiStatus = 2131296927;
        public static int tvAppVersion = 2131296928;
        public static int tvBatteryOptimizationStatus = 2131296929;
        public static int tvDocCountdown = 2131296930;
        public static int tvDocGuideLabel = 2131296931;
        public static int tvDocInstruction = 2131296932;
        public static int tvDocsTitle = 2131296933;
        public static int tvDoneMessage = 2131296934;
        public static int tvDoneTitle = 2131296935;
        public static int tvEntryCount = 2131296936;
        public static int tvFrontTitle = 2131296937;
        public static int tvFullName = 2131296938;
        public static int tvKycStatus = 2131296939;
        public static int tvLogin = 2131296940;
        public static int tvLogoStatus = 2131296941;
        public static int tvMerchantId = 2131296942;
        public static int tvNationality = 2131296943;
        public static int tvNewApiStatus = 2131296944;
        public static int tvNotifBody = 2131296945;
        public static int tvNotifEmpty = 2131296946;
        public static int tvNotifTime = 2131296947;
        public static int tvNotifTitle = 2131296948;
        public static int tvOnboardingStep = 2131296949;
        public static int tvOverviewStatus = 2131296950;
        public static int tvPasswordRuleLength = 2131296951;
        public static int tvPasswordRuleLowercase = 2131296952;
        public static int tvPasswordRuleNumber = 2131296953;
        public static int tvPasswordRuleSpecial = 2131296954;
        public static int tvPasswordRuleUppercase = 2131296955;
        public static int tvPendingCountdown = 2131296956;
        public static int tvPendingDetail = 2131296957;
        public static int tvPendingTitle = 2131296958;
        public static int tvPermissionDescription = 2131296959;
        public static int tvPermissionGranted = 2131296960;
        public static int tvPermissionStatus = 2131296961;
        public static int tvPermissionTitle = 2131296962;
        public static int tvPhone = 2131296963;
        public static int tvPrivacyBody = 2131296964;
        public static int tvPrivacyLink = 2131296965;
        public static int tvProfileEmail = 2131296966;
        public static int tvProfileName = 2131296967;
        public static int tvRegister = 2131296968;
        public static int tvRejectionReason = 2131296969;
        public static int tvSelfieCountdown = 2131296970;
        public static int tvSelfieInstruction = 2131296971;
        public static int tvServiceLabel = 2131296972;
        public static int tvServiceLive = 2131296973;
        public static int tvStatHighValue = 2131296974;
        public static int tvStatMonthly = 2131296975;
        public static int tvStatPending = 2131296976;
        public static int tvStatRejected = 2131296977;
        public static int tvStatSuccess = 2131296978;
        public static int tvStatToday = 2131296979;
        public static int tvStatTotal = 2131296980;
        public static int tvStatusDesc = 2131296981;
        public static int tvStatusDocType = 2131296982;
        public static int tvStatusTitle = 2131296983;
        public static int tvStepLabel = 2131296984;
        public static int tvSubDaysLeft = 2131296985;
        public static int tvSubExpiry = 2131296986;
        public static int tvSubPlanName = 2131296987;
        public static int tvSubStatus = 2131296988;
        public static int tvSubmittingLabel = 2131296989;
        public static int tvTrialDaysLeft = 2131296990;
        public static int tvTxnAmount = 2131296991;
        public static int tvTxnDate = 2131296992;
        public static int tvTxnId = 2131296993;
        public static int tvTxnMethod = 2131296994;
        public static int tvWalletNotice = 2131296995;
        public static int tvWelcomeDescription = 2131296996;
        public static int tvWelcomeStep = 2131296997;
        public static int tvWelcomeTitle = 2131296998;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about_us = 2131492892;
        public static int activity_app_notifications = 2131492893;
        public static int activity_dashboard = 2131492894;
        public static int activity_docs_webview = 2131492895;
        public static int activity_document_camera = 2131492896;
        public static int activity_kyc = 2131492897;
        public static int activity_login = 2131492898;
        public static int activity_notification_settings = 2131492899;
        public static int activity_onboarding = 2131492900;
        public static int activity_payment_setup = 2131492901;
        public static int activity_privacy_policy = 2131492902;
        public static int activity_profile = 2131492903;
        public static int activity_register = 2131492904;
        public static int activity_security = 2131492905;
        public static int activity_selfie_camera = 2131492906;
        public static int activity_settings = 2131492907;
        public static int activity_splash = 2131492908;
        public static int activity_subscription = 2131492909;
        public static int activity_transaction_history = 2131492910;
        public static int activity_welcome = 2131492911;
        public static int row_notification = 2131492990;
        public static int row_transaction = 2131492991;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_account = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int privacy_policy_body = 2131820545;

        private raw() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131886162;
        public static int google_api_key = 2131886166;
        public static int google_app_id = 2131886167;
        public static int google_crash_reporting_api_key = 2131886168;
        public static int google_storage_bucket = 2131886169;
        public static int privacy_policy_title = 2131886278;
        public static int project_id = 2131886279;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SPVServices = 2131952244;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2132082688;
        public static int file_paths = 2132082689;

        private xml() {
        }
    }
}
