package com.example.voiceagent;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 2131165305;

        public static int ic_assistant = 2131165320;

        public static int ic_pitty_tile = 2131165337;
    }

    public static final class id {
        private id() {}

        public static int btnAddTile = 2131230809;

        public static int btnBattery = 2131230810;

        public static int btnCopyLog = 2131230811;

        public static int btnPauseLog = 2131230812;

        public static int btnSaveAll = 2131230813;

        public static int btnSetAssist = 2131230814;

        public static int btnSettings = 2131230815;

        public static int btnTestTts = 2131230816;

        public static int btnTtsSettings = 2131230817;

        public static int cbUseFreeClip = 2131230821;

        public static int etApiUrl = 2131230889;

        public static int etAsrAppId = 2131230890;

        public static int etAsrToken = 2131230891;

        public static int etAuthHeaderName = 2131230892;

        public static int etAuthHeaderValue = 2131230893;

        public static int etConnectMsg = 2131230894;

        public static int etWsUrl = 2131230895;

        public static int rvLog = 2131231075;

        public static int spTtsEngine = 2131231110;

        public static int swSpeakReply = 2131231133;

        public static int tvDiag = 2131231180;

        public static int tvLogItem = 2131231181;

        public static int tvTtsDiag = 2131231182;

        public static int tvWsStatus = 2131231183;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int activity_settings = 2131427357;

        public static int item_log = 2131427376;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Theme_VoiceAgent = 2131755638;

        public static int Theme_VoiceAgent_Overlay = 2131755639;
    }
}
