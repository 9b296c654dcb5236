package com.elbenex.chatapp;

public final class R {
  private R() {}

  public static final class array {
    public static int decoy_time_units=0x7f030003;

    public static int language_labels=0x7f030006;

    public static int media_storage_labels=0x7f030007;

    public static int panic_wipe_labels=0x7f030008;

    public static int theme_labels=0x7f030009;

    public static int time_format_labels=0x7f03000a;

    public static int timeout_labels=0x7f03000b;

    public static int ttl_labels=0x7f03000c;

    private array() {}
  }

  public static final class color {
    public static int black=0x7f060022;

    public static int purple_200=0x7f060058;

    public static int purple_500=0x7f060059;

    public static int purple_700=0x7f06005a;

    public static int teal_200=0x7f060067;

    public static int teal_700=0x7f060068;

    public static int white=0x7f06006d;

    private color() {}
  }

  public static final class drawable {
    public static int badge_media_action=0x7f08004f;

    public static int badge_unread=0x7f080050;

    public static int badge_unread_green=0x7f080051;

    public static int badge_unread_rect=0x7f080052;

    public static int bg_audio_btn=0x7f080053;

    public static int btn_rounded=0x7f08005c;

    public static int bubble_in=0x7f08005d;

    public static int bubble_in_new=0x7f08005e;

    public static int bubble_out=0x7f08005f;

    public static int bubble_out_new=0x7f080060;

    public static int ic_arrow_down=0x7f080078;

    public static int ic_audio_pause=0x7f080079;

    public static int ic_audio_play=0x7f08007a;

    public static int ic_calendar=0x7f08007b;

    public static int ic_check=0x7f080082;

    public static int ic_clock=0x7f080083;

    public static int ic_delete=0x7f080084;

    public static int ic_download_arrow=0x7f080085;

    public static int ic_fingerprint=0x7f080086;

    public static int ic_key=0x7f080087;

    public static int ic_language=0x7f080088;

    public static int ic_launcher_background=0x7f080089;

    public static int ic_launcher_foreground=0x7f08008a;

    public static int ic_lock=0x7f08008b;

    public static int ic_mic=0x7f08008c;

    public static int ic_mic_line=0x7f08008d;

    public static int ic_palette=0x7f08008e;

    public static int ic_person=0x7f08008f;

    public static int ic_photo_line=0x7f080090;

    public static int ic_qr=0x7f080091;

    public static int ic_refresh=0x7f080092;

    public static int ic_send_plane=0x7f080093;

    public static int ic_shield=0x7f080094;

    public static int ic_stop_line=0x7f080095;

    public static int ic_storage=0x7f080096;

    public static int ic_video_cam=0x7f080097;

    public static int ic_video_line=0x7f080098;

    public static int ic_wallpaper=0x7f080099;

    public static int quote_block=0x7f0800a7;

    public static int rounded_media_thumb=0x7f0800a8;

    public static int rounded_quote_thumb=0x7f0800a9;

    public static int settings_card_bg=0x7f0800aa;

    private drawable() {}
  }

  public static final class id {
    public static int btnAction=0x7f09004b;

    public static int btnAddDecoyContact=0x7f09004c;

    public static int btnAddDecoyMessage=0x7f09004d;

    public static int btnAudioPlay=0x7f09004e;

    public static int btnBack=0x7f09004f;

    public static int btnBiometric=0x7f090050;

    public static int btnCancel=0x7f090051;

    public static int btnCancelReply=0x7f090052;

    public static int btnConnectServer=0x7f090053;

    public static int btnCreateIdentity=0x7f090054;

    public static int btnDecoyPin=0x7f090055;

    public static int btnImportContact=0x7f090056;

    public static int btnNewChat=0x7f090057;

    public static int btnPresetBurn=0x7f090058;

    public static int btnPresetChange=0x7f090059;

    public static int btnSave=0x7f09005a;

    public static int btnScrollDown=0x7f09005b;

