/*
 * Persists a financial view value column and converts it both ways: from a container or from XML
 * into persistent fields, back into a container through fillContainerByPersistent, and out to XML
 * through getXMLElement. The dimensions array holds seven entries in the fixed order of
 * DIMENSION_TAGS, and both the container constructor and fillContainerByPersistent address it by
 * position, so those three orders must be changed together. Each dimension resolves its fixed
 * element through the current identifiable manager only when asked, so an element that no longer
 * exists comes back as none. register hands every element that still resolves to the listener
 * helper.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig.DimensionConfig;

import java.util.List;
import java.util.Optional;

import ln.base_data.time.interval.MonthInterval;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * A value column: per dimension (period, valuation level, time level, consolidatable, display and
 * transaction currency, partner) either a row of the dimension bar or a fixed element or month
 * range, plus a month offset and whether year-to-date values are shown. Fixed elements are kept by
 * their object ID and shown as they are named when the column is read.
 */
@SuppressWarnings("unused")
public class PersistentValueFinancialViewColumnConfig extends AbstractPersistentFinancialViewColumnConfig {

	/** The dimensions in the order of the fields below; the names are the XML tags. */
	private static final String[] DIMENSION_TAGS = { "PeriodDimension", "ValuationLevelDimension", "TimeLevelDimension",
			"ConsolidatableDimension", "DisplayCurrencyDimension", "TransactionCurrencyDimension",
			"LegalEntityPartnerDimension" };
	/**
	 * Tag of the child element that holds the sparkline settings.
	 */
	private static final String XMLTAG_SPARKLINECONFIG = "SparklineConfig";

	/**
	 * Written as attribute diffMonths; a missing attribute reads back as 0.
	 */
	private int diffMonths;
	private boolean yearToDate;
	/**
	 * Seven entries when built from a container or XML, indexed in DIMENSION_TAGS order: 0 period
	 * through 6 partner.
	 */
	private PersistentDimension[] dimensions;
	private PersistentSparklineConfig sparklineConfig;

	protected PersistentValueFinancialViewColumnConfig(AbstractFinancialViewColumnConfig container) {
		super(container);
		// The container must be a ValueFinancialViewColumnConfig, otherwise the cast throws
		// ClassCastException.
		ValueFinancialViewColumnConfig valueContainer = (ValueFinancialViewColumnConfig) container;
		diffMonths = valueContainer.getDiffMonths();
		yearToDate = valueContainer.isYearToDate();
		// Order must match DIMENSION_TAGS, because fillContainerByPersistent and getXMLElement
		// both rely on these positions.
		dimensions = new PersistentDimension[] { new PersistentDimension(valueContainer.getPeriodDimensionConfig()),
				new PersistentDimension(valueContainer.getValuationLevelDimensionConfig()),
				new PersistentDimension(valueContainer.getTimeLevelDimensionConfig()),
				new PersistentDimension(valueContainer.getConsolidatableDimensionConfig()),
				new PersistentDimension(valueContainer.getDisplayCurrencyDimensionConfig()),
				new PersistentDimension(valueContainer.getTransactionCurrencyDimensionConfig()),
				new PersistentDimension(valueContainer.getLegalEntityPartnerDimensionConfig()) };
		sparklineConfig = new PersistentSparklineConfig(valueContainer.getSparklineConfig());
	}

	protected PersistentValueFinancialViewColumnConfig(LNElement element) {
		super(element);
		diffMonths = XMLUtil.getInteger(element, "diffMonths", 0);
		yearToDate = XMLUtil.getBoolean(element, "yearToDate", false);
		// A dimension child that is absent from the XML gets the FIRST_GRID default from the
		// nullable-element constructor.
		dimensions = new PersistentDimension[DIMENSION_TAGS.length];
		for (int i = 0; i < DIMENSION_TAGS.length; i++) {
			dimensions[i] = new PersistentDimension(element.getChild(DIMENSION_TAGS[i]));
		}
		// A missing sparkline child is passed as null together with SparklineConfig.getDefault().
		sparklineConfig = new PersistentSparklineConfig(element.getChild(XMLTAG_SPARKLINECONFIG), SparklineConfig.getDefault());
	}

	public PersistentValueFinancialViewColumnConfig(LogConstructorElement element) {
		super(element);
	}

