package com.tencent.slugsdk;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class anim {
    public static final int slugsdk_alpha_in = 2130772009;
    public static final int slugsdk_alpha_out = 2130772010;
    public static final int slugsdk_translate_down = 2130772011;
    public static final int slugsdk_translate_in = 2130772012;
    public static final int slugsdk_translate_none = 2130772013;
    public static final int slugsdk_translate_out = 2130772014;
    public static final int slugsdk_translate_up = 2130772015;
    public static final int tga_right_in = 2130772016;
    public static final int tga_right_out = 2130772017;
    public static final int tga_video_bottom_in = 2130772018;
    public static final int tga_video_bottom_out = 2130772019;

    private anim() {}
  }

  public static final class color {
    public static final int slugsdk_input_text_hint = 2131034234;
    public static final int slugsdk_svideo_time_gray = 2131034235;

    private color() {}
  }

  public static final class dimen {
    public static final int slugsdk_main_right_height = 2131099849;
    public static final int slugsdk_main_right_width = 2131099850;
    public static final int slugsdk_svideo_define_width = 2131099851;

    private dimen() {}
  }

  public static final class drawable {
    public static final int slugsdk_bg_border_panel_icon = 2131165414;
    public static final int slugsdk_bg_border_right_dialog = 2131165415;
    public static final int slugsdk_bg_border_top_dialog = 2131165416;
    public static final int slugsdk_bg_border_top_panel = 2131165417;
    public static final int slugsdk_bg_border_top_panel_cancel = 2131165418;
    public static final int slugsdk_bg_corners_dialog = 2131165419;
    public static final int slugsdk_bg_corners_panel = 2131165420;
    public static final int slugsdk_btn_back = 2131165421;
    public static final int slugsdk_btn_close = 2131165422;
    public static final int slugsdk_btn_group1_close = 2131165423;
    public static final int slugsdk_btn_group1_close_hover = 2131165424;
    public static final int slugsdk_btn_group1_close_style = 2131165425;
    public static final int slugsdk_btn_group1_menu = 2131165426;
    public static final int slugsdk_btn_group1_menu_hover = 2131165427;
    public static final int slugsdk_btn_group1_menu_style = 2131165428;
    public static final int slugsdk_btn_group2_close = 2131165429;
    public static final int slugsdk_btn_group2_close_hover = 2131165430;
    public static final int slugsdk_btn_group2_close_style = 2131165431;
    public static final int slugsdk_btn_group2_menu = 2131165432;
    public static final int slugsdk_btn_group2_menu_hover = 2131165433;
    public static final int slugsdk_btn_group2_menu_style = 2131165434;
    public static final int slugsdk_btn_grouping_back = 2131165435;
    public static final int slugsdk_btn_grouping_close = 2131165436;
    public static final int slugsdk_btn_refresh = 2131165437;
    public static final int slugsdk_loading = 2131165438;
    public static final int slugsdk_player_controller_danma_close = 2131165439;
    public static final int slugsdk_player_controller_danma_open = 2131165440;
    public static final int slugsdk_svideo_adult_ban_landscape = 2131165441;
    public static final int slugsdk_svideo_animation_0 = 2131165442;
    public static final int slugsdk_svideo_animation_1 = 2131165443;
    public static final int slugsdk_svideo_animation_2 = 2131165444;
    public static final int slugsdk_svideo_animation_3 = 2131165445;
    public static final int slugsdk_svideo_animation_4 = 2131165446;
    public static final int slugsdk_svideo_animation_5 = 2131165447;
    public static final int slugsdk_svideo_animation_6 = 2131165448;
    public static final int slugsdk_svideo_bg_error = 2131165449;
    public static final int slugsdk_svideo_btn_back = 2131165450;
    public static final int slugsdk_svideo_btn_pause = 2131165451;
    public static final int slugsdk_svideo_btn_share = 2131165452;
    public static final int slugsdk_svideo_controller_btn_pause = 2131165453;
    public static final int slugsdk_svideo_controller_btn_play = 2131165454;
    public static final int slugsdk_svideo_danmu_switch_btn = 2131165455;
    public static final int slugsdk_svideo_error_retry = 2131165456;
    public static final int slugsdk_svideo_loading = 2131165457;
    public static final int slugsdk_svideo_player_seekbar_thumb = 2131165458;
    public static final int slugsdk_svideo_progress_seek = 2131165459;
    public static final int slugsdk_svideo_share_friends = 2131165460;
    public static final int slugsdk_svideo_share_qq = 2131165461;
    public static final int slugsdk_svideo_share_qzone = 2131165462;
    public static final int slugsdk_svideo_share_wechat = 2131165463;
    public static final int slugsdk_svideo_vote_select = 2131165464;
    public static final int slugsdk_svideo_vote_unselect = 2131165465;
    public static final int slugsdk_sview_controller_bg = 2131165466;
    public static final int slugsdk_sview_title_bg = 2131165467;
    public static final int slugsdk_title_user_icon = 2131165468;
    public static final int slugsdk_video_btn__play = 2131165469;
    public static final int slugsdk_video_btn_back = 2131165470;
    public static final int slugsdk_video_btn_enter_fullscreen = 2131165471;
    public static final int slugsdk_video_btn_exit_fullscreen = 2131165472;
    public static final int slugsdk_video_btn_pause = 2131165473;
    public static final int slugsdk_video_btn_progress = 2131165474;
    public static final int slugsdk_video_btn_replay = 2131165475;
    public static final int slugsdk_video_loading = 2131165476;
    public static final int slugsdk_video_loading_animation = 2131165477;
    public static final int slugsdk_video_player_seekbar_thumb = 2131165478;

    private drawable() {}
  }

  public static final class id {
    public static final int edit_text = 2131230886;
    public static final int empty_view = 2131230887;
    public static final int pop_chat_tainer = 2131231051;
    public static final int sVideoControllerLayout = 2131231091;
    public static final int sVideoControllerSeek = 2131231092;
    public static final int sVideoCurrentPlayTime = 2131231093;
    public static final int sVideoDefinition = 2131231094;
    public static final int sVideoDefinitionLayout = 2131231095;
    public static final int sVideoDefinitionList = 2131231096;
    public static final int sVideoLayout = 2131231097;
    public static final int sVideoProgressBar = 2131231098;
    public static final int sVideoShare = 2131231099;
    public static final int sVideoShareImg = 2131231100;
    public static final int sVideoShareText = 2131231101;
    public static final int sVideoStartPauseBtn = 2131231102;
    public static final int sVideoTotalTime = 2131231103;
    public static final int sVideoVote = 2131231104;
    public static final int sVideoVoteImg = 2131231105;
    public static final int sVideoVoteText = 2131231106;
    public static final int slugsdkVideoBackBtn = 2131231136;
    public static final int slugsdkVideoCurrentPlayTime = 2131231137;
    public static final int slugsdkVideoDefinition = 2131231138;
    public static final int slugsdkVideoDefinitionList = 2131231139;
    public static final int slugsdkVideoFullScreenBtn = 2131231140;
    public static final int slugsdkVideoProgressBar = 2131231141;
    public static final int slugsdkVideoStartPauseBtn = 2131231142;
    public static final int slugsdkVideoTitle = 2131231143;
    public static final int slugsdkVideoTotalTime = 2131231144;
    public static final int sv_danmaku = 2131231167;

    private id() {}
  }

  public static final class layout {
    public static final int slugsdk_svideo_chat_window = 2131427429;
    public static final int slugsdk_svideo_play_right_view = 2131427430;
    public static final int slugsdk_svideo_play_status_view = 2131427431;
    public static final int slugsdk_svideo_player_controller = 2131427432;
    public static final int slugsdk_svideo_player_definition = 2131427433;
    public static final int slugsdk_video_player_controller = 2131427434;
    public static final int slugsdk_video_player_definition = 2131427435;
    public static final int slugsdk_video_player_title = 2131427436;

    private layout() {}
  }
}
