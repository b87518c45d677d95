package garvovia.vixtechnology.com.vixmticketingsdk;

public final class R {

    private R() {
    }

    public static final class integer {
        public static final int default_instance_validity_time = 2131296260;

        private integer() {
        }
    }

    public static final class bool {
        public static final int default_online_ticket_activation = 2130968579;
        public static final int test_sdk_enabled = 2130968580;

        private bool() {
        }
    }

    public static final class color {
        public static final int flash_pass_blue = 2131034169;
        public static final int flash_pass_green = 2131034170;
        public static final int flash_pass_magenta = 2131034171;
        public static final int flash_pass_orange = 2131034172;
        public static final int flash_pass_purple = 2131034173;
        public static final int flash_pass_yellow = 2131034174;

        private color() {
        }
    }

    public static final class drawable {
        public static final int flash_pass_pattern_circle = 2131165287;
        public static final int flash_pass_pattern_rectangle = 2131165288;
        public static final int flash_pass_pattern_triangle = 2131165289;
        public static final int flash_pass_pattern_zig_zag = 2131165290;
        public static final int ic_launcher = 2131165297;

        private drawable() {
        }
    }

    public static final class string {
        public static final int animations_up_to_date = 2131623994;
        public static final int app_name = 2131623995;
        public static final int base_url = 2131623998;
        public static final int blue = 2131623999;
        public static final int certificate_issued_to = 2131624024;
        public static final int circle = 2131624025;
        public static final int correction_time_updated = 2131624049;
        public static final int forgot_password_requested = 2131624052;
        public static final int get_ticket_token_endpoint_url = 2131624054;
        public static final int green = 2131624059;
        public static final int hash = 2131624060;
        public static final int keys_up_to_date = 2131624068;
        public static final int library_version = 2131624070;
        public static final int link_in_bundle = 2131624071;
        public static final int magenta = 2131624072;
        public static final int new_info_added = 2131624105;
        public static final int no_active_link = 2131624106;
        public static final int offline_activated_tickets_found = 2131624113;
        public static final int orange = 2131624114;
        public static final int password_changed = 2131624115;
        public static final int password_not_changed = 2131624116;
        public static final int purple = 2131624159;
        public static final int rectangle = 2131624160;
        public static final int sdk_closed = 2131624173;
        public static final int sdk_data_updated = 2131624174;
        public static final int sdk_initialized = 2131624175;
        public static final int sdk_initialized_and_preparing = 2131624176;
        public static final int server_time_received = 2131624178;
        public static final int ticket_signed = 2131624181;
        public static final int ticket_states_updated = 2131624182;
        public static final int ticket_stylesheets_downloaded = 2131624183;
        public static final int tickets_purchased_tickets_downloaded = 2131624184;
        public static final int topology_up_to_date = 2131624185;
        public static final int triangle = 2131624186;
        public static final int updating_animations = 2131624187;
        public static final int updating_keys = 2131624188;
        public static final int updating_topology = 2131624189;
        public static final int user_deleted = 2131624190;
        public static final int user_logged = 2131624191;
        public static final int user_logged_out = 2131624192;
        public static final int user_mail_changed = 2131624193;
        public static final int user_name_changed = 2131624194;
        public static final int user_not_logged = 2131624195;
        public static final int user_pass_changed = 2131624196;
        public static final int user_pass_correct = 2131624197;
        public static final int user_pass_incorrect = 2131624198;
        public static final int user_password_change_requested = 2131624199;
        public static final int user_registered = 2131624200;
        public static final int user_was_logged = 2131624201;
        public static final int users_card_deleted = 2131624202;
        public static final int users_cards_downloaded = 2131624203;
        public static final int version_data_received = 2131624204;
        public static final int web_logic_connection_key = 2131624208;
        public static final int yellow = 2131624210;
        public static final int zig_zag = 2131624211;

        private string() {
        }
    }
}
