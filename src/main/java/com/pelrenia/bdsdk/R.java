package com.pelrenia.bdsdk;

public final class R {
    public static final class string {
        public static final int bdp_update_action_download=0x7f06014a;
        public static final int bdp_update_action_install=0x7f06014b;
        public static final int bdp_update_as_action_cancel=0x7f06014c;
        public static final int bdp_update_as_action_install=0x7f06014d;
        public static final int bdp_update_as_download_complete=0x7f06014e;
        public static final int bdp_update_as_install_tip=0x7f06014f;
        public static final int bdp_update_as_notify_tip=0x7f060150;
        public static final int bdp_update_as_notify_title=0x7f060151;
        public static final int bdp_update_download_complete=0x7f060152;
        public static final int bdp_update_download_main_tip=0x7f060153;
        public static final int bdp_update_ignore=0x7f060154;
        public static final int bdp_update_install_file_not_exist=0x7f060155;
        public static final int bdp_update_install_main_tip=0x7f060156;
        public static final int bdp_update_minor_tip=0x7f060157;
        public static final int bdp_update_new_download=0x7f060158;
        public static final int bdp_update_not_now=0x7f060159;
        public static final int bdp_update_request_net_error=0x7f06015a;
        public static final int bdp_update_tip_waiting=0x7f06015b;
        public static final int bdp_update_title_as=0x7f06015c;
        public static final int bdp_update_title_download=0x7f06015d;
        public static final int bdp_update_title_install=0x7f06015e;

    }

    public static final class style {
        public static final int bdp_update_dialog_style=0x7f080161;
        public static final int bdp_update_dialog_style_fullscreen=0x7f080162;
        public static final int bdp_update_progress_download=0x7f080163;

    }

    public static final class layout {
        public static final int bdp_update_activity_confirm_dialog=0x7f03001f;

    }
    public static final class id {
        public static final int btn_action_1=0x7f0c0083;
        public static final int lin_other_btns=0x7f0c0084;
        public static final int txt_action_2=0x7f0c0085;
        public static final int txt_action_3=0x7f0c0086;
        public static final int txt_main_tip=0x7f0c0081;
        public static final int txt_minor_tip=0x7f0c0082;
        public static final int txt_title=0x7f0c0080;

    }

    public static final class drawable {
        public static final int bdp_update_bg_dialog_btn=0x7f020057;
        public static final int bdp_update_bg_dialog_content=0x7f020058;
        public static final int bdp_update_bg_dialog_title=0x7f020059;
        public static final int bdp_update_logo=0x7f02005a;
        public static final int bdp_update_progress_download=0x7f02005b;

    }

}
