package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.database.model.AbstractFolder;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A folder of consolidation configurations. A consolidation circle is such a folder; plain ones
 * below it group its configurations, which belong to the circle the folder lies in.
 */
public class LegalConsolidationConfigFolder extends AbstractLegalConsolidationFolder implements DefaultObjectGraphMember {

	public LegalConsolidationConfigFolder(Name name, @NotNull AbstractFolder parentFolder) {
		super(name, parentFolder);
	}

	public LegalConsolidationConfigFolder(LNElement element) {
		super(element);
	}

	private LegalConsolidationConfigFolder(LegalConsolidationConfigFolder original) {
		super(original);
	}

	public LegalConsolidationConfigFolder(LogConstructorElement element) {
		super(element);
	}

	public LegalConsolidationConfigFolder(InstanceConstructorElement element) {
		super(element);
	}

	/** This folder as a consolidation circle; null for a plain configuration folder. */
	@Nullable
	ConsolidationCircle asConsolidationCircle() {
		return null;
	}

	/** The circle this folder is or lies in; null while it lies in none. */
	@Nullable
	public ConsolidationCircle getConsolidationCircle() {
		for (Folder folder = this; folder != null; folder = folder.getParent()) {
			if (folder instanceof LegalConsolidationConfigFolder) {
				ConsolidationCircle circle = ((LegalConsolidationConfigFolder) folder).asConsolidationCircle();
				if (circle != null) {
					return circle;
				}
			}
		}
		return null;
	}

	/** Only configurations and configuration folders (but no circles) may be put in. */
	protected void validate(FolderElement element) throws IllegalUserActionException {
		boolean allowed = element instanceof LegalConsolidationConfig
				|| (element instanceof LegalConsolidationConfigFolder && !(element instanceof ConsolidationCircle));
		if (!allowed) {
			throw new IllegalUserActionException((Data) UIText.DE("Es dürfen nur Elemente vom Typ 'Ordner' oder 'Konsolidierung' eingefügt werden."));
		}
	}

	@Override
	protected FolderElement createChildByXMLElement(LNElement xmlElement) {
		String type = XMLUtil.getString(xmlElement, "legalConsolidationElementType");
		if (LegalConsolidationElement.Type.LEGAL_CONSOLIDATION_CONFIG_FOLDER.getPersistentIdentifier().equals(type)) {
			return new LegalConsolidationConfigFolder(xmlElement);
		}
		return LegalConsolidationConfig.createFromElement(xmlElement, getConsolidationCircle());
	}

	@Override
	protected AbstractFolder createFolderCopy() {
		return new LegalConsolidationConfigFolder(this);
	}

	protected HelpID getFolderElementHelpID() {
		return HelpID.create("");
	}

	@NotNull
	@Override
	public Type getLegalConsolidationType() {
		return Type.LEGAL_CONSOLIDATION_CONFIG_FOLDER;
	}
}
