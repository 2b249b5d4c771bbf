/*
 * Folder in the legal-consolidation tree that accepts only consolidation circles and further
 * folders of this class. During XML restore, each child is created from its
 * legalConsolidationElementType attribute, and an empty value means a consolidation circle. Copies
 * are made through the private copy constructor.
 */
package com.calnolio.summa.database.model.legalconsolidation;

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

/**
 * Ordnerelement in dem Konsolidationsobjektordner.
 * 
 *
 */
public class LegalConsolidationFolder extends AbstractLegalConsolidationFolder implements DefaultObjectGraphMember {

	LegalConsolidationFolder(long oid, Name name) {
		super(oid, name);
	}
	
	public LegalConsolidationFolder(Name name, @NotNull AbstractFolder parentFolder) {
		super(name, parentFolder);
	}

    public LegalConsolidationFolder(LNElement element) {
		super(element);
	}
    
	private LegalConsolidationFolder(LegalConsolidationFolder original) {
		super(original);
	}
	
	protected void validate(FolderElement element) throws IllegalUserActionException {
        // Any other FolderElement, including other legal-consolidation types such as config
        // folders, is refused with an IllegalUserActionException.
        if ((element instanceof ConsolidationCircle) 
        		|| (element instanceof LegalConsolidationFolder)) {
            // zulässige Elementtypen
        } else {
            throw new IllegalUserActionException((Data) UIText.DE("Es dürfen nur Elemente vom Typ 'Ordner' oder 'Konsolidierungskreis' eingefügt werden."));
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected FolderElement createChildByXMLElement(LNElement xmlElement) {

		String legalConsolidationElementType = XMLUtil.getString(xmlElement, "legalConsolidationElementType");
		// An empty type string is read as a consolidation circle.
		if (legalConsolidationElementType.isEmpty()) {
			legalConsolidationElementType = LegalConsolidationElement.Type.CONSOLIDATION_CIRCLE.getPersistentIdentifier();
		}

		// Known types other than circle and folder reach default and throw. An unknown identifier
		// makes getType return null, and switching on null throws a NullPointerException.
		switch (LegalConsolidationElement.Type.getType(legalConsolidationElementType)) {
			case CONSOLIDATION_CIRCLE:
				return new ConsolidationCircle(xmlElement);
			case LEGAL_CONSOLIDATION_FOLDER:
				return new LegalConsolidationFolder(xmlElement);
			default:
				throw new IllegalStateException("snh: unknown LegalConsolidationElementType");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractFolder createFolderCopy() {
		// The copy keeps this folder's class, so its validation rules stay the same.
		return new LegalConsolidationFolder(this);
	}

	protected HelpID getFolderElementHelpID() {
		return HelpID.create("");
	}
	
	@NotNull
	@Override
	public Type getLegalConsolidationType() {
		// The persistent identifier of this type is the value createChildByXMLElement uses to
		// recreate nested folders.
		return Type.LEGAL_CONSOLIDATION_FOLDER;
	}

	public LegalConsolidationFolder(LogConstructorElement element) {
		super(element);
	}

	public LegalConsolidationFolder(InstanceConstructorElement element) {
		super(element);
	}
	
}
