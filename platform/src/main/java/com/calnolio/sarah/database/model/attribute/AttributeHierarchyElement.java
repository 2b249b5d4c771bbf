package com.calnolio.sarah.database.model.attribute;

import com.calnolio.identifiable.database.model.folder.FolderElement;

/**
 * An element of the attribute hierarchy: an attribute folder or an attribute.
 */
public interface AttributeHierarchyElement extends FolderElement {
}
