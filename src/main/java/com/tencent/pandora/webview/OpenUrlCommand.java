/*
 * Holds the request to open a URL: the view's size, its offset, the page URL, a background color
 * and whether to wait for the page to fully load. The constructors differ only in how the color
 * and load flag are supplied.
 */
package com.tencent.pandora.webview;

import android.graphics.Color;

public class OpenUrlCommand implements WebViewCommand {
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public String url;
	/**
	 * Default used by the five-argument constructor, and kept whenever a color string fails to
	 * parse.
	 */
	public int color = Color.parseColor("White");
	public boolean showUntilFullyLoaded = true;
	
	public OpenUrlCommand(int w, int h, int x, int y, String url)
	{
		this.width = w;
		this.height = h;
		this.offsetX = x;
		this.offsetY = y;
		this.url = url;
	}
	
	public OpenUrlCommand(int w, int h, int x, int y, String url, int color, boolean loadComplete)
	{
		this.width = w;
		this.height = h;
		this.offsetX = x;
		this.offsetY = y;
		this.url = url;
		this.color = color;
		this.showUntilFullyLoaded = loadComplete;
	}

	public OpenUrlCommand(int w, int h, int x, int y, String url, String color, boolean loadComplete)
	{
		this.width = w;
		this.height = h;
		this.offsetX = x;
		this.offsetY = y;
		this.url = url;
		try{
			// On a parse failure the exception is logged and the color stays white, so a bad color
			// string never fails construction.
			this.color = Color.parseColor(color);
		}catch (Exception e) {
			Logger.d("Pandora WebView", "Parse Color("+color+") Error: " + e.getMessage());
		}
		this.showUntilFullyLoaded = loadComplete;
	}
	
	/**
	 * Equality looks only at geometry and URL, so two commands that differ only in color or
	 * showUntilFullyLoaded compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof OpenUrlCommand){
			OpenUrlCommand command = (OpenUrlCommand)o;
			return this.width == command.width && this.height == command.height && this.offsetX == command.offsetX && this.offsetY == command.offsetY && (this.url == null ? command.url == null : this.url.equals(command.url));
		}
		return super.equals(o);
	}
}
