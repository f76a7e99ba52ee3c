package org.valrazo.vr;

public final class R {
    private R() {}
    public static final class layout {
        private layout() {}
        public static int setup = 0x7f020000;
    }
    public static final class id {
        private id() {}
        public static int cancel = 0x7f010000;
        public static int choose_zip = 0x7f010001;
        public static int diagnostic = 0x7f010002;
        public static int play = 0x7f010003;
        public static int progress = 0x7f010004;
        public static int progress_label = 0x7f010005;
        public static int status_detail = 0x7f010006;
        public static int status_title = 0x7f010007;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
        public static int back = 0x7f030001;
        public static int brand = 0x7f030002;
        public static int cancel = 0x7f030003;
        public static int cancel_import = 0x7f030004;
        public static int cancel_message = 0x7f030005;
        public static int cancel_title = 0x7f030006;
        public static int canceling = 0x7f030007;
        public static int choose_zip = 0x7f030008;
        public static int data_setup_name = 0x7f030009;
        public static int diagnostic = 0x7f03000a;
        public static int keep_importing = 0x7f03000b;
        public static int ok = 0x7f03000c;
        public static int picker_unavailable = 0x7f03000d;
        public static int picker_unavailable_message = 0x7f03000e;
        public static int play = 0x7f03000f;
        public static int please_wait = 0x7f030010;
        public static int progress_percent = 0x7f030011;
        public static int replace_data = 0x7f030012;
        public static int replace_message = 0x7f030013;
        public static int replace_title = 0x7f030014;
        public static int select_zip = 0x7f030015;
        public static int setup_footer = 0x7f030016;
        public static int setup_intro = 0x7f030017;
        public static int setup_steps = 0x7f030018;
        public static int setup_title = 0x7f030019;
    }
}
