package app.youtube.res;

/**
 * This class holds string resource ids. Each value must equal the id in the built resource table,
 * or a lookup returns a different string or throws. An Android id packs the package, type and
 * entry index, so 0x7f110026 is entry 0x26 of type 0x11. The ids are not contiguous: 0x7f11001a
 * jumps to 0x7f110020, and 0x7f110026 jumps to 0x7f1101ba. So no constant can be worked out by
 * adding to a neighbour.
 */
public final class PlayerStringIds {
	/**
	 * The constructor is private so the class serves only as a namespace for its static ids.
	 */
	private PlayerStringIds() {}

	/* aapt resource value: 0x7f110000 */
	public static final int abc_action_bar_home_description = 0x7f110000;

	/* aapt resource value: 0x7f110001 */
	public static final int abc_action_bar_up_description = 0x7f110001;

	/* aapt resource value: 0x7f110002 */
	public static final int abc_action_menu_overflow_description = 0x7f110002;

	/* aapt resource value: 0x7f110003 */
	public static final int abc_action_mode_done = 0x7f110003;

	/* aapt resource value: 0x7f110004 */
	public static final int abc_activity_chooser_view_see_all = 0x7f110004;

	/* aapt resource value: 0x7f110005 */
	public static final int abc_activitychooserview_choose_application = 0x7f110005;

	/* aapt resource value: 0x7f110006 */
	public static final int abc_capital_off = 0x7f110006;

	/* aapt resource value: 0x7f110007 */
	public static final int abc_capital_on = 0x7f110007;

	/* aapt resource value: 0x7f110008 */
	public static final int abc_menu_alt_shortcut_label = 0x7f110008;

	/* aapt resource value: 0x7f110009 */
	public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;

	/* aapt resource value: 0x7f11000a */
	public static final int abc_menu_delete_shortcut_label = 0x7f11000a;

	/* aapt resource value: 0x7f11000b */
	public static final int abc_menu_enter_shortcut_label = 0x7f11000b;

	/* aapt resource value: 0x7f11000c */
	public static final int abc_menu_function_shortcut_label = 0x7f11000c;

	/* aapt resource value: 0x7f11000d */
	public static final int abc_menu_meta_shortcut_label = 0x7f11000d;

	/* aapt resource value: 0x7f11000e */
	public static final int abc_menu_shift_shortcut_label = 0x7f11000e;

	/* aapt resource value: 0x7f11000f */
	public static final int abc_menu_space_shortcut_label = 0x7f11000f;

	/* aapt resource value: 0x7f110010 */
	public static final int abc_menu_sym_shortcut_label = 0x7f110010;

	/* aapt resource value: 0x7f110011 */
	public static final int abc_prepend_shortcut_label = 0x7f110011;

	/* aapt resource value: 0x7f110012 */
	public static final int abc_search_hint = 0x7f110012;

	/* aapt resource value: 0x7f110013 */
	public static final int abc_searchview_description_clear = 0x7f110013;

	/* aapt resource value: 0x7f110014 */
	public static final int abc_searchview_description_query = 0x7f110014;

	/* aapt resource value: 0x7f110015 */
	public static final int abc_searchview_description_search = 0x7f110015;

	/* aapt resource value: 0x7f110016 */
	public static final int abc_searchview_description_submit = 0x7f110016;

	/* aapt resource value: 0x7f110017 */
	public static final int abc_searchview_description_voice = 0x7f110017;

	/* aapt resource value: 0x7f110018 */
	public static final int abc_shareactionprovider_share_with = 0x7f110018;

	/* aapt resource value: 0x7f110019 */
	public static final int abc_shareactionprovider_share_with_application = 0x7f110019;

	/* aapt resource value: 0x7f11001a */
	public static final int abc_toolbar_collapse_description = 0x7f11001a;

	/* aapt resource value: 0x7f110020 */
	public static final int ayp_custom_action_left = 0x7f110020;

	/* aapt resource value: 0x7f110021 */
	public static final int ayp_custom_action_right = 0x7f110021;

	/* aapt resource value: 0x7f110022 */
	public static final int ayp_full_screen_button = 0x7f110022;

	/* aapt resource value: 0x7f110023 */
	public static final int ayp_live = 0x7f110023;

	/* aapt resource value: 0x7f110024 */
	public static final int ayp_null_time = 0x7f110024;

	/* aapt resource value: 0x7f110025 */
	public static final int ayp_open_video_in_youtube = 0x7f110025;

	/* aapt resource value: 0x7f110026 */
	public static final int ayp_play_button = 0x7f110026;

	/* aapt resource value: 0x7f1101ba */
	public static final int search_menu_title = 0x7f1101ba;

	/* aapt resource value: 0x7f1101cc */
	public static final int status_bar_notification_info_overflow = 0x7f1101cc;
}
