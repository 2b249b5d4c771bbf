/*
 * Adds no behaviour of its own to AbstractFolder. Each of the four constructors passes a name, an
 * XML element, or a log or instance constructor element straight on to the superclass.
 */
package com.calnolio.user.database.model;

import com.calnolio.sarah.database.model.AbstractFolder;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A folder of favorites (links to elements the user marked).
 */
public class FavoriteFolder extends AbstractFolder {

	public FavoriteFolder(@NotNull NameData name) {
		super(name);
	}

	public FavoriteFolder(@NotNull LNElement element) {
		super(element);
	}

	public FavoriteFolder(LogConstructorElement element) {
		super(element);
	}

	public FavoriteFolder(InstanceConstructorElement element) {
		super(element);
	}
}
