package com.draberen.iot.crashreport;

public final class R {

    public static final class xml {
        public static final int pref_settings=0x7f0d0000;
    }
    public static final class styleable {
        public static final int CoordinatorLayout_keylines=0;
        public static final int CoordinatorLayout_statusBarBackground=1;
        public static final int CoordinatorLayout_Layout_android_layout_gravity=0;
        public static final int CoordinatorLayout_Layout_layout_anchor=1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity=2;
        public static final int CoordinatorLayout_Layout_layout_behavior=3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges=4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge=5;
        public static final int CoordinatorLayout_Layout_layout_keyline=6;
        public static final int FontFamilyFont_android_font=0;
        public static final int FontFamilyFont_android_fontStyle=2;
        public static final int FontFamilyFont_android_fontWeight=1;
        public static final int FontFamilyFont_font=3;
        public static final int FontFamilyFont_fontStyle=4;
        public static final int FontFamilyFont_fontWeight=5;
        public static final int FontFamily_fontProviderAuthority=0;
        public static final int FontFamily_fontProviderCerts=1;
        public static final int FontFamily_fontProviderFetchStrategy=2;
        public static final int FontFamily_fontProviderFetchTimeout=3;
        public static final int FontFamily_fontProviderPackage=4;
        public static final int FontFamily_fontProviderQuery=5;