    public static int btnSettings=0x7f09005c;

    public static int btnUnlock=0x7f09005d;

    public static int cbKeepContacts=0x7f09005f;

    public static int cbKeepMessages=0x7f090060;

    public static int etDecoyText=0x7f090077;

    public static int etMessage=0x7f090078;

    public static int etPin=0x7f090079;

    public static int etTimeAmount=0x7f09007a;

    public static int flMedia=0x7f090084;

    public static int ivAvatar=0x7f090098;

    public static int ivChatAvatar=0x7f090099;

    public static int ivChatBackground=0x7f09009a;

    public static int ivDownloadArrow=0x7f09009b;

    public static int ivMedia=0x7f09009c;

    public static int ivQuoteThumb=0x7f09009d;

    public static int ivReplyThumb=0x7f09009e;

    public static int llAudio=0x7f0900a5;

    public static int llBubble=0x7f0900a6;

    public static int llContact=0x7f0900a7;

    public static int llQuote=0x7f0900a8;

    public static int llReplyBar=0x7f0900a9;

    public static int lvChats=0x7f0900ac;

    public static int lvDecoyContacts=0x7f0900ad;

    public static int lvDecoyMessages=0x7f0900ae;

    public static int lvMessages=0x7f0900af;

    public static int pbUpdate=0x7f0900bd;

    public static int pbUpload=0x7f0900be;

    public static int rbFromMe=0x7f0900c3;

    public static int rbFromThem=0x7f0900c4;

    public static int rbNotifyAll=0x7f0900c5;

    public static int rbNotifyNone=0x7f0900c6;

    public static int rbNotifySelect=0x7f0900c7;

    public static int rgDirection=0x7f0900c9;

    public static int rgNotify=0x7f0900ca;

    public static int rowBubbleInColor=0x7f0900cd;

    public static int rowBubbleOutColor=0x7f0900ce;

    public static int rowChangeIdentity=0x7f0900cf;

    public static int rowChangePin=0x7f0900d0;

    public static int rowChatWallpaper=0x7f0900d1;

    public static int rowCheckUpdate=0x7f0900d2;

    public static int rowDeleteIdentity=0x7f0900d3;

    public static int rowDuressPin=0x7f0900d4;

    public static int rowLockNow=0x7f0900d5;

    public static int rowMyQr=0x7f0900d6;

    public static int rowPanicWipe=0x7f0900d7;

    public static int rowServer=0x7f0900d8;

    public static int rowStorage=0x7f0900d9;

    public static int saveBar=0x7f0900db;

    public static int secAccount=0x7f0900ec;

    public static int secAccountContent=0x7f0900ed;

    public static int secAppearance=0x7f0900ee;

    public static int secAppearanceContent=0x7f0900ef;

    public static int secChat=0x7f0900f0;

    public static int secChatContent=0x7f0900f1;

    public static int secPrivacy=0x7f0900f2;

    public static int secPrivacyContent=0x7f0900f3;

    public static int secProfil=0x7f0900f4;

    public static int secProfilContent=0x7f0900f5;

    public static int secSecurity=0x7f0900f6;

    public static int secSecurityContent=0x7f0900f7;

    public static int spAudioMax=0x7f0900fd;

    public static int spDateFormat=0x7f0900fe;

    public static int spLanguage=0x7f0900ff;

    public static int spMediaStorage=0x7f090100;

    public static int spPanicWipe=0x7f090101;

    public static int spTheme=0x7f090102;

    public static int spTimeFormat=0x7f090103;

    public static int spTimeUnit=0x7f090104;

    public static int spTimeout=0x7f090105;

    public static int spTtl=0x7f090106;

    public static int spVideoMax=0x7f090107;

    public static int swAppLock=0x7f090111;

    public static int swAutoDownload=0x7f090112;

    public static int swBiometric=0x7f090113;

    public static int swReadReceipts=0x7f090114;

