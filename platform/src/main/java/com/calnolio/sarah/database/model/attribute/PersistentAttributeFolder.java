/*
 * A folder of the attribute hierarchy, holding attributes and sub folders, with all behaviour
 * taken from AbstractFolder. It can be made with a name, read from an XML element, or rebuilt by
 * the persistence layer from a LogConstructorElement or InstanceConstructorElement.
 */
package com.calnolio.sarah.database.model.attribute;

import com.calnolio.sarah.database.model.AbstractFolder;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A folder of the attribute hierarchy: holds attributes and sub folders.
 */
public class PersistentAttributeFolder extends AbstractFolder implements AttributeHierarchyElement {

	public PersistentAttributeFolder(@NotNull NameData name) {
		super(name);
	}

	public PersistentAttributeFolder(@NotNull LNElement element) {
		super(element);
	}

	public PersistentAttributeFolder(LogConstructorElement element) {
		super(element);
	}

	public PersistentAttributeFolder(InstanceConstructorElement element) {
		super(element);
	}
}
