/*
 * Persists a column configuration that adds a highlight flag and a sparkline configuration to the
 * four fields its superclass keeps, inside the ln in-memory database. An instance is built either
 * from a shared container, copying its values, or from an XML element. It is written back out with
 * fillContainerByPersistent or getXMLElement. Both own values are read and written through the
 * current transaction's change manager as field numbers 4 and 5, after the superclass's four, and
 * the _ln_ accessors expose the same numbering.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.summa.shared.container.financialviewconfig.AbsDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;

import java.util.List;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PersistentAbsDiffFinancialViewColumnConfig extends AbstractPersistentDiffFinancialViewColumnConfig
		implements DefaultObjectGraphMember {

	private boolean highlightColumn;

	private PersistentSparklineConfig sparklineConfig;

	private static int highlightColumnIndex = 0;
	private static int sparklineConfigIndex = 1;
	private static int lastFieldIndex = 2;

	/**
	 * Copies the container's highlight flag and a wrapped copy of its sparkline config into fields
	 * 4 and 5 after the superclass constructor has run; cont must be an
	 * AbsDiffFinancialViewColumnConfig or the cast throws ClassCastException.
	 */
	protected PersistentAbsDiffFinancialViewColumnConfig(AbstractFinancialViewColumnConfig cont, List<AbstractFinancialViewColumnConfig> listCont) {
		super(cont, listCont);
		// One transaction is fetched and reused so both writes go to the same transaction.
		Transaction txn = Transaction.current();
		// highlight column
		setPersistentField(((AbsDiffFinancialViewColumnConfig)cont).isHighlightColumn(), highlightColumnIndex, txn);
		// sparkline config
		setPersistentField(new PersistentSparklineConfig(cont.getSparklineConfig()), sparklineConfigIndex, txn);
	}

	/**
	 * The superclass reads its part of the element first, then loadFromXML sets fields 4 and 5.
	 */
	protected PersistentAbsDiffFinancialViewColumnConfig(LNElement element) {
		super(element);
		loadFromXML(element);
	}

	@Override
	public void fillContainerByPersistent(AbstractFinancialViewColumnConfig cont, List<AbstractFinancialViewColumnConfig> listCont) {
		// The superclass fills its values first; the highlight flag and the sparkline container
		// are then read back from fields 4 and 5 of the current transaction.
		Transaction txn = Transaction.current();
		super.fillContainerByPersistent(cont, listCont);
		((AbsDiffFinancialViewColumnConfig)cont).setHighlightColumn(((Boolean)getPersistentField(highlightColumnIndex, txn)).booleanValue());
		cont.setSparklineConfig(((PersistentSparklineConfig)getPersistentField(sparklineConfigIndex, txn)).getSparklineConfigContainer());
	}

	@Override
	public AbstractFinancialViewColumnConfig createDefaultContainer() {
		return AbsDiffFinancialViewColumnConfig.getDefaultContainer();
	}

	/**
	 * Fixed type code for this column kind; the other classes in this package return 6 and 7.
	 */
	@Override
	public byte getType() {
		return 1;
	}

	/**
	 * A missing highlightColumn attribute falls back to false; the SparklineConfig child is handed
	 * to PersistentSparklineConfig together with SparklineConfig.getDefault().
	 */
	void loadFromXML(LNElement element) {
		Transaction txn = Transaction.current();
		// highlight column
		setPersistentField(XMLUtil.getBoolean(element, "highlightColumn", false), highlightColumnIndex, txn);

		// sparkline config
		setPersistentField(new PersistentSparklineConfig(element.getChild("SparklineConfig"), SparklineConfig.getDefault()), sparklineConfigIndex, txn);
	}

	@Override
	public LNElement getXMLElement(String name) {
		Transaction txn = Transaction.current();

		// Extends the superclass element with the same attribute and child names that loadFromXML
		// reads, so a written element can be loaded again.
		LNElement element = super.getXMLElement(name);

		// highlight column
		element.setAttribute("highlightColumn", XMLUtil.toString(((Boolean)getPersistentField(highlightColumnIndex, txn)).booleanValue()));

		// sparkline config
		element.addChild(((PersistentSparklineConfig)getPersistentField(sparklineConfigIndex, txn)).toElement("SparklineConfig"));

		return element;
	}

	// own fields follow the 4 fields of the superclass
	@Override
	public Object _ln_getFieldValue(int i) {
		// Indexes below 4 belong to the superclass; for example i = 5 gives i - 4 = 1 and returns
		// sparklineConfig, while i = 6 or more throws IllegalStateException.
		if (i < 4) {
			return super._ln_getFieldValue(i);
		}
		switch (i - 4) {
			case 0:
				return highlightColumn;
			case 1:
				return sparklineConfig;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public void _ln_setFieldValue(int i, Object value) {
		if (i < 4) {
			super._ln_setFieldValue(i, value);
			return;
		}
		switch (i - 4) {
			case 0:
				// The cast unboxes into a primitive, so a null value throws NullPointerException.
				highlightColumn = (Boolean)value;
				return;
			case 1:
				sparklineConfig = (PersistentSparklineConfig)value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Four superclass fields plus highlightColumn and sparklineConfig; this must stay in step
		// with the +4 offset and the switch cases.
		return 6;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < 4) {
			return super._ln_getFieldName(i);
		}
		switch (i - 4) {
			case 0:
				return "highlightColumn";
			case 1:
				return "sparklineConfig";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// Neither own field is swapped.
		if (i < 4) {
			return super._ln_isSwappedField(i);
		}
		switch (i - 4) {
			case 0:
				return false;
			case 1:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	/**
	 * Turns a local index from the static constants into a global field number by adding 4, so
	 * highlightColumnIndex 0 becomes field 4, which _ln_getFieldValue maps to highlightColumn.
	 */
	private Object getPersistentField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 4, txn);
	}

	private void setPersistentField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 4, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
	}

	/**
	 * Both of these constructors pass the element straight to the superclass and set no own
	 * fields.
	 */
	public PersistentAbsDiffFinancialViewColumnConfig(LogConstructorElement element) {
		super(element);
	}

	public PersistentAbsDiffFinancialViewColumnConfig(InstanceConstructorElement element) {
		super(element);
	}
}