    public static int swScreenSecurity=0x7f090115;

    public static int tvAudioDuration=0x7f09013a;

    public static int tvChatName=0x7f09013b;

    public static int tvContactName=0x7f09013c;

    public static int tvContactUuid=0x7f09013d;

    public static int tvDecoyChatName=0x7f09013e;

    public static int tvError=0x7f09013f;

    public static int tvLastMessage=0x7f090140;

    public static int tvLockLabel=0x7f090141;

    public static int tvMediaDownload=0x7f090142;

    public static int tvMenuIcon=0x7f090143;

    public static int tvMenuLabel=0x7f090144;

    public static int tvName=0x7f090145;

    public static int tvNewDivider=0x7f090146;

    public static int tvProgressPercent=0x7f090147;

    public static int tvQuote=0x7f090148;

    public static int tvRecTimer=0x7f090149;

    public static int tvReplyPreview=0x7f09014a;

    public static int tvStatus=0x7f09014b;

    public static int tvText=0x7f09014c;

    public static int tvTime=0x7f09014d;

    public static int tvUnread=0x7f09014e;

    public static int tvVersion=0x7f09014f;

    public static int waveform=0x7f09015a;

    private id() {}
  }

  public static final class layout {
    public static int activity_applock=0x7f0c001c;

    public static int activity_chat=0x7f0c001d;

    public static int activity_chat_list=0x7f0c001e;

    public static int activity_decoy_chat_editor=0x7f0c001f;

    public static int activity_decoy_editor=0x7f0c0020;

    public static int activity_main=0x7f0c0021;

    public static int activity_settings=0x7f0c0022;

    public static int dialog_decoy_message=0x7f0c0024;

    public static int dialog_new_identity=0x7f0c0025;

    public static int dialog_update_progress=0x7f0c0026;

    public static int item_contact=0x7f0c002a;

    public static int item_menu_row=0x7f0c002b;

    public static int item_message_in=0x7f0c002c;

    public static int item_message_out=0x7f0c002d;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;

    public static int ic_launcher_round=0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int add_contact_title=0x7f0f001b;

    public static int app_lock=0x7f0f001f;

    public static int app_name=0x7f0f0020;

    public static int applock_nag_dont_show_again=0x7f0f0022;

    public static int applock_nag_enable=0x7f0f0023;

    public static int applock_nag_message=0x7f0f0024;

    public static int applock_nag_not_now=0x7f0f0025;

    public static int applock_nag_title=0x7f0f0026;

    public static int applock_not_enabled=0x7f0f0027;

    public static int attach_camera=0x7f0f0028;

    public static int attach_gallery=0x7f0f0029;

    public static int attach_video=0x7f0f002a;

    public static int audio_max_len=0x7f0f002b;

    public static int audio_send_confirm=0x7f0f002c;

    public static int auto_download_media=0x7f0f002d;

    public static int biometric_coming_soon=0x7f0f002e;

    public static int biometric_locked_secret=0x7f0f002f;

    public static int biometric_unavailable=0x7f0f0030;

    public static int biometrics=0x7f0f0031;

    public static int block_screenshots=0x7f0f0032;

    public static int bubble_in_color=0x7f0f0033;

    public static int bubble_out_color=0x7f0f0034;

    public static int cancel=0x7f0f003c;

    public static int cannot_load_image=0x7f0f003d;

    public static int change_action=0x7f0f003e;

    public static int change_identity=0x7f0f003f;

    public static int change_identity_message=0x7f0f0040;

    public static int change_identity_title=0x7f0f0041;

    public static int change_picture=0x7f0f0042;

    public static int change_pin=0x7f0f0043;

    public static int change_pin_action=0x7f0f0044;

    public static int change_server=0x7f0f0045;

    public static int change_server_warning=0x7f0f0046;

    public static int chat_wallpaper=0x7f0f0047;

    public static int check_for_updates=0x7f0f0048;

    public static int close=0x7f0f0049;

