package com.selroro.app;

/** 
 * Centralized resource identifiers used by activities and XML inflation.
 */
public final class R {

    private R() {
        // Resource holder only.
    }

    /** Color resource identifiers referenced from layouts and code. */
    public static final class color {
        private color() {
            // Color IDs are static constants, not instantiable resources.
        }

        public static int black = 2131099682;
        public static int nav_item_color = 2131100585;
        public static int purple_200 = 2131100596;
        public static int purple_500 = 2131100597;
        public static int purple_700 = 2131100598;
        public static int teal_200 = 2131100611;
        public static int teal_700 = 2131100612;
        public static int white = 2131100630;
    }

    /** Drawable, background, icon, and image resource identifiers. */
    public static final class drawable {
        private drawable() {
            // Drawable IDs are static constants, not instantiable resources.
        }

        public static int bg_add_button = 2131230845;
        public static int bg_add_circle = 2131230846;
        public static int bg_add_money = 2131230847;
        public static int bg_auth_button = 2131230848;
        public static int bg_auth_card = 2131230849;
        public static int bg_auth_input = 2131230850;
        public static int bg_back_button = 2131230851;
        public static int bg_balance_red = 2131230852;
        public static int bg_banner = 2131230853;
        public static int bg_bottom_nav = 2131230854;
        public static int bg_bottom_navigation = 2131230855;
        public static int bg_coin = 2131230856;
        public static int bg_coin_box = 2131230857;
        public static int bg_copy_button = 2131230858;
        public static int bg_credited = 2131230859;
        public static int bg_dark_button = 2131230860;
        public static int bg_deposit_tab = 2131230861;
        public static int bg_entry_amount = 2131230862;
        public static int bg_filter = 2131230863;
        public static int bg_game_card = 2131230864;
        public static int bg_game_image = 2131230865;
        public static int bg_game_image_blue = 2131230866;
        public static int bg_game_image_green = 2131230867;
        public static int bg_game_image_pink = 2131230868;
        public static int bg_gold_outline = 2131230869;
        public static int bg_golden_glow = 2131230870;
        public static int bg_google_button = 2131230871;
        public static int bg_google_button_new = 2131230872;
        public static int bg_google_button_red = 2131230873;
        public static int bg_help_circle = 2131230874;
        public static int bg_history_item = 2131230875;
        public static int bg_icon_grey = 2131230876;
        public static int bg_icon_light = 2131230877;
        public static int bg_info = 2131230878;
        public static int bg_input = 2131230879;
        public static int bg_join = 2131230880;
        public static int bg_join_button = 2131230881;
        public static int bg_join_slot = 2131230882;
        public static int bg_join_wallet = 2131230883;
        public static int bg_login_card = 2131230884;
        public static int bg_login_card_white = 2131230885;
        public static int bg_logo = 2131230886;
        public static int bg_logo_glow = 2131230887;
        public static int bg_logout_button = 2131230888;
        public static int bg_matches_left = 2131230889;
        public static int bg_max = 2131230890;
        public static int bg_method = 2131230891;
        public static int bg_method_selected = 2131230892;
        public static int bg_nav_selected = 2131230893;
        public static int bg_notification_dot = 2131230894;
        public static int bg_online_dot = 2131230895;
        public static int bg_pending = 2131230896;
        public static int bg_prediction_number = 2131230897;
        public static int bg_prediction_team = 2131230898;
        public static int bg_profile_circle = 2131230899;
        public static int bg_quick = 2131230900;
        public static int bg_quick_selected = 2131230901;
        public static int bg_red_button = 2131230902;
        public static int bg_red_dot = 2131230903;
        public static int bg_red_section_bar = 2131230904;
        public static int bg_refer_card = 2131230905;
        public static int bg_referral_button = 2131230906;
        public static int bg_referral_code = 2131230907;
        public static int bg_referral_input = 2131230908;
        public static int bg_referral_skip = 2131230909;
        public static int bg_review_amount = 2131230910;
        public static int bg_review_card = 2131230911;
        public static int bg_security_circle = 2131230912;
        public static int bg_select_fee = 2131230913;
        public static int bg_settings_icon = 2131230914;
        public static int bg_settings_item = 2131230915;
        public static int bg_share_referral = 2131230916;
        public static int bg_slot_progress = 2131230917;
        public static int bg_stat_card = 2131230918;
        public static int bg_step_active = 2131230919;
        public static int bg_step_done = 2131230920;
        public static int bg_step_inactive = 2131230921;
        public static int bg_submitted_amount = 2131230922;
        public static int bg_submitted_card = 2131230923;
        public static int bg_success_circle = 2131230924;
        public static int bg_support_badge = 2131230925;
        public static int bg_support_email = 2131230926;
        public static int bg_support_icon = 2131230927;
        public static int bg_team_logo = 2131230928;
        public static int bg_team_selector = 2131230929;
        public static int bg_transaction = 2131230930;
        public static int bg_trophy_glow = 2131230931;
        public static int bg_upcoming = 2131230932;
        public static int bg_usage_counter = 2131230933;
        public static int bg_user_circle = 2131230934;
        public static int bg_verified_badge = 2131230935;
        public static int bg_verified_icon = 2131230936;
        public static int bg_wallet_amount = 2131230937;
        public static int bg_wallet_amount_selected = 2131230938;
        public static int bg_wallet_card = 2131230939;
        public static int bg_wallet_input = 2131230940;
        public static int bg_warning = 2131230941;
        public static int bg_winnings_card = 2131230942;
        public static int bg_withdraw_button = 2131230943;
        public static int bg_withdraw_tab = 2131230944;
        public static int bg_yellow_line = 2131230945;
        public static int bottom_red_waves = 2131230946;
        public static int home_banner = 2131230983;
        public static int home_banner1 = 2131230984;
        public static int home_banner2 = 2131230985;
        public static int ic_arrow_back = 2131230987;
        public static int ic_arrow_red = 2131230989;
        public static int ic_arrow_white = 2131230990;
        public static int ic_bank = 2131230991;
        public static int ic_coin = 2131231000;
        public static int ic_cricket_slot = 2131231001;
        public static int ic_email = 2131231002;
        public static int ic_eye = 2131231005;
        public static int ic_eye_off = 2131231006;
        public static int ic_fast_red = 2131231007;
        public static int ic_gift = 2131231008;
        public static int ic_google = 2131231009;
        public static int ic_growth = 2131231010;
        public static int ic_home = 2131231011;
        public static int ic_launcher_background = 2131231013;
        public static int ic_launcher_foreground = 2131231014;
        public static int ic_logout = 2131231015;
        public static int ic_matches = 2131231019;
        public static int ic_notification = 2131231025;
        public static int ic_notifications = 2131231026;
        public static int ic_payment = 2131231027;
        public static int ic_privacy = 2131231028;
        public static int ic_profile = 2131231029;
        public static int ic_profile_user = 2131231030;
        public static int ic_secure_red = 2131231032;
        public static int ic_settings = 2131231033;
        public static int ic_terms = 2131231034;
        public static int ic_trophy_gold = 2131231036;
        public static int ic_trusted_red = 2131231037;
        public static int ic_vibration = 2131231038;
        public static int ic_wallet = 2131231039;
        public static int ic_wallet_red = 2131231040;
        public static int ic_winners = 2131231041;
        public static int king11s_cricket_bg = 2131231042;
        public static int king11s_logo = 2131231043;
        public static int login_background = 2131231044;
        public static int login_bg_white = 2131231045;
        public static int referral_gift = 2131231119;
        public static int upi = 2131231132;
    }

