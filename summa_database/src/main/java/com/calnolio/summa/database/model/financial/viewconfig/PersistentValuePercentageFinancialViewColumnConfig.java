/*
 * Stores one value-percentage column of a financial view configuration in persistent form, and
 * converts it to and from the shared container type and XML. The reference value column is kept as
 * its position in the list of all columns. The constructor that takes a container computes that
 * position with indexOf, and fillContainerByPersistent turns it back into a column object. Both
 * therefore need column lists in the same order. The XML constructor reads through loadFromXml3,
 * and getXMLElement writes the same attribute and child names back out, so the stored form
 * round-trips.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValuePercentageFinancialViewColumnConfig;

import java.util.List;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

@SuppressWarnings("unused")
public class PersistentValuePercentageFinancialViewColumnConfig extends AbstractPersistentFinancialViewColumnConfig {

	/**
	 * Position of the reference column in the column list. It is -1 when the container's reference
	 * column was not found by indexOf.
	 */
	private int refValueColumnIndex;

	/**
	 * Holds the name of a FinancialViewConfig.Decimals constant rather than the constant itself. A
	 * string that matches no constant makes Decimals.valueOf throw IllegalArgumentException in
	 * fillContainerByPersistent.
	 */
	private String decimals;

	private PersistentSparklineConfig sparklineConfig;


@Override
	public void fillContainerByPersistent(
			AbstractFinancialViewColumnConfig container_,
			List<AbstractFinancialViewColumnConfig> allColumns) {

		super.fillContainerByPersistent(container_, allColumns);

		ValuePercentageFinancialViewColumnConfig containerCst = (ValuePercentageFinancialViewColumnConfig) container_;

		// A stored index of -1 or past the end of allColumns makes List.get throw
		// IndexOutOfBoundsException. The column at that index must also be a
		// ValueFinancialViewColumnConfig, or the cast fails.
		containerCst.setRefValueColumnConfig((ValueFinancialViewColumnConfig) allColumns.get(refValueColumnIndex));
		containerCst.setDecimals(FinancialViewConfig.Decimals.valueOf(decimals));

		container_.setSparklineConfig(sparklineConfig.getSparklineConfigContainer());

	}
	
	@Override
	public void register(ListenerRegistrationHelper helper) {
	}

	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
	}
	
	@Override
	public AbstractFinancialViewColumnConfig createDefaultContainer() {
		return ValuePercentageFinancialViewColumnConfig.getDefaultContainer();
	}
	
	@Override
	public byte getType() {
		return 5;
	}
	
	
	/**
	 * Reads the column settings from the given XML element.
	 * @param xml
	 */

	void loadFromXml3(final LNElement xml) {
		refValueColumnIndex = XMLUtil.getInteger(xml, XMLTAG_REFVALUECOLUMN);
		// When the decimals attribute is absent, the column falls back to the NO_DECIMALS name.
		decimals = XMLUtil.getString(xml, XMLTAG_DECIMALS, FinancialViewConfig.Decimals.NO_DECIMALS.name());
		// These values are handed to PersistentSparklineConfig together with the sparkline child
		// element, as its default configuration.
		final SparklineConfig defaultConfig = new SparklineConfig(false, SparklineConfig.SparklineValueOrder.SPARKLINE_VALUE, SparklineConfig.SparklineType.VALUE_PERCENTAGE);
		sparklineConfig = new PersistentSparklineConfig(xml.getChild(XMLTAG_SPARKLINECONFIG), defaultConfig);
	}
	
    
	@Override
	public LNElement getXMLElement(String elementName) {

		final LNElement xml = super.getXMLElement(elementName);

		// Uses the same attribute names that loadFromXml3 reads, so a saved element loads back to
		// the same index and decimals.
		xml.setAttribute(XMLTAG_REFVALUECOLUMN, XMLUtil
				.toString(refValueColumnIndex));
		xml.setAttribute(XMLTAG_DECIMALS, XMLUtil.toString(decimals));

		xml.addChild(sparklineConfig.toElement(XMLTAG_SPARKLINECONFIG));

		return xml;
	}


	protected PersistentValuePercentageFinancialViewColumnConfig(AbstractFinancialViewColumnConfig container_, List<AbstractFinancialViewColumnConfig> allColumns) {
		super(container_);
		ValuePercentageFinancialViewColumnConfig containerCst = (ValuePercentageFinancialViewColumnConfig) container_;

		// indexOf compares with equals. For example, a reference column that sits third in
		// allColumns is stored as 2.
		refValueColumnIndex = allColumns.indexOf(containerCst.getRefValueColumnConfig());
		decimals = containerCst.getDecimals().name();
		sparklineConfig = new PersistentSparklineConfig(containerCst.getSparklineConfig());
	}

	protected PersistentValuePercentageFinancialViewColumnConfig(LNElement elm) {
		super(elm);
		// Runs after super(elm), so the fields of the base class are already loaded when this
		// column's own attributes are read.
		loadFromXml3(elm);
	}

	private static final String XMLTAG_REFVALUECOLUMN = "refValueColumnConfigIndex";
	private static final String XMLTAG_SPARKLINECONFIG = "SparklineConfig";
	private static final String XMLTAG_DECIMALS = "decimals";

}
