/*
 * Root node of a journal folder whose display name is built on each request from a financial area
 * node and a time level node instead of from the stored name. getNameData translates both nodes'
 * names for the current UI locale and places them into a template, and toData returns that same
 * name. updateBy and stripToTreeDataNode both keep what strip() returns for the two nodes.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class JournalFolderRootTreeDataNode extends TreeDataNode {

	/**
	 * Both nodes must be non-null before getNameData, updateBy or stripToTreeDataNode runs, since
	 * each of them dereferences the nodes.
	 */
	private FinancialAreaTreeDataNode financialArea;
	private TimeLevelTreeDataNode timeLevel;

	/**
	 * Instantiates a new journal folder root tree data node.
	 * 
	 * @param objectID
	 *            the object id
	 * @param name
	 *            the name
	 * @param delegateClass
	 *            the delegate class
	 * @param financialArea
	 *            the financial area
	 * @param timeLevel
	 *            the time level
	 * @param uriPath
	 *            the uri path
	 */
	public JournalFolderRootTreeDataNode(long objectID, @NotNull NameData name, String delegateClass,
			FinancialAreaTreeDataNode financialArea, TimeLevelTreeDataNode timeLevel, URIPath uriPath) {
		super(objectID, name, delegateClass, uriPath);
		this.financialArea = financialArea;
		this.timeLevel = timeLevel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calnolio.identifiable.shared.datamodel.TreeDataNode#toData(ln.base_data.locale.DataFormatContext)
	 */
	@NotNull
	@Override
	public Data toData(@NotNull DataFormatContext context) {
		// The context is ignored, so every format gets the same name built by getNameData.
		return getNameData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#getNameData()
	 */
	@NotNull
	@Override
	public NameData getNameData() {
		// Fetched once so that both names are translated for the same UI locale.
		UITranslationService uiL = UILocaleManager.getUILocale();
		// %1 gets the financial area's translated name and %2 the time level's; each translation
		// is looked up by the node's object ID together with its name.
		return (NameData) UIName
				.nameDE("Journal f\u00fcr %1 (%2)")
				.param("%1",
						ModelLocaleManager
								.getInstance().translate(
										financialArea.getObjectID(),
										financialArea.getNameData(), uiL))
								.param("%2",
										ModelLocaleManager
										.getInstance().translate(
												timeLevel.getObjectID(),
												timeLevel.getNameData(), uiL)).build();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#updateBy(com.calnolio.identifiable.shared.datamodel.Updatable)
	 */
	@Override
	public void updateBy(Updatable object) {
		super.updateBy(object);
		// A source of another class is logged as fatal after the base fields were updated, and the
		// two nodes stay as they were.
		if (object instanceof JournalFolderRootTreeDataNode) {
			JournalFolderRootTreeDataNode node = (JournalFolderRootTreeDataNode) object;
			this.financialArea = (FinancialAreaTreeDataNode) node.financialArea.strip();
			this.timeLevel = node.timeLevel.strip();
		} else {
			Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + object.getClass().getName()));
		}
	}

	/**
	 * Gets the financial area.
	 * 
	 * @return the financial area
	 */
	public FinancialAreaTreeDataNode getFinancialArea() {
		return financialArea;
	}

	/**
	 * Gets the time level.
	 * 
	 * @return the time level
	 */
	public TimeLevelTreeDataNode getTimeLevel() {
		return timeLevel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#stripToTreeDataNode()
	 */
	@Override
	public TreeDataNode stripToTreeDataNode() {
		// The computed journal name is passed as the new node's name, but its getNameData rebuilds
		// the name from the stripped area and time level anyway.
		JournalFolderRootTreeDataNode node = new JournalFolderRootTreeDataNode(getObjectID(), getNameData(),
				getDelegateClass(), (FinancialAreaTreeDataNode) financialArea.strip(), timeLevel.strip(),
				getUriPath());
		node.setSymbol(getSymbol());
		node.setRowFormatID(getRowFormatID());
		// Only the change event protocol flag is carried over to the stripped node.
		if (this.isShowChangeEventProtocolEnabled()) {
			node.setShowChangeEventProtocolEnabled();
		}
		return node;
	}

}