    /** Widget and layout container identifiers. */
    public static final class id {
        private id() {
            // Widget IDs are static constants, not instantiable resources.
        }

        public static int accountEmail = 2131296305;
        public static int accountHolderName = 2131296306;
        public static int accountName = 2131296307;
        public static int accountNumber = 2131296308;
        public static int addCoinButton = 2131296332;
        public static int addMoneyButton = 2131296333;
        public static int allSeriesTab = 2131296340;
        public static int amount100 = 2131296343;
        public static int amount1000 = 2131296344;
        public static int amount200 = 2131296345;
        public static int amount2000 = 2131296346;
        public static int amount500 = 2131296347;
        public static int applyReferralButton = 2131296358;
        public static int applyReferralButtonText = 2131296359;
        public static int awayTeamLogo = 2131296370;
        public static int awayTeamName = 2131296371;
        public static int backButton = 2131296373;
        public static int bankDetailsContainer = 2131296374;
        public static int bankDetailsOption = 2131296375;
        public static int bankIcon = 2131296376;
        public static int bankOption = 2131296377;
        public static int bankSelected = 2131296378;
        public static int bannerImage = 2131296379;
        public static int bottomNav = 2131296389;
        public static int bottomSafeBar = 2131296390;
        public static int bottomTagline = 2131296391;
        public static int bottomWaves = 2131296392;
        public static int btnAddPrediction = 2131296402;
        public static int btnBottomAddPrediction = 2131296403;
        public static int btnConfirmPredictions = 2131296404;
        public static int btnDeletePrediction = 2131296405;
        public static int btnDone = 2131296406;
        public static int btnPredictNext = 2131296407;
        public static int btnPredictionTeamA = 2131296408;
        public static int btnPredictionTeamB = 2131296409;
        public static int btnRemovePrediction = 2131296410;
        public static int btnSubmit = 2131296411;
        public static int btnTeamA = 2131296412;
        public static int btnTeamB = 2131296413;
        public static int btnWalletAdd = 2131296414;
        public static int cardAddPrediction = 2131296423;
        public static int cardCurrentMatch = 2131296424;
        public static int cardLivePrize = 2131296425;
        public static int cardNextMatch = 2131296426;
        public static int cardSlotProgress = 2131296427;
        public static int changeNumberButton = 2131296437;
        public static int coinText = 2131296449;
        public static int coinWallet = 2131296450;
        public static int completedContainer = 2131296452;
        public static int confirmAccountNumber = 2131296455;
        public static int confirmPasswordEditText = 2131296456;
        public static int confirmUpiId = 2131296457;
        public static int confirmWithdrawButton = 2131296458;
        public static int confirmWithdrawalButton = 2131296459;
        public static int copyCodeButton = 2131296469;
        public static int currentBalance = 2131296473;
        public static int currentSeriesHeader = 2131296474;
        public static int currentSeriesSubtitle = 2131296475;
        public static int currentSeriesTitle = 2131296476;
        public static int customAmount = 2131296479;
        public static int depositTab = 2131296490;
        public static int editProfileButton = 2131296520;
        public static int eliminatedContainer = 2131296524;
        public static int emailEditText = 2131297201;
        public static int emptyHistoryText = 2131296526;
        public static int gameLogo = 2131296557;
        public static int gameName = 2131296558;
        public static int googleIcon = 2131296563;
        public static int googleProfileCard = 2131296565;
        public static int googleSignupButton = 2131296566;
        public static int helpButton = 2131296577;
        public static int helpSupportOption = 2131296578;
        public static int historyDeposit = 2131296584;
        public static int historyReward = 2131296585;
        public static int historyStatus = 2131296586;
        public static int historyUserName = 2131296587;
        public static int homeBannerPager = 2131296592;
        public static int homeScroll = 2131296593;
        public static int homeTeamLogo = 2131296594;
        public static int homeTeamName = 2131296595;
        public static int icArrow = 2131296600;
        public static int ifscCode = 2131296605;
        public static int infoCard = 2131296613;
        public static int infoTrophy = 2131296614;
        public static int ivAwayLogo = 2131296621;
        public static int ivBack = 2131296622;
        public static int ivHomeLogo = 2131296623;
        public static int ivNextAwayLogo = 2131296624;
        public static int ivNextHomeLogo = 2131296625;
        public static int joinGameButton = 2131296627;
        public static int joinSeriesScroll = 2131296628;
        public static int joinSlotButton = 2131296629;
        public static int loginBackground = 2131296644;
        public static int loginButton = 2131297202;
        public static int loginCard = 2131296645;
        public static int loginLogo = 2131296646;
        public static int loginText = 2131296647;
        public static int logoutOption = 2131296649;
        public static int matchCountdown = 2131296653;
        public static int matchDate = 2131296654;
        public static int matchStatus = 2131296655;
        public static int matchTeams = 2131296656;
        public static int matchTime = 2131296657;
        public static int matchTitle = 2131296658;
        public static int matchType = 2131296659;
        public static int matchesLeft = 2131296662;
        public static int mobileNumber = 2131296688;
        public static int mobileNumberEditText = 2131296689;
        public static int myMatchesScroll = 2131296721;
        public static int myTotalWinningAmount = 2131296722;
        public static int myWin1 = 2131296723;
        public static int myWin10 = 2131296724;
        public static int myWin2 = 2131296725;
        public static int myWin3 = 2131296726;
        public static int myWin4 = 2131296727;
        public static int myWin5 = 2131296728;
        public static int myWin6 = 2131296729;
        public static int myWin7 = 2131296730;
        public static int myWin8 = 2131296731;
        public static int myWin9 = 2131296732;
        public static int myWinsCount = 2131296733;
        public static int myWinsTab = 2131296734;
        public static int myWinsView = 2131296735;
        public static int nameEditText = 2131296736;
        public static int nav_Refer = 2131296737;
        public static int nav_home = 2131296738;
        public static int nav_host_fragment = 2131296739;
        public static int nav_matches = 2131296740;
        public static int nav_profile = 2131296741;
        public static int nav_wallet = 2131296742;
        public static int needHelpButton = 2131296753;
        public static int nextMatchLockedContainer = 2131296757;
        public static int nextPredictionContainer = 2131296758;
        public static int nextPredictionsContainer = 2131296759;
        public static int notificationsSetting = 2131296768;
        public static int notificationsSwitch = 2131296769;
        public static int ongoingSeriesSection = 2131296773;
        public static int otpInput = 2131296791;
        public static int otpLogo = 2131296792;
        public static int otpPhoneNumber = 2131296793;
        public static int otpSubtitle = 2131296794;
        public static int otpTimer = 2131296795;
        public static int otpTitle = 2131296796;
        public static int passwordEditText = 2131296806;
        public static int personalEmail = 2131296812;
        public static int personalInfoOption = 2131296813;
        public static int personalLogoutButton = 2131296814;
        public static int personalName = 2131296815;
        public static int personalProfileImage = 2131296816;
        public static int pickDeadline = 2131296817;
        public static int playLearnEarn = 2131296819;
        public static int predictionCard = 2131296823;
        public static int predictionsContainer = 2131296824;
        public static int privacyEmail = 2131296826;
        public static int privacyPolicyOption = 2131296827;
        public static int prizePoolCard = 2131296828;
        public static int profileBalance = 2131296830;
        public static int profileBalanceCard = 2131296831;
        public static int profileCard = 2131296832;
        public static int profileDepositButton = 2131296833;
        public static int profileImage = 2131296834;
        public static int profileLocation = 2131296835;
        public static int profileName = 2131296836;
        public static int profileUsername = 2131296837;
        public static int profileWithdrawButton = 2131296838;
        public static int progressSlot = 2131296840;
        public static int quick1000 = 2131296843;
        public static int quick2000 = 2131296844;
        public static int quick500 = 2131296845;
        public static int quickMax = 2131296846;
        public static int recyclerEntryFees = 2131296850;
        public static int recyclerMyMatches = 2131296851;
        public static int recyclerPredictions = 2131296852;
        public static int recyclerSlots = 2131296853;
        public static int referEarnOption = 2131296854;
        public static int referEarnReward = 2131296855;
        public static int referralCodeEditText = 2131296856;
        public static int referralCodeInput = 2131296857;
        public static int referralCodeText = 2131296858;
        public static int referralGiftImage = 2131296859;
        public static int referralHistoryContainer = 2131296860;
        public static int referralSubtitle = 2131296861;
        public static int referralTitle = 2131296862;
        public static int resendOtpButton = 2131296864;
        public static int resultStatusContainer = 2131296865;
        public static int reviewAccountHolder = 2131296868;
        public static int reviewAccountNumber = 2131296869;
        public static int reviewAmount = 2131296870;
        public static int reviewBackButton = 2131296871;
        public static int reviewBankDetails = 2131296872;
        public static int reviewIFSC = 2131296873;
        public static int reviewMethod = 2131296874;
        public static int reviewMethodIcon = 2131296875;
        public static int reviewUPI = 2131296876;
        public static int reviewUPIDetails = 2131296877;
        public static int rupeeIcon = 2131296884;
        public static int rvPredictions = 2131296885;
        public static int safetyCard = 2131296890;
        public static int scrollView = 2131296901;
        public static int selectCSK = 2131296913;
        public static int selectFeeButton = 2131296914;
        public static int selectMI = 2131296915;
        public static int sendEmailButton = 2131296920;
        public static int seriesContainer = 2131296921;
        public static int seriesDates = 2131296922;
        public static int seriesEmptyText = 2131296923;
        public static int seriesFormat = 2131296924;
        public static int seriesName = 2131296925;
        public static int settingsOption = 2131296926;
        public static int shareReferralButton = 2131296927;
        public static int signupButton = 2131296934;
        public static int signupLogo = 2131296935;
        public static int skipReferralButton = 2131296938;
        public static int slot1 = 2131296941;
        public static int slot10 = 2131296942;
        public static int slot10PlayersCount = 2131296943;
        public static int slot1CurrentMatch = 2131296944;
        public static int slot1Journey = 2131296945;
        public static int slot1JourneyContainer = 2131296946;
        public static int slot1JourneyStatus = 2131296947;
        public static int slot1JourneyTitle = 2131296948;
        public static int slot1PlayersCount = 2131296949;
        public static int slot1Progress = 2131296950;
        public static int slot2 = 2131296951;
        public static int slot2PlayersCount = 2131296952;
        public static int slot3 = 2131296953;
        public static int slot3PlayersCount = 2131296954;
        public static int slot4 = 2131296955;
        public static int slot4PlayersCount = 2131296956;
        public static int slot5 = 2131296957;
        public static int slot5PlayersCount = 2131296958;
        public static int slot6 = 2131296959;
        public static int slot6PlayersCount = 2131296960;
        public static int slot7 = 2131296961;
        public static int slot7PlayersCount = 2131296962;
        public static int slot8 = 2131296963;
        public static int slot8PlayersCount = 2131296964;
        public static int slot9 = 2131296965;
        public static int slot9PlayersCount = 2131296966;
        public static int slotMatchNumber = 2131296967;
        public static int slotMatchSelection = 2131296968;
        public static int slotProgress = 2131296969;
        public static int slotsJoinedText = 2131296970;
        public static int submittedAmount = 2131297000;
        public static int submittedDate = 2131297001;
        public static int submittedMethod = 2131297002;
        public static int submittedRequestId = 2131297003;
        public static int submittedStatus = 2131297004;
        public static int successIcon = 2131297005;
        public static int successfulReferralsText = 2131297006;
        public static int supportEmailText = 2131297007;
        public static int teamAContainer = 2131297025;
        public static int teamBContainer = 2131297026;
        public static int termsOption = 2131297027;
        public static int titleKing = 2131297049;
        public static int topBar = 2131297053;
        public static int topSkipButton = 2131297055;
        public static int totalBalance = 2131297057;
        public static int totalEarnedText = 2131297058;
        public static int totalPrizesWon = 2131297059;
        public static int totalSlotsPlayed = 2131297060;
        public static int totalWinners = 2131297061;
        public static int transactionAmount = 2131297063;
        public static int transactionDate = 2131297064;
        public static int transactionIcon = 2131297065;
        public static int transactionStatus = 2131297066;
        public static int transactionTitle = 2131297067;
        public static int transactionsRecyclerView = 2131297068;
        public static int tvAliveCount = 2131297080;
        public static int tvAliveStatus = 2131297081;
        public static int tvArrow = 2131297082;
        public static int tvAwayName = 2131297083;
        public static int tvBack = 2131297084;
        public static int tvCompletedMessage = 2131297085;
        public static int tvCompletedTitle = 2131297086;
        public static int tvCurrentMatch = 2131297087;
        public static int tvCurrentMatchLabel = 2131297088;
        public static int tvCurrentMatchNumber = 2131297089;
        public static int tvEliminatedMessage = 2131297090;
        public static int tvEliminatedTitle = 2131297091;
        public static int tvEmptyMyMatches = 2131297092;
        public static int tvEndMatch = 2131297093;
        public static int tvEntryFee = 2131297094;
        public static int tvEntryFeeHeader = 2131297095;
        public static int tvFirstPrize = 2131297096;
        public static int tvFirstWinnerCount = 2131297097;
        public static int tvHeader = 2131297098;
        public static int tvHomeName = 2131297099;
        public static int tvJoinedUsers = 2131297100;
        public static int tvLiveStatus = 2131297101;
        public static int tvMatchDate = 2131297102;
        public static int tvMatchProgress = 2131297103;
        public static int tvMatchRange = 2131297104;
        public static int tvMatchesLeft = 2131297105;
        public static int tvNextAwayName = 2131297106;
        public static int tvNextHomeName = 2131297107;
        public static int tvNextMatchLabel = 2131297108;
        public static int tvNextMatchLockedMessage = 2131297109;
        public static int tvNextMatchNumber = 2131297110;
        public static int tvNextMatchStatus = 2131297111;
        public static int tvNextMatchTeams = 2131297112;
        public static int tvOpen = 2131297113;
        public static int tvPredictionAlive = 2131297114;
        public static int tvPredictionCount = 2131297115;
        public static int tvPredictionInstruction = 2131297116;
        public static int tvPredictionNumber = 2131297117;
        public static int tvPredictionStatus = 2131297118;
        public static int tvPredictions = 2131297119;
        public static int tvPredictionsUsed = 2131297120;
        public static int tvPrizeUpdating = 2131297121;
        public static int tvProgress = 2131297122;
        public static int tvSecondPrize = 2131297123;
        public static int tvSecondWinnerCount = 2131297124;
        public static int tvSelectedTeam = 2131297203;
        public static int tvSeriesName = 2131297125;
        public static int tvSlotArrow = 2131297126;
        public static int tvSlotNumber = 2131297127;
        public static int tvSlotStatus = 2131297128;
        public static int tvSlotStatusText = 2131297129;
        public static int tvSlotTitle = 2131297130;
        public static int tvStartMatch = 2131297131;
        public static int tvStatus = 2131297132;
        public static int tvStatusSub = 2131297133;
        public static int tvSurvivingCount = 2131297134;
        public static int tvTeamA = 2131297135;
        public static int tvTeamACount = 2131297136;
        public static int tvTeamB = 2131297137;
        public static int tvTeamBCount = 2131297138;
        public static int tvTitle = 2131297139;
        public static int tvTotalPool = 2131297140;
        public static int tvTotalPredictions = 2131297141;
        public static int tvVs = 2131297142;
        public static int tvWaitingStatus = 2131297143;
        public static int tvWalletBalance = 2131297144;
        public static int tvWinner = 2131297145;
        public static int tvWinnerLabel = 2131297146;
        public static int upiDetailsLayout = 2131297153;
        public static int upiIcon = 2131297154;
        public static int upiId = 2131297155;
        public static int upiOption = 2131297156;
        public static int upiSelected = 2131297157;
        public static int verifyOtpButton = 2131297159;
        public static int vibrationSetting = 2131297162;
        public static int vibrationSwitch = 2131297163;
        public static int viewAllSeries = 2131297164;
        public static int viewHistoryButton = 2131297165;
        public static int waitingContainer = 2131297175;
        public static int walletContainer = 2131297176;
        public static int walletIcon = 2131297177;
        public static int welcomeText = 2131297178;
        public static int winnerAddMoney = 2131297181;
        public static int winnerDate1 = 2131297182;
        public static int winnerLocation1 = 2131297183;
        public static int winnerName1 = 2131297184;
        public static int winnerPrize1 = 2131297185;
        public static int winnerSeries1 = 2131297186;
        public static int winnerSlot1 = 2131297187;
        public static int winnerSlot2 = 2131297188;
        public static int winnerSlot3 = 2131297189;
        public static int winnerSlotNumber1 = 2131297190;
        public static int winnerTabs = 2131297191;
        public static int winnerTime1 = 2131297192;
        public static int winnerWallet = 2131297193;
        public static int winnersListContainer = 2131297194;
        public static int withdrawAmount = 2131297197;
        public static int withdrawBalance = 2131297198;
        public static int withdrawButton = 2131297199;
        public static int withdrawNow = 2131297200;
    }

