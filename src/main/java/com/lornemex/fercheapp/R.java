package com.lornemex.fercheapp;

public final class R {
	private R() {}

	public static final class color {
		public static int colorAccent = 2131034159;
		public static int colorPrimary = 2131034160;
		public static int colorPrimaryDark = 2131034161;
		public static int ic_launcher_background = 2131034221;
		public static int pending = 2131034878;

		private color() {}
	}

	public static final class drawable {
		public static int ic_baseline_wifi_off_24 = 2131165343;
		public static int ic_launcher_background = 2131165353;
		public static int ic_launcher_foreground = 2131165354;
		public static int ic_map_top = 2131165358;
		public static int logo = 2131165365;

		private drawable() {}
	}

	public static final class id {
		public static int appBarLayout = 2131230803;
		public static int appbar = 2131230804;
		public static int btncall = 2131230823;
		public static int btncancel = 2131230824;
		public static int btncompleted = 2131230825;
		public static int btnid = 2131230826;
		public static int btnrefresh = 2131230827;
		public static int btnstatus = 2131230828;
		public static int imagebike = 2131230955;
		public static int imagecard = 2131230956;
		public static int imageuser = 2131230957;
		public static int layoutnointernet = 2131230970;
		public static int map = 2131230981;
		public static int progressbar = 2131231104;
		public static int surfaceView = 2131231178;
		public static int timerText = 2131231211;
		public static int toolbar = 2131231216;
		public static int txtBarcodeValue = 2131231231;
		public static int webView = 2131231246;

		private id() {}
	}

	public static final class layout {
		public static int activity_main = 2131427356;
		public static int activity_maps = 2131427357;
		public static int activity_scan_bar_code = 2131427358;
		public static int activity_splash = 2131427359;
		public static int layouthelperinformation = 2131427381;

		private layout() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher_round = 2131558402;

		private mipmap() {}
	}

	public static final class string {
		public static int app_name = 2131755036;
		public static int default_web_client_id = 2131755073;
		public static int gcm_defaultSenderId = 2131755080;
		public static int google_api_key = 2131755081;
		public static int google_app_id = 2131755082;
		public static int google_crash_reporting_api_key = 2131755083;
		public static int google_maps_key = 2131755084;
		public static int google_storage_bucket = 2131755085;
		public static int project_id = 2131755196;
		public static int title_activity_maps = 2131755204;
		public static int website_url = 2131755205;

		private string() {}
	}

	public static final class style {
		public static int AppTheme = 2131820555;

		private style() {}
	}

}
