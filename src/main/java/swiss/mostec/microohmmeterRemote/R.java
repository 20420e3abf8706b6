package swiss.mostec.microohmmeterRemote;

public final class R {
    public static final class attr {
        public static final int cardBackgroundColor=0x7f010000;
        public static final int cardCornerRadius=0x7f010001;
        public static final int cardElevation=0x7f010002;
        public static final int cardMaxElevation=0x7f010003;
        public static final int cardPreventCornerOverlap=0x7f010005;
        public static final int cardUseCompatPadding=0x7f010004;
        public static final int contentPadding=0x7f010006;
        public static final int contentPaddingBottom=0x7f01000a;
        public static final int contentPaddingLeft=0x7f010007;
        public static final int contentPaddingRight=0x7f010008;
        public static final int contentPaddingTop=0x7f010009;
    }
    public static final class color {
        public static final int cardview_dark_background=0x7f070000;
        public static final int cardview_light_background=0x7f070001;
        public static final int cardview_shadow_end_color=0x7f070002;
        public static final int cardview_shadow_start_color=0x7f070003;
    }
    public static final class dimen {
        public static final int cardview_compat_inset_shadow=0x7f050002;
        public static final int cardview_default_elevation=0x7f050003;
        public static final int cardview_default_radius=0x7f050004;
        public static final int horizontal_page_margin=0x7f050000;
        public static final int margin_huge=0x7f050005;
        public static final int margin_large=0x7f050006;
        public static final int margin_medium=0x7f050007;
        public static final int margin_small=0x7f050008;
        public static final int margin_tiny=0x7f050009;
        public static final int min_edit_view_width=0x7f05000a;
        public static final int vertical_page_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int history_cell_border=0x7f020000;
        public static final int history_outline_border=0x7f020001;
        public static final int logo_mstc=0x7f020002;
        public static final int mom_group_background=0x7f020003;
        public static final int mom_main_background=0x7f020004;
        public static final int tile=0x7f020005;
    }
    public static final class id {
        public static final int LayoutHistory=0x7f0b0029;
        public static final int LayoutPresetButton=0x7f0b001a;
        public static final int LayoutResults=0x7f0b0024;
        public static final int LayoutSettings=0x7f0b001f;
        public static final int LayoutStartButton=0x7f0b002e;
        public static final int RxData_value=0x7f0b0002;
        public static final int but_Ipr1=0x7f0b001c;
        public static final int but_Ipr2=0x7f0b001d;
        public static final int but_Ipr3=0x7f0b001e;
        public static final int but_ReadDevHist=0x7f0b0011;
        public static final int but_StartMessung=0x7f0b002f;
        public static final int but_sendHistory=0x7f0b0012;
        public static final int but_setting=0x7f0b0023;
        public static final int cb_Buzzer=0x7f0b0034;
        public static final int cb_CT=0x7f0b0030;
        public static final int cb_TempKomp=0x7f0b0033;
        public static final int childHSV=0x7f0b0005;
        public static final int childSV=0x7f0b0006;
        public static final int connection_state=0x7f0b0001;
        public static final int device_address=0x7f0b0000;
        public static final int device_name=0x7f0b0019;
        public static final int gatt_services_list=0x7f0b0003;
        public static final int imageView=0x7f0b0014;
        public static final int menu_busy=0x7f0b0038;
        public static final int menu_cleanHistory=0x7f0b003b;
        public static final int menu_connect=0x7f0b0039;
        public static final int menu_disconnect=0x7f0b003a;
        public static final int menu_info=0x7f0b003d;
        public static final int menu_refresh=0x7f0b0035;
        public static final int menu_scan=0x7f0b0036;
        public static final int menu_showHistory=0x7f0b003c;
        public static final int menu_stop=0x7f0b0037;
        public static final int parentSV=0x7f0b0004;
        public static final int progressBar_ReadHistory=0x7f0b0013;
        public static final int tableHistoryExtended=0x7f0b0007;
        public static final int tableHistorySmall=0x7f0b002a;
        public static final int textView=0x7f0b0020;
        public static final int textView11=0x7f0b0017;
        public static final int textView2=0x7f0b002d;
        public static final int textView3=0x7f0b0021;
        public static final int textView4=0x7f0b002b;
        public static final int textView5=0x7f0b002c;
        public static final int textView7=0x7f0b0032;
        public static final int textViewPresetCurrent=0x7f0b001b;
        public static final int tv_hist_0=0x7f0b0008;
        public static final int tv_hist_1=0x7f0b0009;
        public static final int tv_hist_2=0x7f0b000a;
        public static final int tv_hist_3=0x7f0b000b;
        public static final int tv_hist_4=0x7f0b000c;
        public static final int tv_hist_unlocked_1=0x7f0b000d;
        public static final int tv_hist_unlocked_2=0x7f0b000e;
        public static final int tv_hist_unlocked_3=0x7f0b000f;
        public static final int tv_hist_unlocked_4=0x7f0b0010;
        public static final int txt_CTsens=0x7f0b0031;
        public static final int txt_Imeas=0x7f0b0028;
        public static final int txt_Imeas_caption=0x7f0b0027;
        public static final int txt_Iset=0x7f0b0022;
        public static final int txt_Rmeas=0x7f0b0026;
        public static final int txt_Rmeas_caption=0x7f0b0025;
        public static final int txt_info_email=0x7f0b0015;
        public static final int txt_info_homepage=0x7f0b0016;
        public static final int txt_version=0x7f0b0018;
    }
    public static final class integer {
        public static final int pref_IPr1_default=0x7f080000;
        public static final int pref_IPr2_default=0x7f080001;
        public static final int pref_IPr3_default=0x7f080002;
    }
    public static final class layout {
        public static final int actionbar_indeterminate_progress=0x7f040000;
        public static final int gatt_services_characteristics=0x7f040001;
        public static final int history_view=0x7f040002;
        public static final int info_view=0x7f040003;
        public static final int listitem_device=0x7f040004;
        public static final int messung_main=0x7f040005;
        public static final int setting_view=0x7f040006;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
        public static final int mom_remote=0x7f0a0001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int RX_Data=0x7f090000;
        public static final int TX_Data=0x7f090001;
        public static final int app_name=0x7f090002;
        public static final int ble_not_supported=0x7f090003;
        public static final int connected=0x7f090004;
        public static final int disconnected=0x7f090005;
        public static final int error_bluetooth_not_supported=0x7f090006;
        public static final int intro_message=0x7f090007;
        public static final int label_data=0x7f090008;
        public static final int label_device_address=0x7f090009;
        public static final int label_state=0x7f09000a;
        public static final int menu_cleanHistory=0x7f09000b;
        public static final int menu_connect=0x7f09000c;
        public static final int menu_disconnect=0x7f09000d;
        public static final int menu_info=0x7f09000e;
        public static final int menu_scan=0x7f09000f;
        public static final int menu_showHistory=0x7f090010;
        public static final int menu_stop=0x7f090011;
        public static final int pref_IPr1=0x7f090012;
        public static final int pref_IPr2=0x7f090013;
        public static final int pref_IPr3=0x7f090014;
        public static final int preference_file_key=0x7f090015;
        public static final int title_devices=0x7f090016;
        public static final int unknown_characteristic=0x7f090017;
        public static final int unknown_device=0x7f090018;
        public static final int unknown_service=0x7f090019;
        public static final int vertical_ellipsis=0x7f09001a;
    }
    public static final class style {
        public static final int AppTheme=0x7f060003;
        public static final int Base_CardView=0x7f060004;
        public static final int CardView=0x7f060002;
        public static final int CardView_Dark=0x7f060005;
        public static final int CardView_Light=0x7f060006;
        public static final int Mom=0x7f060007;
        public static final int Mom_Settings=0x7f060008;
        public static final int Theme_Base=0x7f060001;
        public static final int Theme_Sample=0x7f060009;
        public static final int Widget=0x7f06000a;
        public static final int Widget_SampleMessage=0x7f060000;
        public static final int Widget_SampleMessageTile=0x7f06000b;
    }
    public static final class styleable {
        public static final int[] CardView = {
            0x0101013f, 0x01010140, 0x7f010000, 0x7f010001,
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
            0x7f01000a
        };
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 7;
        public static final int CardView_cardUseCompatPadding = 6;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 12;
        public static final int CardView_contentPaddingLeft = 9;
        public static final int CardView_contentPaddingRight = 10;
        public static final int CardView_contentPaddingTop = 11;
    };
}
