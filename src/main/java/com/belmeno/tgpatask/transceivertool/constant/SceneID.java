package com.belmeno.tgpatask.transceivertool.constant;

/**
 * Where the game is when it starts the SDK; the value is sent with task requests and reports.
 */
public enum SceneID {
    START("start"),
    MAIN_UI("main_ui");

    private String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return this.sceneID;
    }
}
