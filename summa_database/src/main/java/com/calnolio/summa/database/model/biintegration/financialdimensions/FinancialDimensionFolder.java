package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.database.model.biintegration.AbstractBIIntegrationFolder;
import com.calnolio.summa.shared.biintegration.DimensionType;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Folder of the financial dimension tree structure
 */
public class FinancialDimensionFolder extends AbstractBIIntegrationFolder implements FinancialDimensionTreeElement, DefaultObjectGraphMember {

	public FinancialDimensionFolder(long objectID, NameData name) {
		super(objectID, name);
	}

	/**
	 * Initialize object with the given name
	 * 
	 * @param nameData
	 *            the display name of the element.
	 */
	public FinancialDimensionFolder(NameData nameData) {
		super(nameData);
	}

	/**
	 * Copy constructor, used by {@link #createFolderCopy()}
	 * 
	 * @param source The element, whose data to take over
	 */
	private FinancialDimensionFolder(FinancialDimensionFolder source) {
		super(source);
	}

	/**
	 * Create the element object from an XML element
	 * 
	 * @param xml
	 *            the XML element to build the folder element from.
	 */
	public FinancialDimensionFolder(LNElement xml) {
		super(xml);
		// Same ID as the root check in getNameData. Forcing the name stores the fixed root name in
		// place of any name read from XML.
		if (getObjectID() == 4110l) {
			forceName(getNameData());
		}
	}

	@Override
	@NotNull
	public NameData getNameData() {
		// localize the name of the rootfolder
		if (getObjectID() == 4110l)
			return (NameData) UIName.DE("Financial Dimension Subsets");
		return super.getNameData();
	}

	@Override
	public String getNameAsString() {
		return DisplayDataFormatContextManager.toDisplayString(getNameData());
	}

	@Override
	protected HelpID getFolderElementHelpID() {
		// The root folder, which has no parent, has no help ID.
		if (getParent() == null) {
			return null;
		} else {
			return HelpID.create("GroupElements");
		}
	}

	@Override
	protected int getRootFolderListIndex() {
		return 0;
	}

	@Override
	protected void validate(FolderElement element) throws IllegalUserActionException {
		// Only these six types may be inserted and anything else throws. A new subset class needs
		// an entry here and in createChildByXMLElement.
		if (element instanceof FinancialDimensionFolder)
			return;
		if (element instanceof AccountDimensionSubset)
			return;
		if (element instanceof ConsolidatableDimensionSubset)
			return;
		if (element instanceof LegalEntityPartnerDimensionSubset)
			return;
		if (element instanceof DefaultDimensionSubset)
			return;
		if (element instanceof PeriodDimensionSubset)
			return;
		throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht eingef\u00fcgt werden, da es kein Financial Dimension-Element ist!").param("%1", (Data) element.getName()).build());
	}

	@Override
	protected FinancialDimensionFolder createFolderCopy() {
		return new FinancialDimensionFolder(this);
	}

	@Override
	protected void enrichChildXMLElement(LNElement childXMLElement, FolderElement child) {
		// This attribute is what createChildByXMLElement reads back to choose the class to
		// rebuild, so both must use the same enum names.
		childXMLElement.setAttribute("dimensionType", XMLUtil.toString(((FinancialDimensionSubset) child).getType().name()));
	}

	@Override
	protected FolderElement createChildByXMLElement(LNElement xml) {
		String typeName = XMLUtil.getString(xml, "dimensionType");
		// Checked before valueOf, so this name still maps to a DefaultDimensionSubset.
		if (Util.equals(typeName, "CURRENCY")) {
			// old type
			return new DefaultDimensionSubset(xml);
		}

		// read type
		DimensionType type = DimensionType.valueOf(typeName);
		// valueOf throws IllegalArgumentException for a name that is not a constant. The default
		// branch only catches constants that have no case here.
		switch (type) {
		case ACCOUNT:
			return new AccountDimensionSubset(xml);
		case CONSOLIDATIONUNIT:
			return new ConsolidatableDimensionSubset(xml);
		case DATALEVEL:
		case ADJUSTMENTLEVEL:
		case DISPLAYCURRENCY:
		case TRANSACTIONTYPE:
		case YEARTODATE:
			// All five of these types share one subset class. Its hierarchy creator switches on
			// the type.
			return new DefaultDimensionSubset(xml);
		case LEGALENTITYPARTNER:
			return new LegalEntityPartnerDimensionSubset(xml);
		case PERIOD:
			return new PeriodDimensionSubset(xml);
		default:
			throw new IllegalStateException("snh: unknown dimensionType!");
		}
	}

	/**
	 * Creates an instance from a {@link InstanceConstructorElement}.
	 * 
	 * @param icon
	 *            the {@link InstanceConstructorElement}
	 */
	public FinancialDimensionFolder(InstanceConstructorElement icon) {
		super(icon);
	}

	/**
	 * Creates an instance from a {@link LogConstructorElement}.
	 * 
	 * @param lcon
	 *            the {@link LogConstructorElement}
	 */
	public FinancialDimensionFolder(LogConstructorElement lcon) {
		super(lcon);
	}

}