    /** Layout resource identifiers. */
    public static final class layout {
        private layout() {
            // Layout IDs are static constants, not instantiable resources.
        }

        public static int activity_contact_support = 2131492892;
        public static int activity_home = 2131492893;
        public static int activity_join_series = 2131492894;
        public static int activity_login = 2131492895;
        public static int activity_main = 2131492896;
        public static int activity_my_matches = 2131492897;
        public static int activity_my_prediction = 2131492898;
        public static int activity_my_slot = 2131492899;
        public static int activity_next_match_prediction = 2131492900;
        public static int activity_otp = 2131492901;
        public static int activity_payment = 2131492902;
        public static int activity_personal_information = 2131492903;
        public static int activity_privacy_policy = 2131492904;
        public static int activity_refer_earn = 2131492905;
        public static int activity_settings = 2131492906;
        public static int activity_signup = 2131492907;
        public static int activity_slot_prediction = 2131492908;
        public static int activity_slots = 2131492909;
        public static int activity_terms_conditions = 2131492910;
        public static int fragment_my_matches = 2131492930;
        public static int fragment_profile = 2131492931;
        public static int fragment_referral_code = 2131492932;
        public static int fragment_winners = 2131492933;
        public static int fragment_withdraw = 2131492934;
        public static int fragment_withdraw_review = 2131492935;
        public static int fragment_withdraw_submitted = 2131492936;
        public static int item_cricket_match = 2131492939;
        public static int item_entry_fee = 2131492940;
        public static int item_home_banner = 2131492941;
        public static int item_my_match = 2131492942;
        public static int item_prediction = 2131492943;
        public static int item_prediction_choice = 2131492944;
        public static int item_prediction_row = 2131492945;
        public static int item_referral_history = 2131492946;
        public static int item_series = 2131492947;
        public static int item_slot = 2131492948;
        public static int item_slot_prediction = 2131492949;
        public static int item_wallet_transaction = 2131492950;
    }

