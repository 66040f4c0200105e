package com.zenrito.gameopsne;

public final class R {
	public static final class color {
		public static final int push_notif_color = 0x7f050000;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060000
;
		public static final int activity_vertical_margin = 0x7f060001
;
	}
	public static final class drawable {
		public static final int back_play = 0x7f020000
;
		public static final int back_xx = 0x7f020001
;
		public static final int background_back_home_page = 0x7f020002
;
		public static final int background_back_home_page_sad = 0x7f020003
;
		public static final int exit = 0x7f02001e
;
		public static final int feedback_bg = 0x7f02001f
;
		public static final int happy_star_off = 0x7f020020
;
		public static final int happy_star_on = 0x7f020021
;
		public static final int rate_us_bg = 0x7f02002a
;
		public static final int rate_us_btn_off = 0x7f02002b
;
		public static final int rate_us_btn_on = 0x7f02002c
;
		public static final int rate_us_feedback_btn = 0x7f02002d
;
		public static final int rate_us_x_btn = 0x7f02002e
;
		public static final int sad_star_off = 0x7f02002f
;
		public static final int sad_star_on = 0x7f020030
;
		public static final int splash = 0x7f020031
;
		public static final int splash_land = 0x7f020032
;
		public static final int star_off = 0x7f020033
;
		public static final int star_on = 0x7f020034
;
	}
	public static final class id {
		public static final int adImageView = 0x7f09001a
;
		public static final int bgImage = 0x7f090039
;
		public static final int bigcontentviewimage = 0x7f090023
;
		public static final int bigcontentviewsmalllogo = 0x7f090027
;
		public static final int bigcontentviewtext = 0x7f090025
;
		public static final int bigcontentviewtime = 0x7f090026
;
		public static final int bigcontentviewtitle = 0x7f090024
;
		public static final int btn_rate_us = 0x7f090038
;
		public static final int closeAdBtn = 0x7f09001b
;
		public static final int close_dialog_btn = 0x7f090031
;
		public static final int close_thanks_dialog_btn = 0x7f09003b
;
		public static final int contentviewimage = 0x7f090028
;
		public static final int contentviewsmalllogo = 0x7f09002c
;
		public static final int contentviewtext = 0x7f09002a
;
		public static final int contentviewtime = 0x7f09002b
;
		public static final int contentviewtitle = 0x7f090029
;
		public static final int crossPromotionLayout = 0x7f090018
;
		public static final int dialog_layout = 0x7f09002f
;
		public static final int imageView = 0x7f090020
;
		public static final int inflateChatName = 0x7f09002d
;
		public static final int inflateText = 0x7f09002e
;
		public static final int linearLayout = 0x7f090032
;
		public static final int main_back_close_btn = 0x7f09001e
;
		public static final int main_back_dialog_bg = 0x7f09001d
;
		public static final int main_back_exit_btn = 0x7f090021
;
		public static final int main_back_main_layout = 0x7f09001c
;
		public static final int main_back_play_btn = 0x7f09001f
;
		public static final int notif_icon = 0x7f090022
;
		public static final int progress_bar = 0x7f090019
;
		public static final int rate_bg = 0x7f090030
;
		public static final int rate_us_feedback_btn = 0x7f09003c
;
		public static final int star1 = 0x7f090033
;
		public static final int star2 = 0x7f090034
;
		public static final int star3 = 0x7f090035
;
		public static final int star4 = 0x7f090036
;
		public static final int star5 = 0x7f090037
;
		public static final int thanks_dialog_bg = 0x7f09003a
;
	}
	public static final class layout {
		public static final int activity_interstitial = 0x7f030000
;
		public static final int back_dialog = 0x7f030001
;
		public static final int bigcontentview = 0x7f030002
;
		public static final int contentview = 0x7f030003
;
		public static final int inflatelayout = 0x7f030004
;
		public static final int rate_us = 0x7f030005
;
		public static final int splash_layout = 0x7f030006
;
		public static final int thanks_dialog = 0x7f030007
;
	}
	public static final class string {
		public static final int app_name = 0x7f070000
;
	}
	public static final class style {
		public static final int NotificationText = 0x7f080000
;
		public static final int NotificationTitle = 0x7f080001
;
		public static final int ThemeDialogCustom = 0x7f080002
;
		public static final int kiziDialogTheme = 0x7f080003
;
		public static final int text = 0x7f080004
;
		public static final int textGroupName = 0x7f080005
;
		public static final int title = 0x7f080006
;
	}
}
