package au.org.lorlalor.birdata;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int compact_vertical_margin = 2131099736;
        public static int corner_radius = 2131099744;
        public static int info_window_padding = 2131099807;
        public static int map_top_padding = 2131100199;
        public static int std_horizontal_margin = 2131100450;
        public static int std_vertical_margin = 2131100451;
        public static int title_bar_height = 2131100452;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int arrow = 2131165303;
        public static int arrow_white = 2131165304;
        public static int back = 2131165307;
        public static int birdata_stats = 2131165308;
        public static int button = 2131165317;
        public static int button_blue = 2131165318;
        public static int button_capsule = 2131165319;
        public static int button_grey = 2131165320;
        public static int button_grey_translucent = 2131165321;
        public static int button_red = 2131165322;
        public static int count_delete = 2131165342;
        public static int count_minus = 2131165343;
        public static int count_plus = 2131165344;
        public static int divider = 2131165350;
        public static int feather = 2131165351;
        public static int gps_marker = 2131165354;
        public static int grey_box = 2131165355;
        public static int help = 2131165356;
        public static int home_bg = 2131165357;
        public static int home_top = 2131165358;
        public static int icon = 2131165377;
        public static int individual_count_icon = 2131165379;
        public static int light_grey_box = 2131165380;
        public static int location_icon = 2131165381;
        public static int location_result = 2131165382;
        public static int location_results_header = 2131165383;
        public static int login_bg = 2131165384;
        public static int login_box_bg = 2131165385;
        public static int logo = 2131165386;
        public static int logout = 2131165387;
        public static int map_bg = 2131165399;
        public static int map_marker = 2131165400;
        public static int map_settings = 2131165401;
        public static int marker_icon = 2131165402;
        public static int my_location = 2131165450;
        public static int password = 2131165465;
        public static int placeholder = 2131165466;
        public static int renlevan_logo = 2131165467;
        public static int plus = 2131165468;
        public static int record_survey = 2131165469;
        public static int review = 2131165470;
        public static int search = 2131165471;
        public static int section_bg = 2131165472;
        public static int section_header_divider = 2131165473;
        public static int section_title_bg = 2131165474;
        public static int selectable_item_divider = 2131165475;
        public static int settings = 2131165476;
        public static int small_plus = 2131165477;
        public static int small_plus_white = 2131165478;
        public static int species_count_icon = 2131165479;
        public static int stats = 2131165480;
        public static int std_survey_count_icon = 2131165481;
        public static int survey = 2131165482;
        public static int survey_count_icon = 2131165483;
        public static int survey_details = 2131165484;
        public static int survey_marker = 2131165485;
        public static int username = 2131165489;
        public static int vertical_dashed_line = 2131165490;
        public static int warn = 2131165491;
        public static int wildlife_link_logo = 2131165492;
        public static int you_stats = 2131165493;

        private drawable() {
        }
    }

    public static final class color {
        public static int alisterus_red = 2131034139;
        public static int apostlebird_black = 2131034142;
        public static int blue = 2131034147;
        public static int blue_d = 2131034148;
        public static int bowerbird_dark_blue = 2131034149;
        public static int brown = 2131034156;
        public static int budgerigar_green = 2131034157;
        public static int dark_blue = 2131034177;
        public static int dark_blue_d = 2131034178;
        public static int fairy_wren_purple = 2131034223;
        public static int green = 2131034226;
        public static int grey = 2131034227;
        public static int grey_d = 2131034228;
        public static int grey_translucent = 2131034229;
        public static int grey_translucent_d = 2131034230;
        public static int honeyeater_yellow = 2131034233;
        public static int ic_launcher_background = 2131034234;
        public static int kingfisher_blue = 2131034235;
        public static int light_green = 2131034236;
        public static int orange = 2131034893;
        public static int purple = 2131034902;
        public static int red = 2131034903;
        public static int red_d = 2131034904;
        public static int robin_orange = 2131034907;
        public static int white = 2131034920;
        public static int yellow = 2131034921;

        private color() {
        }
    }

    public static final class string {
        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int channel_description = 2131820588;
        public static int channel_name = 2131820589;
        public static int default_web_client_id = 2131820612;
        public static int firebase_database_url = 2131820618;
        public static int forgotPasswordButtonTitle = 2131820619;
        public static int gcm_defaultSenderId = 2131820620;
        public static int google_api_key = 2131820621;
        public static int google_app_id = 2131820622;
        public static int google_crash_reporting_api_key = 2131820623;
        public static int google_storage_bucket = 2131820624;
        public static int hello_world = 2131820625;
        public static int password = 2131820729;
        public static int project_id = 2131820735;
        public static int username = 2131820743;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int DetailName = 2131886371;
        public static int DetailRow = 2131886372;
        public static int DetailValue = 2131886373;
        public static int HomeLogo = 2131886374;
        public static int ListView = 2131886375;
        public static int MediaAddButton = 2131886396;
        public static int QuizTheme = 2131886411;
        public static int RoundedCorners = 2131886412;
        public static int SearchButton = 2131886430;
        public static int ViewPhotoTheme = 2131886832;

        private style() {
        }
    }

    public static final class id {
        public static int about_birdata = 2131230734;
        public static int about_this_app = 2131230735;
        public static int acknowledgements = 2131230770;
        public static int action_settings = 2131230787;
        public static int add_bird_button = 2131230792;
        public static int add_mortality_details = 2131230793;
        public static int add_raptor_nest_button = 2131230794;
        public static int add_to_count_button = 2131230795;
        public static int adjust_brightness = 2131230796;
        public static int background = 2131230814;
        public static int barrier1 = 2131230816;
        public static int barrier2 = 2131230817;
        public static int birdata_stats = 2131230821;
        public static int bottom_spacer = 2131230824;
        public static int breeding_activity = 2131230826;
        public static int buttons = 2131230828;
        public static int checkbox = 2131230837;
        public static int code = 2131230845;
        public static int common_name = 2131230847;
        public static int compound_field_detail_view = 2131230848;
        public static int container = 2131230851;
        public static int content = 2131230852;
        public static int count = 2131230857;
        public static int count_control = 2131230858;
        public static int count_input = 2131230859;
        public static int count_minus = 2131230860;
        public static int count_plus = 2131230861;
        public static int count_row = 2131230862;
        public static int count_total = 2131230863;
        public static int date = 2131230870;
        public static int date_time = 2131230872;
        public static int delete_account = 2131230877;
        public static int delete_button = 2131230878;
        public static int delete_item_button = 2131230879;
        public static int detail = 2131230886;
        public static int details = 2131230887;
        public static int empty = 2131230910;
        public static int error = 2131230915;
        public static int field_edit_text = 2131230921;
        public static int field_label = 2131230922;
        public static int field_parent = 2131230923;
        public static int field_row = 2131230924;
        public static int field_toggle = 2131230925;
        public static int field_value = 2131230926;
        public static int fields_parent = 2131230927;
        public static int helpButton = 2131230953;
        public static int help_button = 2131230954;
        public static int home_view = 2131230959;
        public static int hours = 2131230962;
        public static int icon = 2131230964;
        public static int image = 2131230970;
        public static int incomplete_surveys_button = 2131230971;
        public static int incorrect_boundary_text = 2131230972;
        public static int item_search_view = 2131230979;
        public static int items = 2131230981;
        public static int list = 2131230993;
        public static int list_view = 2131230996;
        public static int loading = 2131230997;
        public static int location_accuracy = 2131230998;
        public static int location_icon = 2131230999;
        public static int location_indicator = 2131231000;
        public static int lock_button = 2131231001;
        public static int login_view = 2131231002;
        public static int logo = 2131231003;
        public static int logout = 2131231004;
        public static int main = 2131231006;
        public static int main_container = 2131231007;
        public static int main_scroll_view = 2131231008;
        public static int map = 2131231009;
        public static int map_settings_button = 2131231010;
        public static int menu_item_share = 2131231035;
        public static int message = 2131231036;
        public static int minutes = 2131231039;
        public static int mortality_details = 2131231046;
        public static int my_location_button = 2131231072;
        public static int name = 2131231073;
        public static int next_button = 2131231082;
        public static int no_button = 2131231084;
        public static int none_label = 2131231086;
        public static int notes = 2131231088;
        public static int null_button = 2131231092;
        public static int option_selection_view = 2131231109;
        public static int pending_survey_count = 2131231122;
        public static int photoView = 2131231124;
        public static int renlevan_logo = 2131231126;
        public static int privacy_policy = 2131231131;
        public static int program_selection_view = 2131231132;
        public static int progress_bar = 2131231133;
        public static int project_button = 2131231136;
        public static int radio_button = 2131231138;
        public static int raptor_sighting_message = 2131231139;
        public static int record_survey_button = 2131231141;
        public static int record_survey_details_view = 2131231142;
        public static int record_survey_location_search_view = 2131231143;
        public static int record_survey_location_view = 2131231144;
        public static int record_survey_review_view = 2131231145;
        public static int record_survey_sightings_details_view = 2131231146;
        public static int record_survey_sightings_location_view = 2131231147;
        public static int record_survey_sightings_mortality_details_view = 2131231148;
        public static int record_survey_sightings_view = 2131231149;
        public static int record_survey_species_search_view = 2131231150;
        public static int record_survey_view = 2131231151;
        public static int results = 2131231154;
        public static int rgh_custom_buttons = 2131231156;
        public static int root = 2131231161;
        public static int route_complete_all_of_route = 2131231163;
        public static int route_complete_part_of_route = 2131231164;
        public static int route_complete_selection = 2131231165;
        public static int route_complete_text = 2131231166;
        public static int route_type_ad_hoc = 2131231167;
        public static int route_type_existing = 2131231168;
        public static int route_type_selection = 2131231169;
        public static int route_type_text = 2131231170;
        public static int scientific_name = 2131231177;
        public static int search = 2131231184;
        public static int search_button = 2131231187;
        public static int settings_button = 2131231199;
        public static int settings_view = 2131231200;
        public static int share_diagnostic_report = 2131231201;
        public static int share_link = 2131231202;
        public static int share_summary = 2131231203;
        public static int shared_site_fire_affected = 2131231204;
        public static int shared_site_info = 2131231205;
        public static int sighting_coordinates = 2131231210;
        public static int sighting_count = 2131231211;
        public static int sighting_count_this_year = 2131231212;
        public static int sighting_out_of_range_row = 2131231213;
        public static int sighting_states = 2131231214;
        public static int sighting_time = 2131231215;
        public static int sightings = 2131231216;
        public static int species_details_view = 2131231226;
        public static int species_image = 2131231227;
        public static int species_label = 2131231228;
        public static int species_list_view = 2131231229;
        public static int species_subtitle = 2131231230;
        public static int species_title = 2131231231;
        public static int spinner = 2131231232;
        public static int stat_individual_count = 2131231246;
        public static int stat_label = 2131231247;
        public static int stat_species_count = 2131231248;
        public static int stat_std_survey_count = 2131231249;
        public static int stat_survey_count = 2131231250;
        public static int stat_value = 2131231251;
        public static int stats_loading = 2131231254;
        public static int submit_button = 2131231259;
        public static int subtitle = 2131231260;
        public static int summary = 2131231261;
        public static int survey_details_view = 2131231262;
        public static int survey_list_view = 2131231263;
        public static int survey_status = 2131231264;
        public static int survey_status_text = 2131231265;
        public static int tab_indicator = 2131231267;
        public static int tab_items_container = 2131231268;
        public static int tabs = 2131231269;
        public static int text = 2131231286;
        public static int text_field = 2131231293;
        public static int thumbnails = 2131231303;
        public static int title = 2131231305;
        public static int toggle = 2131231308;
        public static int toolbar = 2131231309;
        public static int top_image = 2131231312;
        public static int unlock_button = 2131231328;
        public static int update_location_button = 2131231330;
        public static int use_current_location_button = 2131231332;
        public static int version = 2131231333;
        public static int wa_pest_explanation_row = 2131231343;
        public static int webview = 2131231344;
        public static int welcome = 2131231345;
        public static int welcome_and_stats = 2131231346;
        public static int wildlife_link_logo = 2131231348;
        public static int yes_button = 2131231354;
        public static int yes_no_radio_group = 2131231355;
        public static int you_stats = 2131231356;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_quiz = 2131427357;
        public static int compound_field_detail = 2131427358;
        public static int cumulative_count_dialog = 2131427359;
        public static int dialog_list_item = 2131427376;
        public static int dialog_title_with_subtitle = 2131427377;
        public static int duration_dialog = 2131427378;
        public static int field_count = 2131427379;
        public static int field_delete = 2131427380;
        public static int field_info = 2131427381;
        public static int field_integer = 2131427382;
        public static int field_media = 2131427383;
        public static int field_multi_options = 2131427384;
        public static int field_multi_text = 2131427385;
        public static int field_multi_text_detail = 2131427386;
        public static int field_multi_text_detail_item = 2131427387;
        public static int field_options = 2131427388;
        public static int field_options_stacked = 2131427389;
        public static int field_section_footer = 2131427390;
        public static int field_section_header = 2131427391;
        public static int field_switch = 2131427392;
        public static int field_text = 2131427393;
        public static int field_text_long = 2131427394;
        public static int field_text_with_options = 2131427395;
        public static int field_toggle = 2131427396;
        public static int home = 2131427397;
        public static int home_single_stat = 2131427398;
        public static int item_list_item = 2131427401;
        public static int item_list_item_with_divider = 2131427402;
        public static int location_info_window = 2131427403;
        public static int location_list_item = 2131427404;
        public static int location_search = 2131427405;
        public static int login = 2131427406;
        public static int network_loading_view = 2131427458;
        public static int option_selection = 2131427465;
        public static int option_selection_item = 2131427466;
        public static int photo_detail_view = 2131427467;
        public static int program_selection = 2131427468;
        public static int record_survey = 2131427469;
        public static int record_survey_details = 2131427470;
        public static int record_survey_location = 2131427471;
        public static int record_survey_review = 2131427472;
        public static int record_survey_review_item = 2131427473;
        public static int record_survey_review_mortality_prompt_item = 2131427474;
        public static int record_survey_review_route_finish_item = 2131427475;
        public static int record_survey_review_route_type_item = 2131427476;
        public static int record_survey_sighting_details = 2131427477;
        public static int record_survey_sighting_item = 2131427478;
        public static int record_survey_sighting_location = 2131427479;
        public static int record_survey_sighting_mortality_details = 2131427480;
        public static int record_survey_sightings = 2131427481;
        public static int section = 2131427482;
        public static int settings = 2131427486;
        public static int settings_item = 2131427487;
        public static int settings_toggle_item = 2131427488;
        public static int species_details = 2131427489;
        public static int species_list = 2131427490;
        public static int species_list_item = 2131427491;
        public static int species_search = 2131427492;
        public static int species_search_list_item = 2131427493;
        public static int species_stats = 2131427494;
        public static int static_content = 2131427495;
        public static int survey_details = 2131427497;
        public static int survey_list = 2131427498;
        public static int survey_list_item = 2131427499;
        public static int survey_sighting_list_item = 2131427500;
        public static int survey_title_item = 2131427501;
        public static int tabs = 2131427502;
        public static int title_bar = 2131427503;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558400;
        public static int menu_survey_details = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int filepaths = 2132017152;

        private xml() {
        }
    }
}