    public static int color_applied=0x7f0f004c;

    public static int confirm=0x7f0f005f;

    public static int confirm_pin_title=0x7f0f0061;

    public static int connect_server=0x7f0f0062;

    public static int connect_server_prompt=0x7f0f0063;

    public static int contact_exists=0x7f0f0064;

    public static int contact_imported=0x7f0f0065;

    public static int contact_name_hint=0x7f0f0066;

    public static int contact_name_title=0x7f0f0067;

    public static int contact_sent=0x7f0f0068;

    public static int contact_updated=0x7f0f0069;

    public static int contact_uuid_hint=0x7f0f006a;

    public static int continue_action=0x7f0f006b;

    public static int copied=0x7f0f006c;

    public static int copy=0x7f0f006d;

    public static int create_identity=0x7f0f006e;

    public static int creating_identity=0x7f0f006f;

    public static int current_pin_hint=0x7f0f0070;

    public static int date_format=0x7f0f0071;

    public static int days_30=0x7f0f0072;

    public static int days_7=0x7f0f0073;

    public static int days_90=0x7f0f0074;

    public static int decoy_add_contact=0x7f0f0075;

    public static int decoy_add_message=0x7f0f0076;

    public static int decoy_ago_days=0x7f0f0077;

    public static int decoy_ago_hours=0x7f0f0078;

    public static int decoy_ago_minutes=0x7f0f0079;

    public static int decoy_chat_hint=0x7f0f007a;

    public static int decoy_contact_name_hint=0x7f0f007b;

    public static int decoy_delete_message_confirm=0x7f0f007c;

    public static int decoy_editor_hint=0x7f0f007d;

    public static int decoy_editor_title=0x7f0f007e;

    public static int decoy_from_me=0x7f0f007f;

    public static int decoy_from_them=0x7f0f0080;

    public static int decoy_message_hint=0x7f0f0081;

    public static int decoy_messages_count=0x7f0f0082;

    public static int decoy_pin_conflict=0x7f0f0083;

    public static int decoy_pin_hint=0x7f0f0084;

    public static int decoy_pin_removed=0x7f0f0085;

    public static int decoy_pin_set=0x7f0f0086;

    public static int decoy_stale_dismiss=0x7f0f0087;

    public static int decoy_stale_edit=0x7f0f0088;

    public static int decoy_stale_message=0x7f0f0089;

    public static int decoy_stale_title=0x7f0f008a;

    public static int decoy_time_ago_label=0x7f0f008b;

    public static int delete=0x7f0f0090;

    public static int delete_contact_message=0x7f0f0091;

    public static int delete_contact_title=0x7f0f0092;

    public static int delete_failed=0x7f0f0093;

    public static int delete_for_everyone=0x7f0f0094;

    public static int delete_for_everyone_message=0x7f0f0095;

    public static int delete_for_everyone_title=0x7f0f0096;

    public static int delete_for_me=0x7f0f0097;

    public static int delete_identity=0x7f0f0098;

    public static int delete_identity_message=0x7f0f0099;

    public static int delete_identity_title=0x7f0f009a;

    public static int delete_media=0x7f0f009b;

    public static int delete_media_all=0x7f0f009c;

    public static int delete_media_older=0x7f0f009d;

    public static int download_failed=0x7f0f009e;

    public static int downloading=0x7f0f009f;

    public static int duress_pin_conflict=0x7f0f00a1;

    public static int duress_pin_explain=0x7f0f00a2;

    public static int duress_pin_hint=0x7f0f00a3;

    public static int duress_pin_removed=0x7f0f00a4;

    public static int duress_pin_set=0x7f0f00a5;

    public static int enter_server_manually=0x7f0f00a6;

    public static int enter_uuid_manually=0x7f0f00a7;

    public static int enter_uuid_title=0x7f0f00a8;

    public static int forward=0x7f0f00ba;

    public static int forward_failed=0x7f0f00bb;

