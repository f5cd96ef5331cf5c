package jp.co.alneto.android.packetcapture;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrow_blue=2130837504;
        public static final int ic_launcher=2130837505;
        public static final int ic_menu_refresh=2130837506;
        public static final int stop_capture_1=2130837507;
        public static final int stop_capture_2=2130837508;
    }
    public static final class id {
        public static final int captureFileDirTextView=2131165190;
        public static final int capturePcapFileNameTextView=2131165193;
        public static final int capturePcapFileSizeTextView=2131165194;
        public static final int captureToggleButton=2131165195;
        public static final int checkedTextView=2131165189;
        public static final int copyright=2131165186;
        public static final int fileNameTextView=2131165187;
        public static final int fileSizeTextView=2131165188;
        public static final int freeStorageSizeTextView=2131165192;
        public static final int menu_about=2131165201;
        public static final int menu_delete=2131165198;
        public static final int menu_delete_all=2131165200;
        public static final int menu_help=2131165202;
        public static final int menu_pro=2131165203;
        public static final int menu_refresh=2131165199;
        public static final int menu_share=2131165197;
        public static final int pager=2131165196;
        public static final int privacyPolicy=2131165185;
        public static final int totalStorageSizeTextView=2131165191;
        public static final int url=2131165184;
    }
    public static final class layout {
        public static final int about_dialog=2130903040;
        public static final int file_list_row=2130903041;
        public static final int filelist_fragment=2130903042;
        public static final int help_dialog=2130903043;
        public static final int main_fragment=2130903044;
        public static final int packet_capture_activity=2130903045;
        public static final int stop_capture_dialog=2130903046;
    }
    public static final class menu {
        public static final int action_mode_menu=2131099648;
        public static final int file_list_menu=2131099649;
        public static final int main_menu=2131099650;
    }
    public static final class string {
        public static final int about_copyright=2130968607;
        public static final int about_url=2130968622;
        public static final int action_mode_1_item_selected=2130968584;
        public static final int action_mode_n_items_selected=2130968585;
        public static final int app_name=2130968576;
        public static final int capture_button_off=2130968586;
        public static final int capture_button_on=2130968587;
        public static final int category_capture_file_dir=2130968588;
        public static final int category_capture_files=2130968606;
        public static final int category_current_files=2130968589;
        public static final int category_filter=2130968593;
        public static final int category_storage_size=2130968590;
        public static final int clear_files_dialog_message=2130968621;
        public static final int clear_files_dialog_title=2130968620;
        public static final int file_list_dialog_error_message_app_not_found=2130968617;
        public static final int file_list_dialog_error_message_file_not_found=2130968616;
        public static final int file_list_empty=2130968605;
        public static final int filter_app_list_dialog_titl=2130968601;
        public static final int filter_button_app_list=2130968594;
        public static final int filter_information_message=2130968615;
        public static final int help_dialog_category_note=2130968633;
        public static final int help_dialog_category_note_message_1=2130968634;
        public static final int help_dialog_category_note_message_2=2130968635;
        public static final int help_dialog_category_other=2130968636;
        public static final int help_dialog_category_other_message_1=2130968637;
        public static final int help_dialog_category_other_message_2=2130968638;
        public static final int help_dialog_category_other_more_info=2130968639;
        public static final int help_dialog_category_start_message=2130968626;
        public static final int help_dialog_category_start_stop=2130968625;
        public static final int help_dialog_category_stop_message=2130968627;
        public static final int help_dialog_category_view=2130968628;
        public static final int help_dialog_category_view_message_1=2130968629;
        public static final int help_dialog_category_view_message_2=2130968630;
        public static final int help_dialog_category_view_message_3=2130968631;
        public static final int help_dialog_category_view_message_4=2130968632;
        public static final int help_dialog_message=2130968624;
        public static final int help_dialog_title=2130968623;
        public static final int list_empty=2130968602;
        public static final int menu_about=2130968577;
        public static final int menu_delete=2130968582;
        public static final int menu_delete_all=2130968581;
        public static final int menu_help=2130968579;
        public static final int menu_pro=2130968580;
        public static final int menu_refresh=2130968578;
        public static final int menu_share=2130968583;
        public static final int none=2130968599;
        public static final int not_available_external_dir_dialog_message=2130968619;
        public static final int not_available_external_dir_dialog_title=2130968618;
        public static final int not_support_vpn_service_dialog_message=2130968641;
        public static final int not_support_vpn_service_dialog_title=2130968640;
        public static final int now_loading=2130968604;
        public static final int pcap_file_name_format=2130968600;
        public static final int preinstall=2130968603;
        public static final int privacy_policy=2130968608;
        public static final int stop_capture_dialog_index_1=2130968610;
        public static final int stop_capture_dialog_index_2=2130968611;
        public static final int stop_capture_dialog_message_0=2130968612;
        public static final int stop_capture_dialog_message_1=2130968613;
        public static final int stop_capture_dialog_message_2=2130968614;
        public static final int stop_capture_dialog_title=2130968609;
        public static final int storage_size_free=2130968592;
        public static final int storage_size_total=2130968591;
        public static final int unit_byte_format=2130968595;
        public static final int unit_giga_byte_format=2130968598;
        public static final int unit_kilo_byte_format=2130968596;
        public static final int unit_mega_byte_format=2130968597;
    }
    public static final class style {
        public static final int CategoryTitle=2131034112;
    }
}
