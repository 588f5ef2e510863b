// Stand-in for X5's JsPromptResult: the answer to a page's prompt().
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
    void confirm(String result);
}
