package com.calnolio.lisa.applicationframe.favorites;

import ln.base_data.other.Symbol;

/**
 * A favorite that leads to a URL; the URL is its key.
 */
public class UrlFavorite extends Favorite {

	private static final long serialVersionUID = 1L;

	private final String url;

	public UrlFavorite(String title, Symbol symbol, String url) {
		super(title, symbol);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String getKey() {
		return url;
	}
}
