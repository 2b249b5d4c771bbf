package com.calnolio.lisa.applicationframe.favorites;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The user's favorites in their order. Unchangeable: adding or removing gives a new config.
 */
public final class FavoriteConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Favorite> favorites;

	public FavoriteConfig(Favorite[] favorites) {
		this.favorites = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(favorites)));
	}

	public List<Favorite> getFavorites() {
		return favorites;
	}

	public boolean hasFavoriteKey(String key) {
		return getFavoriteByKey(key) != null;
	}

	/** The first favorite with the key; null when there is none. */
	public Favorite getFavoriteByKey(String key) {
		for (Favorite favorite : favorites) {
			if (Objects.equals(favorite.getKey(), key)) {
				return favorite;
			}
		}
		return null;
	}

	/** This config with the favorite added at the end. */
	public FavoriteConfig addFavorite(Favorite favorite) {
		List<Favorite> list = new ArrayList<>(favorites);
		list.add(favorite);
		return new FavoriteConfig(list.toArray(new Favorite[0]));
	}

	/**
	 * This config without the favorite (null changes nothing).
	 *
	 * @param allWithSameKey also remove every other favorite with the same key
	 */
	public FavoriteConfig removeFavorite(Favorite favorite, boolean allWithSameKey) {
		if (favorite == null) {
			return this;
		}
		List<Favorite> list = new ArrayList<>(favorites);
		if (allWithSameKey) {
			list.removeIf(f -> Objects.equals(f.getKey(), favorite.getKey()));
		} else {
			list.remove(favorite);
		}
		return new FavoriteConfig(list.toArray(new Favorite[0]));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FavoriteConfig && ((FavoriteConfig) obj).favorites.equals(favorites);
	}

	@Override
	public int hashCode() {
		return favorites.hashCode();
	}
}