        public static final int[] CoordinatorLayout = {
            0x7f02000a, 0x7f020011
        };
        public static final int[] CoordinatorLayout_Layout = {
            0x010100b3, 0x7f02000b, 0x7f02000c, 0x7f02000d,
            0x7f02000e, 0x7f02000f, 0x7f020010
        };
        public static final int[] FontFamily = {
            0x7f020002, 0x7f020003, 0x7f020004, 0x7f020005,
            0x7f020006, 0x7f020007
        };
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x7f020001,
            0x7f020008, 0x7f020009
        };
    }
    public static final class style {
        public static final int AppTheme=0x7f0b0000;
        public static final int TextAppearance_Compat_Notification=0x7f0b0001;
        public static final int TextAppearance_Compat_Notification_Info=0x7f0b0002;
        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0b0003;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0b0004;
        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0b0005;
        public static final int TextAppearance_Compat_Notification_Media=0x7f0b0006;
        public static final int TextAppearance_Compat_Notification_Time=0x7f0b0007;
        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0b0008;
        public static final int TextAppearance_Compat_Notification_Title=0x7f0b0009;
        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0b000a;
        public static final int Widget_Compat_NotificationActionContainer=0x7f0b000b;
        public static final int Widget_Compat_NotificationActionText=0x7f0b000c;
        public static final int Widget_Support_CoordinatorLayout=0x7f0b000d;
    }
    public static final class string {
        public static final int DROPBOX_APPKEY=0x7f0a0000;
        public static final int app_name=0x7f0a0001;
        public static final int pref_header_general=0x7f0a0002;
        public static final int pref_key_days_to_upload_log=0x7f0a0003;
        public static final int pref_key_days_to_upload_log_summary=0x7f0a0004;
        public static final int pref_key_days_to_upload_log_title=0x7f0a0005;
        public static final int pref_key_on=0x7f0a0006;
        public static final int pref_key_on_summary=0x7f0a0007;
        public static final int pref_key_on_title=0x7f0a0008;
        public static final int pref_key_url=0x7f0a0009;
        public static final int pref_key_url_summary=0x7f0a000a;
        public static final int pref_key_url_title=0x7f0a000b;
        public static final int status_bar_notification_info_overflow=0x7f0a000c;
    }
    public static final class layout {
        public static final int notification_action=0x7f090000;
        public static final int notification_action_tombstone=0x7f090001;
        public static final int notification_media_action=0x7f090002;
        public static final int notification_media_cancel_action=0x7f090003;
        public static final int notification_template_big_media=0x7f090004;
        public static final int notification_template_big_media_custom=0x7f090005;
        public static final int notification_template_big_media_narrow=0x7f090006;
        public static final int notification_template_big_media_narrow_custom=0x7f090007;
        public static final int notification_template_custom_big=0x7f090008;
        public static final int notification_template_icon_group=0x7f090009;
        public static final int notification_template_lines_media=0x7f09000a;
        public static final int notification_template_media=0x7f09000b;
        public static final int notification_template_media_custom=0x7f09000c;
        public static final int notification_template_part_chronometer=0x7f09000d;
        public static final int notification_template_part_time=0x7f09000e;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f080000;
        public static final int status_bar_notification_info_maxnum=0x7f080001;
    }
    public static final class id {
        public static final int action0=0x7f070000;
        public static final int action_container=0x7f070001;
        public static final int action_divider=0x7f070002;
        public static final int action_image=0x7f070003;
        public static final int action_text=0x7f070004;
        public static final int actions=0x7f070005;
        public static final int all=0x7f070006;
        public static final int async=0x7f070007;
        public static final int blocking=0x7f070008;
        public static final int bottom=0x7f070009;
        public static final int cancel_action=0x7f07000a;
        public static final int center=0x7f07000b;
        public static final int center_horizontal=0x7f07000c;
        public static final int center_vertical=0x7f07000d;
        public static final int chronometer=0x7f07000e;
        public static final int clip_horizontal=0x7f07000f;
        public static final int clip_vertical=0x7f070010;
        public static final int end=0x7f070011;
        public static final int end_padder=0x7f070012;
        public static final int fill=0x7f070013;
        public static final int fill_horizontal=0x7f070014;
        public static final int fill_vertical=0x7f070015;
        public static final int forever=0x7f070016;
        public static final int icon=0x7f070017;
        public static final int icon_group=0x7f070018;
        public static final int info=0x7f070019;
        public static final int italic=0x7f07001a;
        public static final int left=0x7f07001b;
        public static final int line1=0x7f07001c;
        public static final int line3=0x7f07001d;
        public static final int media_actions=0x7f07001e;
        public static final int none=0x7f07001f;
        public static final int normal=0x7f070020;
        public static final int notification_background=0x7f070021;
        public static final int notification_main_column=0x7f070022;
        public static final int notification_main_column_container=0x7f070023;
        public static final int right=0x7f070024;
        public static final int right_icon=0x7f070025;
        public static final int right_side=0x7f070026;
        public static final int start=0x7f070027;
        public static final int status_bar_latest_event_content=0x7f070028;
        public static final int tag_transition_group=0x7f070029;
        public static final int text=0x7f07002a;
        public static final int text2=0x7f07002b;
        public static final int time=0x7f07002c;
        public static final int title=0x7f07002d;
        public static final int top=0x7f07002e;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f060000;
        public static final int notification_action_background=0x7f060001;
        public static final int notification_bg=0x7f060002;
        public static final int notification_bg_low=0x7f060003;
        public static final int notification_bg_low_normal=0x7f060004;
        public static final int notification_bg_low_pressed=0x7f060005;
        public static final int notification_bg_normal=0x7f060006;
        public static final int notification_bg_normal_pressed=0x7f060007;
        public static final int notification_icon_background=0x7f060008;
        public static final int notification_template_icon_bg=0x7f060009;
        public static final int notification_template_icon_low_bg=0x7f06000a;
        public static final int notification_tile_bg=0x7f06000b;
        public static final int notify_panel_notification_icon_bg=0x7f06000c;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material=0x7f050000;
        public static final int compat_button_inset_vertical_material=0x7f050001;
        public static final int compat_button_padding_horizontal_material=0x7f050002;
        public static final int compat_button_padding_vertical_material=0x7f050003;
        public static final int compat_control_corner_material=0x7f050004;
        public static final int notification_action_icon_size=0x7f050005;
        public static final int notification_action_text_size=0x7f050006;
        public static final int notification_big_circle_margin=0x7f050007;
        public static final int notification_content_margin_start=0x7f050008;
        public static final int notification_large_icon_height=0x7f050009;
        public static final int notification_large_icon_width=0x7f05000a;
        public static final int notification_main_column_padding_top=0x7f05000b;
        public static final int notification_media_narrow_margin=0x7f05000c;
        public static final int notification_right_icon_size=0x7f05000d;
        public static final int notification_right_side_padding_top=0x7f05000e;
        public static final int notification_small_icon_background_padding=0x7f05000f;
        public static final int notification_small_icon_size_as_large=0x7f050010;
        public static final int notification_subtext_size=0x7f050011;
        public static final int notification_top_pad=0x7f050012;
        public static final int notification_top_pad_large_text=0x7f050013;
    }
    public static final class color {
        public static final int notification_action_color_filter=0x7f040000;
        public static final int notification_icon_bg_color=0x7f040001;
        public static final int notification_material_background_media_default_color=0x7f040002;
        public static final int primary_text_default_material_dark=0x7f040003;
        public static final int ripple_material_light=0x7f040004;
        public static final int secondary_text_default_material_dark=0x7f040005;
        public static final int secondary_text_default_material_light=0x7f040006;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f030000;
    }
    public static final class attr {
        public static final int coordinatorLayoutStyle=0x7f020000;
        public static final int font=0x7f020001;
        public static final int fontProviderAuthority=0x7f020002;
        public static final int fontProviderCerts=0x7f020003;
        public static final int fontProviderFetchStrategy=0x7f020004;
        public static final int fontProviderFetchTimeout=0x7f020005;
        public static final int fontProviderPackage=0x7f020006;
        public static final int fontProviderQuery=0x7f020007;
        public static final int fontStyle=0x7f020008;
        public static final int fontWeight=0x7f020009;
        public static final int keylines=0x7f02000a;
        public static final int layout_anchor=0x7f02000b;
        public static final int layout_anchorGravity=0x7f02000c;
        public static final int layout_behavior=0x7f02000d;
        public static final int layout_dodgeInsetEdges=0x7f02000e;
        public static final int layout_insetEdge=0x7f02000f;
        public static final int layout_keyline=0x7f020010;
        public static final int statusBarBackground=0x7f020011;
    }
    public static final class array {
        public static final int pref_key_days_list_titles=0x7f010000;
        public static final int pref_key_days_list_values=0x7f010001;
        public static final int pref_key_url_list_titles=0x7f010002;
        public static final int pref_key_url_list_values=0x7f010003;
    }
}
