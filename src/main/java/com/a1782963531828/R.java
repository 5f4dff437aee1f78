package com.a1782963531828;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 2131034145;
        public static final int semi_black = 2131034875;
        public static final int semi_white = 2131034876;
        public static final int style_blue = 2131034877;
        public static final int style_purple = 2131034878;
        public static final int style_red = 2131034879;
        public static final int transparent = 2131034888;
        public static final int white = 2131034889;
    }

    public static final class drawable {
        private drawable() {}

        public static final int e4alistview_new_message = 2131165318;
        public static final int ic_menu_rotate = 2131165332;
        public static final int icon = 2131165338;
        public static final int image = 2131165339;
        public static final int jump_panel_r = 2131165340;
        public static final int menu = 2131165362;
        public static final int progress_bar_r = 2131165414;
        public static final int style_five = 2131165415;
        public static final int style_four = 2131165416;
        public static final int style_one = 2131165417;
        public static final int style_three = 2131165418;
        public static final int style_two = 2131165419;
        public static final int tools_two_input_box_border = 2131165421;
    }

    public static final class id {
        private id() {}

        public static final int et_name = 2131230899;
        public static final int et_url = 2131230900;
    }

    public static final class layout {
        private layout() {}

        public static final int two_input_box = 2131427435;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static final int BlackBaseTheme = 2131689759;
        public static final int BlackTheme = 2131689760;
        public static final int ClassicTheme = 2131689764;
        public static final int StartTheme = 2131689878;
        public static final int WhiteBaseTheme = 2131690215;
        public static final int WhiteTheme = 2131690216;
    }

    public static final class xml {
        private xml() {}

        public static final int file_paths = 2131820544;
    }
}
