package com.calnolio.sarah.database.apps;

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

	/** Blueprints are written with their meta information, so they can be read again. */
	@Override
	protected void enrichChildXMLElement(@NotNull LNElement childElement, @NotNull FolderElement child) {
		if (child instanceof DefaultBlueprint) {
			DefaultBlueprint blueprint = (DefaultBlueprint) child;
			LNElement full = blueprint.getLNXMLElement("Child");
			full.getAttributes().forEach(childElement::setAttribute);
			for (LNElement part : full.getChildren()) {
				childElement.addChild(part.detach());
			}
		}
		super.enrichChildXMLElement(childElement, child);
	}
}