    public static int forward_to=0x7f0f00bc;

    public static int forwarded=0x7f0f00bd;

    public static int gcm_defaultSenderId=0x7f0f00be;

    public static int google_api_key=0x7f0f00c2;

    public static int google_app_id=0x7f0f00c3;

    public static int google_crash_reporting_api_key=0x7f0f00c4;

    public static int google_storage_bucket=0x7f0f00c5;

    public static int identity_change_failed=0x7f0f00c6;

    public static int identity_changed=0x7f0f00c7;

    public static int identity_flow_title=0x7f0f00c8;

    public static int identity_note=0x7f0f00c9;

    public static int image_send_failed=0x7f0f00ca;

    public static int image_too_large=0x7f0f00cb;

    public static int image_unavailable=0x7f0f00cc;

    public static int import_contact=0x7f0f00cd;

    public static int keep_contacts=0x7f0f00d0;

    public static int keep_messages=0x7f0f00d1;

    public static int language=0x7f0f00d2;

    public static int last_message_from_me=0x7f0f00d3;

    public static int lock_after=0x7f0f00dd;

    public static int lock_now=0x7f0f00de;

    public static int main_tagline=0x7f0f0121;

    public static int mark_read=0x7f0f0122;

    public static int mark_unread=0x7f0f0123;

    public static int media_deleted=0x7f0f0125;

    public static int media_images_count=0x7f0f0126;

    public static int media_storage=0x7f0f0127;

    public static int media_transfer_channel=0x7f0f0128;

    public static int media_transfer_title=0x7f0f0129;

    public static int message_deleted=0x7f0f012a;

    public static int message_hint=0x7f0f012b;

    public static int mic_permission_needed=0x7f0f012c;

    public static int my_identity_title=0x7f0f012d;

    public static int my_qr=0x7f0f012e;

    public static int new_contact=0x7f0f0130;

    public static int new_decoy_pin_title=0x7f0f0131;

    public static int new_duress_pin_title=0x7f0f0132;

    public static int new_messages_divider=0x7f0f0133;

    public static int new_name_title=0x7f0f0134;

    public static int new_pin_title=0x7f0f0135;

    public static int next=0x7f0f0136;

    public static int no_contacts_to_notify=0x7f0f0137;

    public static int no_media=0x7f0f0138;

    public static int notif_channel_desc=0x7f0f013a;

    public static int notif_channel_name=0x7f0f013b;

    public static int notif_new_message=0x7f0f013c;

    public static int notify_all=0x7f0f013d;

    public static int notify_label=0x7f0f013e;

    public static int notify_none=0x7f0f013f;

    public static int notify_select=0x7f0f0140;

    public static int panic_wipe_after=0x7f0f0141;

    public static int pick_from_gallery=0x7f0f0142;

    public static int pin_changed=0x7f0f0143;

    public static int pin_confirm_title=0x7f0f0144;

    public static int pin_hint=0x7f0f0145;

    public static int pin_too_short=0x7f0f0146;

    public static int pins_dont_match=0x7f0f0147;

    public static int preset_burn=0x7f0f0148;

    public static int preset_change=0x7f0f0149;

    public static int processing_video=0x7f0f014a;

    public static int project_id=0x7f0f014b;

    public static int public_storage_warning=0x7f0f014c;

    public static int qr_prompt=0x7f0f014d;

    public static int read_receipts=0x7f0f0150;

    public static int record_failed=0x7f0f0151;

    public static int record_too_short=0x7f0f0152;

    public static int remove_pin_action=0x7f0f0153;

    public static int remove_wallpaper=0x7f0f0154;

    public static int rename=0x7f0f0155;

    public static int repeat_pin_hint=0x7f0f0156;

    public static int reply=0x7f0f0157;

    public static int reply_original_missing=0x7f0f0158;

    public static int save=0x7f0f0159;

    public static int save_to_gallery=0x7f0f015a;

