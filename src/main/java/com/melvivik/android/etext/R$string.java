/*
 * Maps string names to fixed int resource identifiers, so that app code can pass a constant such
 * as app_name to Android lookups like Context.getString or TextView.setText and get the text
 * stored under that id. The class has no methods and no mutable state. Every member is a static
 * final int set from a literal, which makes each one a compile-time constant whose value the Java
 * compiler copies into every class that uses it. Values rise strictly with the character-code
 * order of the names and run from 0x7f0d0001 to 0x7f0d0145. They skip a few numbers, and no two
 * names share an id.
 */
package com.melvivik.android.etext;

/**
 * Because the fields are constant variables, a reference such as R$string.cancel in another class
 * compiles to the literal 0x7f0d0060 rather than to a field read. Changing a number here has no
 * effect on callers already compiled until they are rebuilt. The same property lets these names
 * serve as case labels in a switch over an int id.
 */
public final class R$string {
        /**
         * This name sorts first because the underscore, code 0x5F, comes before every lowercase
         * letter. It holds the smallest value in the table, 0x7f0d0001, and no field here is set
         * to 0x7f0d0000.
         */
        public static final int _private = 0x7f0d0001;
        /**
         * From here through abc_toolbar_collapse_description, 27 names take the unbroken run
         * 0x7f0d0002 to 0x7f0d001c, since 0x1c minus 0x02 plus 1 is 27. Within the abc_ prefix the
         * order again follows character codes, so abc_action_bar_home_description precedes
         * abc_action_bar_up_description because 'h' comes before 'u'.
         */
        public static final int abc_action_bar_home_description = 0x7f0d0002;
        public static final int abc_action_bar_up_description = 0x7f0d0003;
        public static final int abc_action_menu_overflow_description = 0x7f0d0004;
        public static final int abc_action_mode_done = 0x7f0d0005;
        public static final int abc_activity_chooser_view_see_all = 0x7f0d0006;
        public static final int abc_activitychooserview_choose_application = 0x7f0d0007;
        public static final int abc_capital_off = 0x7f0d0008;
        public static final int abc_capital_on = 0x7f0d0009;
        /**
         * The nine abc_menu_*_shortcut_label names sort by their middle word (alt, ctrl, delete,
         * enter, function, meta, shift, space, sym). abc_prepend_shortcut_label follows them
         * because "menu" precedes "prepend". Their ids stay consecutive, from 0x7f0d000a through
         * 0x7f0d0013.
         */
        public static final int abc_menu_alt_shortcut_label = 0x7f0d000a;
        public static final int abc_menu_ctrl_shortcut_label = 0x7f0d000b;
        public static final int abc_menu_delete_shortcut_label = 0x7f0d000c;
        public static final int abc_menu_enter_shortcut_label = 0x7f0d000d;
        public static final int abc_menu_function_shortcut_label = 0x7f0d000e;
        public static final int abc_menu_meta_shortcut_label = 0x7f0d000f;
        public static final int abc_menu_shift_shortcut_label = 0x7f0d0010;
        public static final int abc_menu_space_shortcut_label = 0x7f0d0011;
        public static final int abc_menu_sym_shortcut_label = 0x7f0d0012;
        public static final int abc_prepend_shortcut_label = 0x7f0d0013;
        public static final int abc_search_hint = 0x7f0d0014;
        public static final int abc_searchview_description_clear = 0x7f0d0015;
        public static final int abc_searchview_description_query = 0x7f0d0016;
        public static final int abc_searchview_description_search = 0x7f0d0017;
        public static final int abc_searchview_description_submit = 0x7f0d0018;
        public static final int abc_searchview_description_voice = 0x7f0d0019;
        public static final int abc_shareactionprovider_share_with = 0x7f0d001a;
        public static final int abc_shareactionprovider_share_with_application = 0x7f0d001b;
        public static final int abc_toolbar_collapse_description = 0x7f0d001c;
        /**
         * about_ names come after every abc_ name because the two prefixes first differ at the
         * third character, where 'c' sorts before 'o'.
         */
        public static final int about_file_name = 0x7f0d001d;
        public static final int about_fragment_tag = 0x7f0d001e;
        public static final int about_url = 0x7f0d001f;
        public static final int active_course = 0x7f0d0020;
        public static final int add_new_course = 0x7f0d0021;
        public static final int all_chapters = 0x7f0d0022;
        public static final int app_launch_url = 0x7f0d0023;
        public static final int app_launch_url_host = 0x7f0d0024;
        /**
         * The id after app_name jumps by two: app_name is 0x7f0d0025 and
         * audio_flow_progress_format is 0x7f0d0027, and no field here holds 0x7f0d0026. Code that
         * steps from one constant to the next by adding 1 would land on a number this class does
         * not name, so look ids up by name, not by arithmetic.
         */
        public static final int app_name = 0x7f0d0025;
        public static final int audio_flow_progress_format = 0x7f0d0027;
        public static final int audio_player_title = 0x7f0d0028;
        public static final int available_offline = 0x7f0d0029;
        public static final int back = 0x7f0d002a;
        public static final int back_to_course_list = 0x7f0d002b;
        /**
         * Another single gap sits just above: back_to_course_list is 0x7f0d002b and
         * basket_bookmark_title is 0x7f0d002d, so 0x7f0d002c has no name in this class.
         */
        public static final int basket_bookmark_title = 0x7f0d002d;
        public static final int basket_list_collapse = 0x7f0d002e;
        public static final int basket_list_expand = 0x7f0d002f;
        public static final int book_id = 0x7f0d0030;
        /**
         * book_id at 0x7f0d0030 and this name at 0x7f0d0032 leave 0x7f0d0031 unnamed. The twelve
         * book_toolbar_ entries that follow run without a break from 0x7f0d0037 to 0x7f0d0042.
         */
        public static final int book_more_info_activity_download_title = 0x7f0d0032;
        public static final int book_more_info_activity_more_info_title = 0x7f0d0033;
        public static final int book_more_info_activity_syncing_personalizations = 0x7f0d0034;
        public static final int book_not_provisioned_message = 0x7f0d0035;
        public static final int book_offline_actionbar = 0x7f0d0036;
        public static final int book_toolbar_back = 0x7f0d0037;
        public static final int book_toolbar_basket = 0x7f0d0038;
        public static final int book_toolbar_bookmark = 0x7f0d0039;
        public static final int book_toolbar_double_page = 0x7f0d003a;
        public static final int book_toolbar_download_manager = 0x7f0d003b;
        public static final int book_toolbar_glossary = 0x7f0d003c;
        public static final int book_toolbar_help_and_support = 0x7f0d003d;
        public static final int book_toolbar_manager = 0x7f0d003e;
        public static final int book_toolbar_previous_page = 0x7f0d003f;
        public static final int book_toolbar_search = 0x7f0d0040;
        public static final int book_toolbar_settings = 0x7f0d0041;
        public static final int book_toolbar_view = 0x7f0d0042;
        public static final int bookmarks = 0x7f0d0043;
        public static final int bookshelf_added_message = 0x7f0d0044;
        public static final int bookshelf_empty_button = 0x7f0d0045;
        public static final int bookshelf_empty_message = 0x7f0d0046;
        public static final int bookshelf_fragment_tag = 0x7f0d0047;
        /**
         * The capital letter does not move this entry, because the name first differs from its
         * neighbours at 'g', which falls between the 'f' of bookshelf_fragment_tag and the 'h' of
         * bookshelf_hide_expired.
         */
        public static final int bookshelf_greetingLabel = 0x7f0d0048;
        public static final int bookshelf_hide_expired = 0x7f0d0049;
        public static final int bookshelf_menu_sign_out = 0x7f0d004a;
        public static final int bookshelf_more_info_button = 0x7f0d004b;
        public static final int bookshelf_more_info_download_label = 0x7f0d004c;
        public static final int bookshelf_more_info_downloading = 0x7f0d004d;
        public static final int bookshelf_more_info_expired_button = 0x7f0d004e;
        public static final int bookshelf_more_info_locked = 0x7f0d004f;
        public static final int bookshelf_more_info_locked_button = 0x7f0d0050;
        public static final int bookshelf_more_info_offline_course = 0x7f0d0051;
        public static final int bookshelf_more_info_subscription_expired = 0x7f0d0052;
        public static final int bookshelf_more_info_subscription_expiring = 0x7f0d0053;
        public static final int bookshelf_more_info_sync_personalizations = 0x7f0d0054;
        public static final int bookshelf_more_info_synchronizing = 0x7f0d0055;
        public static final int bookshelf_more_info_update_label = 0x7f0d0056;
        public static final int bookshelf_offline_button = 0x7f0d0057;
        public static final int bookshelf_offline_toast = 0x7f0d0058;
        public static final int bookshelf_online_toast = 0x7f0d0059;
        /**
         * bookshelf_online_toast is 0x7f0d0059 and this entry is 0x7f0d005b, so 0x7f0d005a has no
         * name here.
         */
        public static final int bookshelf_removed_message = 0x7f0d005b;
        public static final int bookshelf_show_expired = 0x7f0d005c;
        public static final int bookshelf_updated_message = 0x7f0d005d;
        public static final int bookshelf_updated_title = 0x7f0d005e;
        public static final int bookshelf_welcome_label = 0x7f0d005f;
        /**
         * The three cancel names show the ordering rules together. The bare prefix cancel
         * (0x7f0d0060) comes first. cancel_all_downloads (0x7f0d0061) precedes canceling
         * (0x7f0d0062) because '_' (0x5F) is lower than 'i' (0x69).
         */
        public static final int cancel = 0x7f0d0060;
        public static final int cancel_all_downloads = 0x7f0d0061;
        public static final int canceling = 0x7f0d0062;
        /**
         * The fifteen common_google_play_services_ names occupy 0x7f0d0063 through 0x7f0d0071 with
         * no gap, matching the count from 0x63 (99) to 0x71 (113) inclusive.
         */
        public static final int common_google_play_services_enable_button = 0x7f0d0063;
        public static final int common_google_play_services_enable_text = 0x7f0d0064;
        public static final int common_google_play_services_enable_title = 0x7f0d0065;
        public static final int common_google_play_services_install_button = 0x7f0d0066;
        public static final int common_google_play_services_install_text = 0x7f0d0067;
        public static final int common_google_play_services_install_title = 0x7f0d0068;
        public static final int common_google_play_services_notification_channel_name = 0x7f0d0069;
        public static final int common_google_play_services_notification_ticker = 0x7f0d006a;
        public static final int common_google_play_services_unknown_issue = 0x7f0d006b;
        public static final int common_google_play_services_unsupported_text = 0x7f0d006c;
        public static final int common_google_play_services_update_button = 0x7f0d006d;
        public static final int common_google_play_services_update_text = 0x7f0d006e;
        public static final int common_google_play_services_update_title = 0x7f0d006f;
        public static final int common_google_play_services_updating_text = 0x7f0d0070;
        public static final int common_google_play_services_wear_update_text = 0x7f0d0071;
        public static final int common_open_on_phone = 0x7f0d0072;
        public static final int common_signin_button_text = 0x7f0d0073;
        public static final int common_signin_button_text_long = 0x7f0d0074;
        /**
         * The sort uses raw character codes and is not case-insensitive: 'D' (0x44) comes before
         * '_' (0x5F), so both contentDescription_ names precede content_list_empty. A
         * case-insensitive order would compare 'd' (0x64) with '_' and put them after the four
         * content_ names.
         */
        public static final int contentDescription_book_cover = 0x7f0d0075;
        public static final int contentDescription_more_info = 0x7f0d0076;
        public static final int content_list_empty = 0x7f0d0077;
        public static final int content_list_title = 0x7f0d0078;
        public static final int content_unavailable = 0x7f0d0079;
        public static final int content_unavailable_message = 0x7f0d007a;
        public static final int could_not_connect_message = 0x7f0d007b;
        public static final int could_not_connect_title = 0x7f0d007c;
        public static final int could_not_parse_pdf = 0x7f0d007d;
        public static final int could_not_read_pdf = 0x7f0d007e;
        public static final int could_not_remove_student_from_roster = 0x7f0d007f;
        public static final int course = 0x7f0d0080;
        public static final int course_available_to_student = 0x7f0d0081;
        public static final int course_editor_fragment_main_heading = 0x7f0d0082;
        public static final int course_instructor_search = 0x7f0d0083;
        public static final int course_name_not_available = 0x7f0d0084;
        public static final int course_save_button = 0x7f0d0085;
        public static final int course_title = 0x7f0d0086;
        public static final int course_title_search = 0x7f0d0087;
        public static final int cover_page_text = 0x7f0d0088;
        public static final int default_audio_time = 0x7f0d0089;
        public static final int definition_not_available = 0x7f0d008a;
        public static final int delete = 0x7f0d008b;
        public static final int done = 0x7f0d008c;
        public static final int download = 0x7f0d008d;
        public static final int download_selected_content = 0x7f0d008e;
        public static final int edit = 0x7f0d008f;
        public static final int email = 0x7f0d0090;
        public static final int empty_student_roster = 0x7f0d0091;
        public static final int enter_password = 0x7f0d0092;
        public static final int enter_search_term = 0x7f0d0093;
        public static final int environment = 0x7f0d0094;
        public static final int error_chapter_download_failed_no_internet = 0x7f0d0095;
        public static final int error_could_not_compose_mail = 0x7f0d0096;
        public static final int error_could_not_load_book = 0x7f0d0097;
        public static final int error_could_not_load_requested_page = 0x7f0d0098;
        public static final int error_could_not_load_url = 0x7f0d0099;
        public static final int error_could_not_play_audio = 0x7f0d009a;
        public static final int error_could_not_play_video = 0x7f0d009b;
        public static final int error_could_not_view_flash = 0x7f0d009c;
        public static final int error_could_not_view_image = 0x7f0d009d;
        public static final int error_could_not_view_text_html = 0x7f0d009e;
        public static final int error_generic_title = 0x7f0d009f;
        public static final int error_image_not_downloaded = 0x7f0d00a0;
        public static final int error_no_course = 0x7f0d00a1;
        public static final int error_no_course_title = 0x7f0d00a2;
        public static final int error_no_password = 0x7f0d00a3;
        public static final int error_no_password_title = 0x7f0d00a4;
        public static final int etext_course_id = 0x7f0d00a5;
        /**
         * The name ending in 1 sits right after its shorter form, because a string that is a
         * prefix of another always sorts first, giving 0x7f0d00a6 and then 0x7f0d00a7.
         */
        public static final int file_content_provider_authorities = 0x7f0d00a6;
        public static final int file_content_provider_authorities1 = 0x7f0d00a7;
        public static final int find_courses = 0x7f0d00a8;
        public static final int first_page_of_book = 0x7f0d00a9;
        public static final int glossary_term_fetch_failed = 0x7f0d00aa;
        public static final int glossary_title = 0x7f0d00ab;
        public static final int glossary_video_hint = 0x7f0d00ac;
        public static final int help_file_name = 0x7f0d00ad;
        public static final int help_fragment_tag = 0x7f0d00ae;
        public static final int help_toolbar_back = 0x7f0d00af;
        public static final int help_toolbar_forward = 0x7f0d00b0;
        public static final int image_viewer_title = 0x7f0d00b1;
        public static final int info = 0x7f0d00b2;
        public static final int info_asset_document_not_supported = 0x7f0d00b3;
        public static final int info_ltilink_not_supported_offline = 0x7f0d00b4;
        public static final int info_video_format_not_supported = 0x7f0d00b5;
        public static final int institution = 0x7f0d00b6;
        public static final int institution_name_search = 0x7f0d00b7;
        public static final int instructor = 0x7f0d00b8;
        public static final int join_course = 0x7f0d00b9;
        public static final int join_course_password = 0x7f0d00ba;
        public static final int join_course_search_heading = 0x7f0d00bb;
        public static final int keep_alive_service_description = 0x7f0d00bc;
        public static final int keep_alive_service_title = 0x7f0d00bd;
        public static final int last_page_of_book = 0x7f0d00be;
        public static final int leave_application_warning = 0x7f0d00bf;
        public static final int leaving_etext = 0x7f0d00c0;
        public static final int loading = 0x7f0d00c1;
        public static final int logged_out_failure = 0x7f0d00c2;
        public static final int logged_out_message = 0x7f0d00c3;
        public static final int login_ecollege_offline = 0x7f0d00c4;
        public static final int login_empty = 0x7f0d00c5;
        public static final int login_failed = 0x7f0d00c6;
        public static final int login_failure = 0x7f0d00c7;
        /**
         * login_failure is 0x7f0d00c7 and login_instructions is 0x7f0d00c9, leaving 0x7f0d00c8
         * without a name in this class.
         */
        public static final int login_instructions = 0x7f0d00c9;
        public static final int login_password = 0x7f0d00ca;
        public static final int login_signin = 0x7f0d00cb;
        public static final int login_submit = 0x7f0d00cc;
        public static final int login_support = 0x7f0d00cd;
        /**
         * Another single gap: login_support is 0x7f0d00cd and login_username is 0x7f0d00cf, with
         * nothing at 0x7f0d00ce.
         */
        public static final int login_username = 0x7f0d00cf;
        public static final int login_welcome = 0x7f0d00d0;
        /**
         * This is the widest gap in the table. login_welcome is 0x7f0d00d0 and logout_warning is
         * 0x7f0d00d3, so two numbers, 0x7f0d00d1 and 0x7f0d00d2, have no name. login_ sorts before
         * logout_ because 'i' precedes 'o'.
         */
        public static final int logout_warning = 0x7f0d00d3;
        public static final int media = 0x7f0d00d4;
        /**
         * media_player1_service_description comes before media_player_service_description because,
         * where the names first differ, '1' (0x31) is lower than '_' (0x5F). The four media_player
         * entries take 0x7f0d00d5 through 0x7f0d00d8.
         */
        public static final int media_player1_service_description = 0x7f0d00d5;
        public static final int media_player1_service_title = 0x7f0d00d6;
        public static final int media_player_service_description = 0x7f0d00d7;
        public static final int media_player_service_title = 0x7f0d00d8;
        /**
         * 0x7f0d00d9 is skipped between media_player_service_title (0x7f0d00d8) and more_info
         * (0x7f0d00da).
         */
        public static final int more_info = 0x7f0d00da;
        public static final int more_info_chapter_fetch_failed = 0x7f0d00db;
        public static final int my_courses = 0x7f0d00dc;
        public static final int name = 0x7f0d00dd;
        public static final int new_annotation_highlight = 0x7f0d00de;
        public static final int new_annotation_note = 0x7f0d00df;
        /**
         * 0x7f0d00e0 is skipped here: new_annotation_note is 0x7f0d00df and no is 0x7f0d00e1. The
         * two-letter name no sorts ahead of no_bookmarks_found because it is a prefix of it.
         */
        public static final int no = 0x7f0d00e1;
        public static final int no_bookmarks_found = 0x7f0d00e2;
        public static final int no_courses_found = 0x7f0d00e3;
        public static final int no_external_viewer = 0x7f0d00e4;
        public static final int no_internet_connection = 0x7f0d00e5;
        public static final int no_internet_connection_while_login = 0x7f0d00e6;
        public static final int note_delete_confirmation = 0x7f0d00e7;
        public static final int notes_alert_message = 0x7f0d00e8;
        public static final int notes_alert_title = 0x7f0d00e9;
        public static final int notes_list_fragment_no_notes = 0x7f0d00ea;
        public static final int notes_manager_item_edit = 0x7f0d00eb;
        public static final int notes_manager_item_go_to = 0x7f0d00ec;
        public static final int notes_manager_item_private_note = 0x7f0d00ed;
        public static final int notes_manager_item_shared_note = 0x7f0d00ee;
        public static final int notes_manager_option_chapter_section = 0x7f0d00ef;
        public static final int notes_manager_option_page_range = 0x7f0d00f0;
        public static final int notes_manager_option_recent_notes = 0x7f0d00f1;
        public static final int notes_manager_option_search = 0x7f0d00f2;
        public static final int notes_manager_page_range_button = 0x7f0d00f3;
        public static final int notes_manager_page_range_label = 0x7f0d00f4;
        public static final int notes_manager_search_button = 0x7f0d00f5;
        public static final int notes_manager_title = 0x7f0d00f6;
        public static final int offline = 0x7f0d00f7;
        public static final int offline_text_for_download_manager = 0x7f0d00f8;
        public static final int page_control_cancel = 0x7f0d00f9;
        public static final int page_control_confirm = 0x7f0d00fa;
        public static final int page_control_label = 0x7f0d00fb;
        public static final int page_control_title = 0x7f0d00fc;
        public static final int page_does_not_exist = 0x7f0d00fd;
        public static final int page_load_error = 0x7f0d00fe;
        public static final int page_not_found_cache = 0x7f0d00ff;
        /**
         * At this entry the low 16 bits carry from 0x00ff to 0x0100, so these ids need the full
         * int. page_range (0x7f0d0101) and _private (0x7f0d0001) share the low byte 0x01, so
         * narrowing either to a byte would make two different ids equal.
         */
        public static final int page_pdf_not_successfully_extracted = 0x7f0d0100;
        public static final int page_range = 0x7f0d0101;
        public static final int pages = 0x7f0d0102;
        public static final int password_incorrect = 0x7f0d0103;
        public static final int password_required = 0x7f0d0104;
        public static final int personal_settings_email = 0x7f0d0105;
        public static final int private_note = 0x7f0d0106;
        public static final int remove = 0x7f0d0107;
        public static final int remove_students = 0x7f0d0108;
        public static final int remove_students_message = 0x7f0d0109;
        public static final int removing_n_students_from_roster = 0x7f0d010a;
        public static final int renew_subscription = 0x7f0d010b;
        public static final int require_course_password = 0x7f0d010c;
        public static final int resume = 0x7f0d010d;
        public static final int retry_password_again = 0x7f0d010e;
        public static final int save = 0x7f0d010f;
        /**
         * The ten search_fragment_controller_ names hold the unbroken run 0x7f0d0110 through
         * 0x7f0d0119, since 0x119 minus 0x110 plus 1 is 10.
         */
        public static final int search_fragment_controller_empty_results = 0x7f0d0110;
        public static final int search_fragment_controller_history_button = 0x7f0d0111;
        public static final int search_fragment_controller_page_format = 0x7f0d0112;
        public static final int search_fragment_controller_search_button = 0x7f0d0113;
        public static final int search_fragment_controller_search_count_format = 0x7f0d0114;
        public static final int search_fragment_controller_search_filter_button = 0x7f0d0115;
        public static final int search_fragment_controller_search_filter_popup_title = 0x7f0d0116;
        public static final int search_fragment_controller_search_whole_book = 0x7f0d0117;
        public static final int search_fragment_controller_search_within = 0x7f0d0118;
        public static final int search_fragment_controller_title = 0x7f0d0119;
        public static final int search_menu_title = 0x7f0d011a;
        public static final int search_term_label = 0x7f0d011b;
        public static final int section_name = 0x7f0d011c;
        public static final int select_a_course = 0x7f0d011d;
        public static final int select_a_language = 0x7f0d011e;
        public static final int select_search_option = 0x7f0d011f;
        public static final int select_search_term = 0x7f0d0120;
        public static final int self_study = 0x7f0d0121;
        public static final int settings_highlight = 0x7f0d0122;
        /**
         * The three settings_master_list_item_title_ names are consecutive, 0x7f0d0123 to
         * 0x7f0d0125, and sort by their last word: my_courses, personal_settings, student_roster.
         */
        public static final int settings_master_list_item_title_my_courses = 0x7f0d0123;
        public static final int settings_master_list_item_title_personal_settings = 0x7f0d0124;
        public static final int settings_master_list_item_title_student_roster = 0x7f0d0125;
        public static final int settings_personal_etext_settings = 0x7f0d0126;
        public static final int settings_personal_heading = 0x7f0d0127;
        public static final int settings_personal_my_profile = 0x7f0d0128;
        public static final int settings_text_audio = 0x7f0d0129;
        public static final int shared = 0x7f0d012a;
        public static final int shared_note = 0x7f0d012b;
        public static final int status_bar_notification_info_overflow = 0x7f0d012c;
        public static final int student_course_password = 0x7f0d012d;
        public static final int student_roster = 0x7f0d012e;
        public static final int support_url = 0x7f0d012f;
        public static final int tab_about = 0x7f0d0130;
        public static final int tab_bookshelf = 0x7f0d0131;
        public static final int tab_bookshelf_cursor_loader = 0x7f0d0132;
        public static final int tab_bookshelf_loader = 0x7f0d0133;
        public static final int tab_help = 0x7f0d0134;
        public static final int tab_pearson = 0x7f0d0135;
        public static final int text_only = 0x7f0d0136;
        public static final int there_is_no_open_book = 0x7f0d0137;
        public static final int timestamp_error_message_for_eCollege_user = 0x7f0d0138;
        public static final int toast_swipe_left = 0x7f0d0139;
        public static final int toast_swipe_right = 0x7f0d013a;
        public static final int total_space_available = 0x7f0d013b;
        public static final int total_space_required = 0x7f0d013c;
        public static final int unable_to_fetch_pdf = 0x7f0d013d;
        public static final int video_view_activity_dismiss_text = 0x7f0d013e;
        public static final int view_control_highlights = 0x7f0d013f;
        public static final int view_control_links = 0x7f0d0140;
        public static final int view_control_notes = 0x7f0d0141;
        public static final int view_control_title = 0x7f0d0142;
        public static final int yes = 0x7f0d0143;
        public static final int you_appear_to_be_offline_message = 0x7f0d0144;
        /**
         * The largest value, 0x7f0d0145, closes the table. From 0x7f0d0001 to here there are 325
         * numbers: 315 are held by the fields of this class and 10 are the skipped numbers noted
         * above.
         */
        public static final int you_need_login_again_online = 0x7f0d0145;
}
