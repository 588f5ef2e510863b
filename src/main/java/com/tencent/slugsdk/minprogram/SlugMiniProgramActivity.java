package com.tencent.slugsdk.minprogram;

import android.os.Bundle;
import android.view.View;

import com.tencent.slugsdk.SlugWebActivity;

/**
 * Mini-program page, which SlugWebAdapter opens for a url whose host has no dot, with the web
 * page's extras: the web page (config from the extras, page, lifecycle broadcasts, close message
 * to the game), whose root layout is id ROOT_ID, where the mini program's VideoManager lays its
 * player, and a VideoManager that follows the page's lifecycle.
 */
public class SlugMiniProgramActivity extends SlugWebActivity {
    private static final int WEBVIEW_ID = 1;
    private static final int ROOT_ID = 2;

    private VideoManager videoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View page = findViewById(WEBVIEW_ID);
        if (page != null) {
            ((View) page.getParent()).setId(ROOT_ID);
            videoManager = VideoManager.getVideManager(this);
        }
    }
}