    public static int save_to_gallery_failed=0x7f0f015b;

    public static int saved_to_gallery=0x7f0f015c;

    public static int scan_qr=0x7f0f015d;

    public static int scan_server_qr=0x7f0f015e;

    public static int section_account=0x7f0f0160;

    public static int section_appearance=0x7f0f0161;

    public static int section_chat=0x7f0f0162;

    public static int section_privacy=0x7f0f0163;

    public static int section_profile=0x7f0f0164;

    public static int section_security=0x7f0f0165;

    public static int select_contacts_title=0x7f0f0166;

    public static int send=0x7f0f0168;

    public static int send_error=0x7f0f0169;

    public static int sending=0x7f0f016a;

    public static int sending_image=0x7f0f016b;

    public static int server_connected=0x7f0f016c;

    public static int server_label=0x7f0f016d;

    public static int server_none=0x7f0f016e;

    public static int server_url_hint=0x7f0f016f;

    public static int server_url_invalid=0x7f0f0170;

    public static int set_decoy_pin=0x7f0f0171;

    public static int set_duress_pin=0x7f0f0172;

    public static int set_pin_title=0x7f0f0173;

    public static int settings_saved=0x7f0f0174;

    public static int settings_title=0x7f0f0175;

    public static int share=0x7f0f0176;

    public static int share_contact=0x7f0f0177;

    public static int share_unsafe_warning=0x7f0f0178;

    public static int share_via_chat=0x7f0f0179;

    public static int share_via_system=0x7f0f017a;

    public static int shared_contact_message=0x7f0f017b;

    public static int status_challenge_error=0x7f0f0181;

    public static int status_generating_keys=0x7f0f0182;

    public static int status_logging_in=0x7f0f0183;

    public static int status_login_rejected=0x7f0f0184;

    public static int status_register_error=0x7f0f0185;

    public static int status_registering=0x7f0f0186;

    public static int storage_screen=0x7f0f0187;

    public static int storage_total=0x7f0f0188;

    public static int theme=0x7f0f018c;

    public static int time_format=0x7f0f018d;

    public static int ttl_label=0x7f0f0190;

    public static int unlock=0x7f0f0191;

    public static int unlock_enter_pin=0x7f0f0192;

    public static int unlock_title=0x7f0f0193;

    public static int update_allow_install_source=0x7f0f0194;

    public static int update_already_latest=0x7f0f0195;

    public static int update_available_title=0x7f0f0196;

    public static int update_check_failed=0x7f0f0197;

    public static int update_checking=0x7f0f0198;

    public static int update_download_failed=0x7f0f0199;

    public static int update_download_install=0x7f0f019a;

    public static int update_downloading=0x7f0f019b;

    public static int update_hash_mismatch=0x7f0f019c;

    public static int update_new_version=0x7f0f019d;

    public static int update_remind_later=0x7f0f019e;

    public static int update_required_title=0x7f0f019f;

    public static int update_via_play_store=0x7f0f01a0;

    public static int use_fingerprint=0x7f0f01a1;

    public static int use_pin=0x7f0f01a2;

    public static int user_not_found=0x7f0f01a3;

    public static int uuid_not_found=0x7f0f01a4;

    public static int video_max_len=0x7f0f01a5;

    public static int video_too_long=0x7f0f01a6;

    public static int wallpaper_removed=0x7f0f01a7;

    public static int wallpaper_set=0x7f0f01a8;

    public static int wrong_pin=0x7f0f01a9;

    public static int yesterday=0x7f0f01aa;

    private string() {}
  }

  public static final class style {
    public static int SettingsRow=0x7f1000c0;

    public static int SettingsSection=0x7f1000c1;

    public static int SettingsSwitch=0x7f1000c2;

    public static int Theme_ChatApp=0x7f100111;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f120000;

    public static int data_extraction_rules=0x7f120001;

    public static int file_paths=0x7f120002;

    private xml() {}
  }
}
