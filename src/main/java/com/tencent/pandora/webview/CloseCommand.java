/*
 * Makes every CloseCommand equal to every other CloseCommand.
 */
package com.tencent.pandora.webview;

public class CloseCommand implements WebViewCommand {

	@Override
	public boolean equals(Object o) {
		if (o instanceof CloseCommand)
			return true;
		return super.equals(o);
	}

}