    /** Menu resources. */
    public static final class menu {
        private menu() {
            // Menu IDs are static constants, not instantiable resources.
        }

        public static int bottom_nav_menu = 2131623936;
    }

    /** Launcher icon resources. */
    public static final class mipmap {
        private mipmap() {
            // Mipmap IDs are static constants, not instantiable resources.
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    /** Raw resource identifiers. */
    public static final class raw {
        private raw() {
            // Raw IDs are static constants, not instantiable resources.
        }

        public static int prediction_reminder = 2131820546;
    }

    /** String resource identifiers. */
    public static final class string {
        private string() {
            // String IDs are static constants, not instantiable resources.
        }

        public static int app_name = 2131886110;
        public static int default_web_client_id = 2131886153;
        public static int gcm_defaultSenderId = 2131886171;
        public static int google_api_key = 2131886175;
        public static int google_app_id = 2131886176;
        public static int google_crash_reporting_api_key = 2131886177;
        public static int google_storage_bucket = 2131886178;
        public static int project_id = 2131886355;
    }

    /** Theme and style identifiers. */
    public static final class style {
        private style() {
            // Style IDs are static constants, not instantiable resources.
        }

        public static int ProfileImageCircle = 2131951955;
        public static int Theme_KING11S = 2131952243;
        public static int Theme_KING11S_JoinSeries = 2131952244;
    }

    /** XML resource identifiers. */
    public static final class xml {
        private xml() {
            // XML IDs are static constants, not instantiable resources.
        }

        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
    }
}
