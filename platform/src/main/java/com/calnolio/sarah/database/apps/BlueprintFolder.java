package com.calnolio.sarah.database.apps;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.AbstractFolder;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A folder of blueprints: it holds blueprints and further blueprint folders only.
 */
public class BlueprintFolder extends AbstractFolder implements DefaultObjectGraphMember {

	public BlueprintFolder(@NotNull NameData name) {
		super(name);
	}

	/** A folder with a fixed object ID. */
	public BlueprintFolder(long objectID, @NotNull NameData name) {
		super(objectID, name);
	}

	/** Reads the folder written by getLNXMLElement, with its blueprints and sub folders. */
	public BlueprintFolder(@NotNull LNElement element) {
		super(element);
	}

	/** Reads the blueprints and sub folders of the element into this folder, which the model made itself. */
	void restoreChildren(@NotNull LNElement element) {
		for (LNElement childElement : element.getChildren("ChildElement")) {
			Identifiable existing = XMLUtil.containsAttribute(childElement, "objectID")
				? IdentifiableManager.current().getIdentifiableOptional(XMLUtil.getLong(childElement, "objectID")).orElse(null) : null;
			if (existing instanceof BlueprintFolder) {
				((BlueprintFolder) existing).restoreChildren(childElement);
			} else {
				FolderElement child = createChildByXMLElement(childElement);
				if (child != null) {
					child.setParent(this);
				}
			}
		}
	}

	public BlueprintFolder(LogConstructorElement element) {
		super(element);
	}

	public BlueprintFolder(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * @throws IllegalUserActionException for anything but a blueprint or a blueprint folder
	 */
	@Override
	protected void validate(@NotNull FolderElement element) throws IllegalUserActionException {
		if (!(element instanceof Blueprint) && !(element instanceof BlueprintFolder)) {
			throw new IllegalUserActionException((Data) UIText.DE("Ein Vorlagenordner kann nur Vorlagen und Vorlagenordner enthalten."));
		}
		super.validate(element);
	}
}
