package com.calnolio.sarah.database.apps;

import com.calnolio.identifiable.database.model.folder.FolderElement;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * The root folder of the model's blueprints. It holds the folder of the standard blueprints, which
 * holds the folder of outdated standard blueprints; both have fixed object IDs.
 */
public class Apps extends BlueprintFolder {

	public static final long STANDARD_BLUEPRINT_ROOT_FOLDER_OID = 5101L;
	public static final long OUTDATED_STANDARD_BLUEPRINT_FOLDER_OID = 5103L;
	public static final long OTHER_BLUEPRINT_ROOT_FOLDER_OID = 5102L;

	public Apps() {
		this(UIName.DE("Apps"));
		BlueprintFolder standard = new BlueprintFolder(STANDARD_BLUEPRINT_ROOT_FOLDER_OID, UIName.DE("Standard-Apps"));
		standard.setParent(this);
		new BlueprintFolder(OUTDATED_STANDARD_BLUEPRINT_FOLDER_OID, UIName.DE("Veraltete Standard-Apps")).setParent(standard);
		new BlueprintFolder(OTHER_BLUEPRINT_ROOT_FOLDER_OID, UIName.DE("Weitere Apps")).setParent(this);
	}

	public Apps(@NotNull NameData name) {
		super(name);
	}

	public Apps(LogConstructorElement element) {
		super(element);
	}

	public Apps(InstanceConstructorElement element) {
		super(element);
	}

	/** The folder of the standard blueprints. */
	@NotNull
	public BlueprintFolder getStandardBlueprintRootFolder() {
		return getChildFolder(STANDARD_BLUEPRINT_ROOT_FOLDER_OID);
	}

	/** The folder of the blueprints that aren't standard ones (e.g. the model's own apps). */
	@NotNull
	public BlueprintFolder getOtherBlueprintRootFolder() {
		return getChildFolder(OTHER_BLUEPRINT_ROOT_FOLDER_OID);
	}

	@NotNull
	private BlueprintFolder getChildFolder(long objectID) {
		for (FolderElement child : getChildren()) {
			if (child.getObjectID() == objectID) {
				return (BlueprintFolder) child;
			}
		}
		throw new IllegalStateException("the apps hold no blueprint folder " + objectID);
	}
}
