package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.folder.FolderElement;

/**
 * An element of the user tree: a user, a user group or a folder of them.
 */
public interface UserElement extends FolderElement {
}
