package androidx.fragment;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int fragment_fast_out_extra_slow_in = 0x7f01001c; // "@anim/fragment_fast_out_extra_slow_in"
  }

  public static final class animator {
    private animator() {}

    public static int fragment_close_enter = 0x7f020003; // "@animator/fragment_close_enter"
    public static int fragment_close_exit = 0x7f020004; // "@animator/fragment_close_exit"
    public static int fragment_fade_enter = 0x7f020005; // "@animator/fragment_fade_enter"
    public static int fragment_fade_exit = 0x7f020006; // "@animator/fragment_fade_exit"
    public static int fragment_open_enter = 0x7f020007; // "@animator/fragment_open_enter"
    public static int fragment_open_exit = 0x7f020008; // "@animator/fragment_open_exit"
  }

  public static final class attr {
    private attr() {}

    public static int alpha = 0x7f03002e; // "@attr/alpha"
    public static int font = 0x7f0301fb; // "@attr/font"
    public static int fontProviderAuthority = 0x7f030225; // "@attr/fontProviderAuthority"
    public static int fontProviderCerts = 0x7f030226; // "@attr/fontProviderCerts"
    public static int fontProviderFetchStrategy = 0x7f030227; // "@attr/fontProviderFetchStrategy"
    public static int fontProviderFetchTimeout = 0x7f030228; // "@attr/fontProviderFetchTimeout"
    public static int fontProviderPackage = 0x7f030229; // "@attr/fontProviderPackage"
    public static int fontProviderQuery = 0x7f03022a; // "@attr/fontProviderQuery"
    public static int fontStyle = 0x7f03022c; // "@attr/fontStyle"
    public static int fontVariationSettings = 0x7f03022d; // "@attr/fontVariationSettings"
    public static int fontWeight = 0x7f03022e; // "@attr/fontWeight"
    public static int ttcIndex = 0x7f0304b6; // "@attr/ttcIndex"
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 0x7f0502eb; // "@color/notification_action_color_filter"
    public static int notification_icon_bg_color = 0x7f0502ec; // "@color/notification_icon_bg_color"
    public static int ripple_material_light = 0x7f0502f6; // "@color/ripple_material_light"
    public static int secondary_text_default_material_light = 0x7f0502f8; // "@color/secondary_text_default_material_light"
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 0x7f060056; // "@dimen/compat_button_inset_horizontal_material"
    public static int compat_button_inset_vertical_material = 0x7f060057; // "@dimen/compat_button_inset_vertical_material"
    public static int compat_button_padding_horizontal_material = 0x7f060058; // "@dimen/compat_button_padding_horizontal_material"
    public static int compat_button_padding_vertical_material = 0x7f060059; // "@dimen/compat_button_padding_vertical_material"
    public static int compat_control_corner_material = 0x7f06005a; // "@dimen/compat_control_corner_material"
    public static int compat_notification_large_icon_max_height = 0x7f06005b; // "@dimen/compat_notification_large_icon_max_height"
    public static int compat_notification_large_icon_max_width = 0x7f06005c; // "@dimen/compat_notification_large_icon_max_width"
    public static int notification_action_icon_size = 0x7f060305; // "@dimen/notification_action_icon_size"
    public static int notification_action_text_size = 0x7f060306; // "@dimen/notification_action_text_size"
    public static int notification_big_circle_margin = 0x7f060307; // "@dimen/notification_big_circle_margin"
    public static int notification_content_margin_start = 0x7f060308; // "@dimen/notification_content_margin_start"
    public static int notification_large_icon_height = 0x7f060309; // "@dimen/notification_large_icon_height"
    public static int notification_large_icon_width = 0x7f06030a; // "@dimen/notification_large_icon_width"
    public static int notification_main_column_padding_top = 0x7f06030b; // "@dimen/notification_main_column_padding_top"
    public static int notification_media_narrow_margin = 0x7f06030c; // "@dimen/notification_media_narrow_margin"
    public static int notification_right_icon_size = 0x7f06030d; // "@dimen/notification_right_icon_size"
    public static int notification_right_side_padding_top = 0x7f06030e; // "@dimen/notification_right_side_padding_top"
    public static int notification_small_icon_background_padding = 0x7f06030f; // "@dimen/notification_small_icon_background_padding"
    public static int notification_small_icon_size_as_large = 0x7f060310; // "@dimen/notification_small_icon_size_as_large"
    public static int notification_subtext_size = 0x7f060311; // "@dimen/notification_subtext_size"
    public static int notification_top_pad = 0x7f060312; // "@dimen/notification_top_pad"
    public static int notification_top_pad_large_text = 0x7f060313; // "@dimen/notification_top_pad_large_text"
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 0x7f070113; // "@drawable/notification_action_background"
    public static int notification_bg = 0x7f070114; // "@drawable/notification_bg"
    public static int notification_bg_low = 0x7f070115; // "@drawable/notification_bg_low"
    public static int notification_bg_low_normal = 0x7f070116; // "@drawable/notification_bg_low_normal"
    public static int notification_bg_low_pressed = 0x7f070117; // "@drawable/notification_bg_low_pressed"
    public static int notification_bg_normal = 0x7f070118; // "@drawable/notification_bg_normal"
    public static int notification_bg_normal_pressed = 0x7f070119; // "@drawable/notification_bg_normal_pressed"
    public static int notification_icon_background = 0x7f07011a; // "@drawable/notification_icon_background"
    public static int notification_template_icon_bg = 0x7f07011c; // "@drawable/notification_template_icon_bg"
    public static int notification_template_icon_low_bg = 0x7f07011d; // "@drawable/notification_template_icon_low_bg"
    public static int notification_tile_bg = 0x7f07011e; // "@drawable/notification_tile_bg"
    public static int notify_panel_notification_icon_bg = 0x7f07011f; // "@drawable/notify_panel_notification_icon_bg"
  }

  public static final class id {
    private id() {}

    public static int accessibility_action_clickable_span = 0x7f08000f; // "@id/accessibility_action_clickable_span"
    public static int accessibility_custom_action_0 = 0x7f080010; // "@id/accessibility_custom_action_0"
    public static int accessibility_custom_action_1 = 0x7f080011; // "@id/accessibility_custom_action_1"
    public static int accessibility_custom_action_10 = 0x7f080012; // "@id/accessibility_custom_action_10"
    public static int accessibility_custom_action_11 = 0x7f080013; // "@id/accessibility_custom_action_11"
    public static int accessibility_custom_action_12 = 0x7f080014; // "@id/accessibility_custom_action_12"
    public static int accessibility_custom_action_13 = 0x7f080015; // "@id/accessibility_custom_action_13"
    public static int accessibility_custom_action_14 = 0x7f080016; // "@id/accessibility_custom_action_14"
    public static int accessibility_custom_action_15 = 0x7f080017; // "@id/accessibility_custom_action_15"
    public static int accessibility_custom_action_16 = 0x7f080018; // "@id/accessibility_custom_action_16"
    public static int accessibility_custom_action_17 = 0x7f080019; // "@id/accessibility_custom_action_17"
    public static int accessibility_custom_action_18 = 0x7f08001a; // "@id/accessibility_custom_action_18"
    public static int accessibility_custom_action_19 = 0x7f08001b; // "@id/accessibility_custom_action_19"
    public static int accessibility_custom_action_2 = 0x7f08001c; // "@id/accessibility_custom_action_2"
    public static int accessibility_custom_action_20 = 0x7f08001d; // "@id/accessibility_custom_action_20"
    public static int accessibility_custom_action_21 = 0x7f08001e; // "@id/accessibility_custom_action_21"
    public static int accessibility_custom_action_22 = 0x7f08001f; // "@id/accessibility_custom_action_22"
    public static int accessibility_custom_action_23 = 0x7f080020; // "@id/accessibility_custom_action_23"
    public static int accessibility_custom_action_24 = 0x7f080021; // "@id/accessibility_custom_action_24"
    public static int accessibility_custom_action_25 = 0x7f080022; // "@id/accessibility_custom_action_25"
    public static int accessibility_custom_action_26 = 0x7f080023; // "@id/accessibility_custom_action_26"
    public static int accessibility_custom_action_27 = 0x7f080024; // "@id/accessibility_custom_action_27"
    public static int accessibility_custom_action_28 = 0x7f080025; // "@id/accessibility_custom_action_28"
    public static int accessibility_custom_action_29 = 0x7f080026; // "@id/accessibility_custom_action_29"
    public static int accessibility_custom_action_3 = 0x7f080027; // "@id/accessibility_custom_action_3"
    public static int accessibility_custom_action_30 = 0x7f080028; // "@id/accessibility_custom_action_30"
    public static int accessibility_custom_action_31 = 0x7f080029; // "@id/accessibility_custom_action_31"
    public static int accessibility_custom_action_4 = 0x7f08002a; // "@id/accessibility_custom_action_4"
    public static int accessibility_custom_action_5 = 0x7f08002b; // "@id/accessibility_custom_action_5"
    public static int accessibility_custom_action_6 = 0x7f08002c; // "@id/accessibility_custom_action_6"
    public static int accessibility_custom_action_7 = 0x7f08002d; // "@id/accessibility_custom_action_7"
    public static int accessibility_custom_action_8 = 0x7f08002e; // "@id/accessibility_custom_action_8"
    public static int accessibility_custom_action_9 = 0x7f08002f; // "@id/accessibility_custom_action_9"
    public static int action_container = 0x7f08003a; // "@id/action_container"
    public static int action_divider = 0x7f08003c; // "@id/action_divider"
    public static int action_image = 0x7f08003d; // "@id/action_image"
    public static int action_text = 0x7f080043; // "@id/action_text"
    public static int actions = 0x7f080044; // "@id/actions"
    public static int async = 0x7f080052; // "@id/async"
    public static int blocking = 0x7f08005c; // "@id/blocking"
    public static int chronometer = 0x7f08008d; // "@id/chronometer"
    public static int dialog_button = 0x7f0800b1; // "@id/dialog_button"
    public static int forever = 0x7f0800e7; // "@id/forever"
    public static int fragment_container_view_tag = 0x7f0800e8; // "@id/fragment_container_view_tag"
    public static int icon = 0x7f0800fa; // "@id/icon"
    public static int icon_group = 0x7f0800fb; // "@id/icon_group"
    public static int info = 0x7f080104; // "@id/info"
    public static int italic = 0x7f080107; // "@id/italic"
    public static int line1 = 0x7f080110; // "@id/line1"
    public static int line3 = 0x7f080111; // "@id/line3"
    public static int normal = 0x7f080161; // "@id/normal"
    public static int notification_background = 0x7f080163; // "@id/notification_background"
    public static int notification_main_column = 0x7f080164; // "@id/notification_main_column"
    public static int notification_main_column_container = 0x7f080165; // "@id/notification_main_column_container"
    public static int right_icon = 0x7f0801a1; // "@id/right_icon"
    public static int right_side = 0x7f0801a2; // "@id/right_side"
    public static int special_effects_controller_view_tag = 0x7f0801cc; // "@id/special_effects_controller_view_tag"
    public static int tag_accessibility_actions = 0x7f0801ec; // "@id/tag_accessibility_actions"
    public static int tag_accessibility_clickable_spans = 0x7f0801ed; // "@id/tag_accessibility_clickable_spans"
    public static int tag_accessibility_heading = 0x7f0801ee; // "@id/tag_accessibility_heading"
    public static int tag_accessibility_pane_title = 0x7f0801ef; // "@id/tag_accessibility_pane_title"
    public static int tag_screen_reader_focusable = 0x7f0801f3; // "@id/tag_screen_reader_focusable"
    public static int tag_transition_group = 0x7f0801f5; // "@id/tag_transition_group"
    public static int tag_unhandled_key_event_manager = 0x7f0801f6; // "@id/tag_unhandled_key_event_manager"
    public static int tag_unhandled_key_listeners = 0x7f0801f7; // "@id/tag_unhandled_key_listeners"
    public static int text = 0x7f0801f9; // "@id/text"
    public static int text2 = 0x7f0801fa; // "@id/text2"
    public static int time = 0x7f080209; // "@id/time"
    public static int title = 0x7f08020a; // "@id/title"
    public static int view_tree_lifecycle_owner = 0x7f080249; // "@id/view_tree_lifecycle_owner"
    public static int view_tree_saved_state_registry_owner = 0x7f08024b; // "@id/view_tree_saved_state_registry_owner"
    public static int view_tree_view_model_store_owner = 0x7f08024c; // "@id/view_tree_view_model_store_owner"
    public static int visible_removing_fragment_view_tag = 0x7f08024e; // "@id/visible_removing_fragment_view_tag"
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 0x7f090043; // "@integer/status_bar_notification_info_maxnum"
  }

  public static final class layout {
    private layout() {}

    public static int custom_dialog = 0x7f0b001d; // "@layout/custom_dialog"
    public static int notification_action = 0x7f0b0062; // "@layout/notification_action"
    public static int notification_action_tombstone = 0x7f0b0063; // "@layout/notification_action_tombstone"
    public static int notification_template_custom_big = 0x7f0b0064; // "@layout/notification_template_custom_big"
    public static int notification_template_icon_group = 0x7f0b0065; // "@layout/notification_template_icon_group"
    public static int notification_template_part_chronometer = 0x7f0b0066; // "@layout/notification_template_part_chronometer"
    public static int notification_template_part_time = 0x7f0b0067; // "@layout/notification_template_part_time"
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 0x7f1000a7; // "@string/status_bar_notification_info_overflow"
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 0x7f1101d7; // "@style/TextAppearance_Compat_Notification"
    public static int TextAppearance_Compat_Notification_Info = 0x7f1101d8; // "@style/TextAppearance_Compat_Notification_Info"
    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1101d9; // "@style/TextAppearance_Compat_Notification_Line2"
    public static int TextAppearance_Compat_Notification_Time = 0x7f1101da; // "@style/TextAppearance_Compat_Notification_Time"
    public static int TextAppearance_Compat_Notification_Title = 0x7f1101db; // "@style/TextAppearance_Compat_Notification_Title"
    public static int Widget_Compat_NotificationActionContainer = 0x7f110342; // "@style/Widget_Compat_NotificationActionContainer"
    public static int Widget_Compat_NotificationActionText = 0x7f110343; // "@style/Widget_Compat_NotificationActionText"
  }

  public static final class styleable {
    private styleable() {}

    public static int[] ColorStateListItem = {0x010101a5, 0x0101031f, 0x01010647, 0x7f03002e, 0x7f030263};
    public static int ColorStateListItem_alpha = 3; // "?androidx.fragment.R.attr.alpha"
    public static int ColorStateListItem_android_alpha = 1; // "?android.R.attr.alpha"
    public static int ColorStateListItem_android_color = 0; // "?android.R.attr.color"
    public static int ColorStateListItem_android_lStar = 2; // "?android.R.attr.lStar"
    public static int ColorStateListItem_lStar = 4; // "?androidx.fragment.R.attr.lStar"
    public static int[] FontFamily = {0x7f030225, 0x7f030226, 0x7f030227, 0x7f030228, 0x7f030229, 0x7f03022a,
        0x7f03022b};
    public static int FontFamily_fontProviderAuthority = 0; // "?androidx.fragment.R.attr.fontProviderAuthority"
    public static int FontFamily_fontProviderCerts = 1; // "?androidx.fragment.R.attr.fontProviderCerts"
    public static int FontFamily_fontProviderFetchStrategy = 2; // "?androidx.fragment.R.attr.fontProviderFetchStrategy"
    public static int FontFamily_fontProviderFetchTimeout = 3; // "?androidx.fragment.R.attr.fontProviderFetchTimeout"
    public static int FontFamily_fontProviderPackage = 4; // "?androidx.fragment.R.attr.fontProviderPackage"
    public static int FontFamily_fontProviderQuery = 5; // "?androidx.fragment.R.attr.fontProviderQuery"
    public static int FontFamily_fontProviderSystemFontFamily = 6; // "?androidx.fragment.R.attr.fontProviderSystemFontFamily"
    public static int[] FontFamilyFont = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0301fb,
        0x7f03022c, 0x7f03022d, 0x7f03022e, 0x7f0304b6};
    public static int FontFamilyFont_android_font = 0; // "?android.R.attr.font"
    public static int FontFamilyFont_android_fontStyle = 2; // "?android.R.attr.fontStyle"
    public static int FontFamilyFont_android_fontVariationSettings = 4; // "?android.R.attr.fontVariationSettings"
    public static int FontFamilyFont_android_fontWeight = 1; // "?android.R.attr.fontWeight"
    public static int FontFamilyFont_android_ttcIndex = 3; // "?android.R.attr.ttcIndex"
    public static int FontFamilyFont_font = 5; // "?androidx.fragment.R.attr.font"
    public static int FontFamilyFont_fontStyle = 6; // "?androidx.fragment.R.attr.fontStyle"
    public static int FontFamilyFont_fontVariationSettings = 7; // "?androidx.fragment.R.attr.fontVariationSettings"
    public static int FontFamilyFont_fontWeight = 8; // "?androidx.fragment.R.attr.fontWeight"
    public static int FontFamilyFont_ttcIndex = 9; // "?androidx.fragment.R.attr.ttcIndex"
    public static int[] Fragment = {0x01010003, 0x010100d0, 0x010100d1};
    public static int Fragment_android_id = 1; // "?android.R.attr.id"
    public static int Fragment_android_name = 0; // "?android.R.attr.name"
    public static int Fragment_android_tag = 2; // "?android.R.attr.tag"
    public static int[] FragmentContainerView = {0x01010003, 0x010100d1};
    public static int FragmentContainerView_android_name = 0; // "?android.R.attr.name"
    public static int FragmentContainerView_android_tag = 1; // "?android.R.attr.tag"
    public static int[] GradientColor = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4,
        0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
    public static int GradientColor_android_centerColor = 7; // "?android.R.attr.centerColor"
    public static int GradientColor_android_centerX = 3; // "?android.R.attr.centerX"
    public static int GradientColor_android_centerY = 4; // "?android.R.attr.centerY"
    public static int GradientColor_android_endColor = 1; // "?android.R.attr.endColor"
    public static int GradientColor_android_endX = 10; // "?android.R.attr.endX"
    public static int GradientColor_android_endY = 11; // "?android.R.attr.endY"
    public static int GradientColor_android_gradientRadius = 5; // "?android.R.attr.gradientRadius"
    public static int GradientColor_android_startColor = 0; // "?android.R.attr.startColor"
    public static int GradientColor_android_startX = 8; // "?android.R.attr.startX"
    public static int GradientColor_android_startY = 9; // "?android.R.attr.startY"
    public static int GradientColor_android_tileMode = 6; // "?android.R.attr.tileMode"
    public static int GradientColor_android_type = 2; // "?android.R.attr.type"
    public static int[] GradientColorItem = {0x010101a5, 0x01010514};
    public static int GradientColorItem_android_color = 0; // "?android.R.attr.color"
    public static int GradientColorItem_android_offset = 1; // "?android.R.attr.offset"
  }
}