	public PersistentValueFinancialViewColumnConfig(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public void fillContainerByPersistent(AbstractFinancialViewColumnConfig container, List<AbstractFinancialViewColumnConfig> allColumns) {
		// The superclass fills the shared column fields first; only the value-specific ones
		// follow.
		super.fillContainerByPersistent(container, allColumns);
		ValueFinancialViewColumnConfig valueContainer = (ValueFinancialViewColumnConfig) container;
		valueContainer.setDiffMonths(diffMonths);
		valueContainer.setYearToDate(yearToDate);
		// Indexes 0 to 6 follow DIMENSION_TAGS; a dimension whose element no longer exists is
		// handed over with a null view.
		valueContainer.setPeriodDimensionGridType(dimensions[0].toContainer());
		valueContainer.setValuationLevelDimensionConfig(dimensions[1].toContainer());
		valueContainer.setTimeLevelDimensionConfig(dimensions[2].toContainer());
		valueContainer.setConsolidatableDimensionConfig(dimensions[3].toContainer());
		valueContainer.setDisplayCurrencyDimensionConfig(dimensions[4].toContainer());
		valueContainer.setTransactionCurrencyDimensionConfig(dimensions[5].toContainer());
		valueContainer.setLegalEntityPartnerDimensionConfig(dimensions[6].toContainer());
		container.setSparklineConfig(sparklineConfig.getSparklineConfigContainer());
	}

	/** Registers with the fixed elements, so that their changes reach the configuration. */
	@Override
	void register(ListenerRegistrationHelper helper) {
		for (PersistentDimension dimension : dimensions) {
			// Dimensions with no object ID, or whose element has since been removed, register
			// nothing because getElement is empty.
			dimension.getElement().ifPresent(helper::register);
		}
	}

	@Override
	public AbstractFinancialViewColumnConfig createDefaultContainer() {
		// The default container has no grid dimension and null for both remaining arguments.
		return ValueFinancialViewColumnConfig.getDefaultContainer(FinancialViewConfig.DimensionGridType.NO_GRID, null, null);
	}

	@Override
	public byte getType() {
		return 4;
	}

	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = super.getXMLElement(elementName);
		// Attribute names match what the XML constructor reads, where defaults 0 and false apply
		// when they are missing.
		element.setAttribute("diffMonths", XMLUtil.toString(diffMonths));
		element.setAttribute("yearToDate", XMLUtil.toString(yearToDate));
		for (int i = 0; i < DIMENSION_TAGS.length; i++) {
			// Each dimension becomes a child named by its tag, which is how the XML constructor
			// finds it again with getChild.
			element.addChild(dimensions[i].toElement(DIMENSION_TAGS[i]));
		}
		element.addChild(sparklineConfig.toElement(XMLTAG_SPARKLINECONFIG));
		return element;
	}

	/** One dimension: the grid row, or a fixed element (by object ID) or month range. */
	private static final class PersistentDimension implements java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final FinancialViewConfig.DimensionGridType gridType;
		/**
		 * -1 marks no fixed element; getElement and toElement treat any value of 0 or below as
		 * none.
		 */
		private final long objectID;
		/**
		 * MonthInterval.NIL stands for no month range; it is never null once constructed from a
		 * container decoded value or XML.
		 */
		private final MonthInterval monthInterval;
		@Nullable
		private final String periodicity;

		PersistentDimension(DimensionConfig config) {
			gridType = config.getDimensionGridType();
			IdentifiableView view = config.getDimensionIdentifiableView();
			// A config without an identifiable view stores -1.
			objectID = view == null ? -1 : view.getObjectID();
			monthInterval = config.getDimensionMonthInterval();
			// The periodicity is kept as its persistent string and rebuilt with new
			// Periodicity(string) in toContainer.
			periodicity = config.getPeriodicity() == null ? null : config.getPeriodicity().makePersistent();
		}

		/** A missing element reads as the default: the first row of the dimension bar. */
		PersistentDimension(@Nullable LNElement element) {
			if (element == null) {
				gridType = FinancialViewConfig.DimensionGridType.FIRST_GRID;
				objectID = -1;
				monthInterval = MonthInterval.NIL;
				periodicity = null;
			} else {
				// The attribute must name a DimensionGridType constant, as toElement writes it
				// with name(); anything else makes valueOf throw.
				gridType = FinancialViewConfig.DimensionGridType.valueOf(XMLUtil.getString(element, "gridType"));
				objectID = XMLUtil.getLong(element, "oid", -1);
				// An absent attribute, or a decode that yields null, both end as
				// MonthInterval.NIL.
				MonthInterval interval = XMLUtil.containsAttribute(element, "monthInterval")
						? Encodings.decodeObject(XMLUtil.getString(element, "monthInterval"), MonthInterval.class)
						: null;
				monthInterval = interval == null ? MonthInterval.NIL : interval;
				periodicity = XMLUtil.containsAttribute(element, "periodicity") ? XMLUtil.getString(element, "periodicity") : null;
			}
		}

		/** The fixed element, where there is one and it still exists. */
		Optional<Identifiable> getElement() {
			// An objectID of -1 returns empty without any lookup; a positive ID is looked up in
			// the identifiable manager each time.
			return objectID > 0 ? IdentifiableManager.current().getIdentifiableOptional(objectID) : Optional.empty();
		}

		DimensionConfig toContainer() {
			// The element is resolved afresh here, so a removed element yields a null view while
			// grid type, interval and periodicity are kept.
			return new DimensionConfig(gridType, getElement().map(Identifiable::createIdentifiableView).orElse(null), monthInterval,
					periodicity == null ? null : new Periodicity(periodicity));
		}

		LNElement toElement(String tag) {
			LNElement element = new LNElement(tag);
			element.setAttribute("gridType", gridType.name());
			// The oid is left out when there is none, so reading back falls to the -1 default.
			if (objectID > 0) {
				element.setAttribute("oid", XMLUtil.toString(objectID));
			}
			// A NIL interval is left out; the reader turns the missing attribute back into NIL.
			if (!monthInterval.isNIL()) {
				element.setAttribute("monthInterval", Encodings.encodeToXML(monthInterval));
			}
			// The reader keeps this string as it is when the attribute is present, and null
			// otherwise.
			element.setAttribute("periodicity", periodicity);
			return element;
		}
	}
}
