/*
 * Keeps period form block data inside transactions and copies it to and from two other forms:
 * client-side AbstractPeriodFormBlockData objects and XML elements. Each class reads and writes
 * its state through the change manager of Transaction.current(), using numbered field slots rather
 * than its own fields. The nested row classes form a chain: tooltips per period, then double or
 * long values per month, then parameter data for the booked account. generateBlockData and the
 * fill methods rebuild client objects, while getXMLElement and the XML constructors round-trip the
 * same content. Each class's slot base must equal its superclass's field count.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Base for period form blocks that stores only a title. Subclasses supply createInstance and may
 * override fillBlockData and fillXMLElement to carry more content. The default hooks report a
 * valid state, no revalidation need and no changed values, except transactionCategoryChanged.
 */
public abstract class AbstractPersistentPeriodFormBlockData extends DefaultPersistentObject
		implements PersistentPeriodFormBlockData, DefaultObjectGraphMember {
	/**
	 * Backing field for slot 0, written by _ln_setFieldValue. Methods here read the title through
	 * getPersistentField(titleIndex, ...) instead, so they see the value as held for the current
	 * transaction.
	 */
	private java.lang.String title;

	/**
	 * Copies only the title from the client object, writing it through the current transaction's
	 * change manager; subclass constructors copy their own content after this returns.
	 */
	protected AbstractPersistentPeriodFormBlockData(AbstractPeriodFormBlockData form) {
		Transaction transaction = Transaction.current();
		setPersistentField(form.getTitle(), titleIndex, transaction);
	}

	/**
	 * Restores only the "title" attribute; subclass XML constructors read their own children from
	 * the same element after this returns.
	 */
	protected AbstractPersistentPeriodFormBlockData(LNElement elem) {
		loadFromXML(elem);
	}

	@Override
	public final FormBlockData generateBlockData(FormData formData) {
		// Builds the client object in a fixed order: createInstance, then the title, then the
		// fillBlockData hook. formData is cast to PeriodFormData, so any other FormData fails with
		// ClassCastException. Because the method is final, subclasses shape the result only
		// through those two hooks.
		Transaction transaction = Transaction.current();
		AbstractPeriodFormBlockData instance = createInstance();
		instance.setTitle((java.lang.String) getPersistentField(titleIndex, transaction));
		fillBlockData((PeriodFormData) formData, instance);
		return instance;
	}

	/**
	 * Leaves appendTo unchanged by default.
	 */
	@Override
	public void fillSourceJournals(Journal journal, Set<Journal> appendTo) {
	}

	@Override
	public BusinessEventState checkState(FormValueContext context, PersistentPeriodFormParameter periodParameter) {
		// Always valid for any context and parameter; the hooks below likewise answer without
		// inspecting their arguments.
		return BusinessEventState.createValidState();
	}

	@Override
	public boolean revalidate(FormValueContext context, PersistentPeriodFormParameter periodParameter) {
		// Reports that no revalidation is needed, whatever the context.
		return false;
	}

	@Override
	public boolean invertViewValuesChanged(Set<Account> accountsWithChangedInvertViewValues) {
		return false;
	}

	@Override
	public boolean decimalDigitsChanged(Set[] decimalChangedAccounts, int[] oldDigits, int[] newDigits) {
		return false;
	}

	@Override
	public boolean transactionCategoryChanged(Set[] categoryChangedAccounts,
			TransactionCategory[] oldCategories, TransactionCategory newCategory) {
		// Unlike the other change hooks in this class, this default returns true for every input.
		return true;
	}

	@Override
	public void registerOnlyDeltaOrBalanceAccounts(ListenerRegistrationHelper helper) {
		// nothing do do here
	}

	@Override
	public void checkDeltaOrBalanceAccountMoving(AccountUtil.UserMoveAccountHelper helper) {
		// nothing do do here
	}

	protected java.lang.String getTitle() {
		// Reads the title as held for the current transaction, the same path generateBlockData and
		// getXMLElement use.
		Transaction transaction = Transaction.current();
		return (java.lang.String) getPersistentField(titleIndex, transaction);
	}

	protected abstract AbstractPeriodFormBlockData createInstance();

	protected void fillBlockData(PeriodFormData formData, AbstractPeriodFormBlockData instance) {
		// nothing to do here
	}

	protected void fillXMLElement(LNElement xmlElement) {
		// nothing to do here
	}

	/**
	 * General ledgers count unless they are statistic books, and sub-ledgers always count; every
	 * other position model type gives false. For example, a general ledger with isStatisticBook()
	 * true gives false.
	 */
	protected boolean isAutoBooking(ValueHolder valueHolder) {
		FinancialPositionModel model = valueHolder.getPositionModel();
		PositionModelType type = model.getPositionModelType();
		return
				(type == PositionModelType.General_Ledger) ? !((GeneralLedger)model).isStatisticBook()
				: (type == PositionModelType.Sub_Ledger);
	}

	/**
	 * In global mode the parameter's profit center wins, even if it is null. Otherwise the event's
	 * own profit center is passed through unchanged.
	 */
	protected Identifiable getProfitCenter(Identifiable aoEventProfitCenter, PersistentPeriodFormParameter periodParameter) {
		// mode 2: the profit center of the parameter is used
		if (periodParameter.getProfitCenterMode() == PeriodFormParameter.PROFIT_CENTER_MODE_GLOBAL)
			return periodParameter.getProfitCenter();
		else
			return aoEventProfitCenter;
	}

	/**
	 * Same choice as the two-argument overload, but a null result falls back to the accounting
	 * area of the context. So in global mode with no profit center set on the parameter, the
	 * accounting area is returned.
	 */
	protected Identifiable getProfitCenter(Identifiable aoEventProfitCenter, PersistentPeriodFormParameter periodParameter,
			FormServerValueContext context) {
		Identifiable profitCenter = getProfitCenter(aoEventProfitCenter, periodParameter);
		if (profitCenter != null)
			return profitCenter;
		else
			return context.getAccountingArea();
	}

	// XML serializer
	@Override
	public LNElement getXMLElement(java.lang.String elemName) {
		// Writes the title as the "title" attribute, then lets fillXMLElement add subclass content
		// to the same element. The loading constructor reads back only the title.
		Transaction transaction = Transaction.current();
		LNElement xml = new LNElement(elemName);
		xml.setAttribute("title", XMLUtil.toString((java.lang.String) getPersistentField(titleIndex, transaction)));
		fillXMLElement(xml);
		return xml;
	}

	/**
	 * Writes through the change manager, so it must run inside a current transaction like every
	 * other accessor here.
	 */
	private void loadFromXML(LNElement xmlElement) {
		Transaction transaction = Transaction.current();
		setPersistentField(XMLUtil.getString(xmlElement, "title"), titleIndex, transaction);
	}

/* imdb start */

	private static int titleIndex = 0;
	private static int unusedIndex = 1;

	/**
	 * Slot-indexed read of the raw field for the persistence layer. Only slot 0 exists; any other
	 * index throws IllegalStateException.
	 */
	public Object _ln_getFieldValue(int index) {
		switch(index) {
		case 0:
			return this.title;
		}
		throw new IllegalStateException("wrong index: "+index);
	}
	/**
	 * Slot-indexed write used by the persistence layer to install values. Only index 0 is
	 * accepted; the value must be a String or the cast throws.
	 */
	public void _ln_setFieldValue(int index, Object value) {
		switch(index) {
		case 0:
			this.title = (java.lang.String)value;
			return;
		}
		throw new IllegalStateException("wrong index: "+index);
	}
	@Override
	public int _ln_getFieldCount() { return 1; }
	public String _ln_getFieldName(int index) {
		switch(index) {
		case 0:
			return "title";
		}
		throw new IllegalStateException("wrong index: "+index);
	}
	/**
	 * Slot 0 is reported as not swapped.
	 */
	public boolean _ln_isSwappedField(int index) {
		switch(index) {
		case 0:
			return false;
		}
		throw new IllegalStateException("wrong index: "+index);
	}

	/**
	 * Slot = 0 + offset: this class's persistent fields start at slot 0, so titleIndex 0 maps to
	 * slot 0.
	 */
	private Object getPersistentField(int offset, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, 0 + offset, transaction);
	}
	private void setPersistentField(Object value, int offset, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, 0 + offset, value, transaction);
	}
	/**
	 * Swap data is addressed past the superclass's field count. The write helper casts its value
	 * to Data, so a non-Data value throws ClassCastException.
	 */
	private Object getSwapField(int offset, Transaction transaction) {
		return transaction.readSwapData(this, offset + super._ln_getFieldCount());
	}
	private void setSwapField(Object value, int offset, Transaction transaction) {
		transaction.writeSwapData(this, offset + super._ln_getFieldCount(), (Data)value);
	}

	/**
	 * These constructors only hand the element to DefaultPersistentObject; no field is set here.
	 */
	public AbstractPersistentPeriodFormBlockData(LogConstructorElement element) {
		super(element);
	}
	public AbstractPersistentPeriodFormBlockData(InstanceConstructorElement element) {
		super(element);
	}

/* imdb end */

	@Persistent
	public static class TooltipData extends DefaultPersistentObject implements DefaultObjectGraphMember {
		/**
		 * Tooltip text per period, keyed by the string form Period.makePersistent() gives. fill
		 * turns the keys back into Period objects with PeriodFactory.createPeriod. An empty map is
		 * installed in both content constructors before any entry is added.
		 */
		private PersistentMap<java.lang.String,java.lang.String> periodToTooltipMap;

		public TooltipData(AbstractPeriodFormBlockData.TooltipData data) {
			Transaction transaction = Transaction.current();
			// The map must exist before the loop puts into it, since every put goes through
			// getPersistentField.
			setPersistentField(new PersistentHashMap(), periodToTooltipMapIndex, transaction);

			// A null client object yields an empty tooltip map, not an exception.
			if (data != null) {
				for (java.util.Map.Entry<Period, java.lang.String> entry : data.getPeriodToTooltipMap().entrySet()) {
					// Periods are stored as their persistent string, so the tooltip map needs no
					// Period objects.
					java.lang.String key = entry.getKey().makePersistent();
					java.lang.String value = entry.getValue();
					((PersistentMap<java.lang.String,java.lang.String>)getPersistentField(periodToTooltipMapIndex, transaction)).put(key, value);
				}
			}
		}

		public TooltipData(LNElement xml) {
			Transaction transaction = Transaction.current();
			// The empty map is set first because loadFromXML puts each parsed tooltip into it.
			setPersistentField(new PersistentHashMap(), periodToTooltipMapIndex, transaction);
			loadFromXML(xml);
		}

		/**
		 * Copies every stored tooltip onto the client object, rebuilding each Period from its
		 * stored string. formData is not read here; subclasses call this first and then add their
		 * own values.
		 */
		public void fill(PeriodFormData formData, AbstractPeriodFormBlockData.TooltipData instance) {
			Transaction transaction = Transaction.current();
			PersistentMap<java.lang.String,java.lang.String> tooltips = (PersistentMap<java.lang.String,java.lang.String>)getPersistentField(periodToTooltipMapIndex, transaction);
			for (java.util.Map.Entry<java.lang.String, java.lang.String> entry : tooltips.entrySet()) {
				Period key = PeriodFactory.createPeriod(entry.getKey());
				java.lang.String value = entry.getValue();
				instance.setTooltip(key, value);
			}
		}

		/**
		 * Package-private lookup by the persistent period string, for example
		 * month.makePersistent() in DefaultLongRowData.getDescription. It returns null when no
		 * tooltip was stored for that key.
		 */
		java.lang.String getTooltip(java.lang.String period) {
			Transaction transaction = Transaction.current();
			return ((PersistentMap<java.lang.String,java.lang.String>)getPersistentField(periodToTooltipMapIndex, transaction)).get(period);
		}

		// XML serializer
		@Override
		public LNElement getXMLElement(java.lang.String elemName) {
			// Emits one "Tooltip" child per entry, with "period" and "tooltip" attributes.
			// Subclass serializers call this first and then append their own children.
			Transaction transaction = Transaction.current();
			LNElement xml = new LNElement(elemName);
			PersistentMap<java.lang.String,java.lang.String> tooltips = (PersistentMap<java.lang.String,java.lang.String>)getPersistentField(periodToTooltipMapIndex, transaction);
			for (java.util.Map.Entry<java.lang.String, java.lang.String> entry : tooltips.entrySet()) {
				java.lang.String key = entry.getKey();
				java.lang.String value = entry.getValue();
				LNElement kv = new LNElement("Tooltip");
				kv.setAttribute("period", XMLUtil.toString(key));
				kv.setAttribute("tooltip", XMLUtil.toString(value));
				xml.addChild(kv);
			}
			return xml;
		}

		/**
		 * Keys are stored exactly as read from the "period" attribute; they are only parsed into
		 * Period objects later, in fill. Duplicate periods keep the last tooltip read.
		 */
		private void loadFromXML(LNElement xmlElement) {
			Transaction transaction = Transaction.current();
			List<LNElement> children = xmlElement.getChildren("Tooltip");
			for (LNElement child : children) {
				java.lang.String key = XMLUtil.getString(child, "period");
				java.lang.String value = XMLUtil.getString(child, "tooltip");
				((PersistentMap<java.lang.String,java.lang.String>)getPersistentField(periodToTooltipMapIndex, transaction)).put(key, value);
			}
		}

/* imdb start */

		private static int periodToTooltipMapIndex = 0;
		private static int unusedIndex = 1;

		/**
		 * Only slot 0, the tooltip map, exists here; the row subclasses number their own fields
		 * after it.
		 */
		public Object _ln_getFieldValue(int index) {
			switch(index) {
			case 0:
				return this.periodToTooltipMap;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		/**
		 * Installs the raw tooltip map for slot 0; other indices throw IllegalStateException.
		 */
		public void _ln_setFieldValue(int index, Object value) {
			switch(index) {
			case 0:
				this.periodToTooltipMap = (PersistentMap<java.lang.String,java.lang.String>)value;
				return;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public int _ln_getFieldCount() { return 1; }
		public String _ln_getFieldName(int index) {
			switch(index) {
			case 0:
				return "periodToTooltipMap";
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		public boolean _ln_isSwappedField(int index) {
			switch(index) {
			case 0:
				return false;
			}
			throw new IllegalStateException("wrong index: "+index);
		}

		private Object getPersistentField(int offset, Transaction transaction) {
			// Slot = 0 + offset, the same numbering as the outer class, because TooltipData has no
			// persistent superclass fields.
			return _ln_getChangeManager(transaction).getFieldValue(this, 0 + offset, transaction);
		}
		private void setPersistentField(Object value, int offset, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, 0 + offset, value, transaction);
		}
		/**
		 * The swap helpers place data after super's field count and, on write, cast the value to
		 * Data.
		 */
		private Object getSwapField(int offset, Transaction transaction) {
			return transaction.readSwapData(this, offset + super._ln_getFieldCount());
		}
		private void setSwapField(Object value, int offset, Transaction transaction) {
			transaction.writeSwapData(this, offset + super._ln_getFieldCount(), (Data)value);
		}

		/**
		 * Persistence-layer constructors; both pass the element to DefaultPersistentObject and set
		 * no field.
		 */
		public TooltipData(LogConstructorElement element) {
			super(element);
		}
		public TooltipData(InstanceConstructorElement element) {
			super(element);
		}

/* imdb end */

	}

	/**
	 * Adds a month-to-double map on top of the tooltips. Months are stored as Month.toPersistent()
	 * integers, and zero values are not kept.
	 */
	public static class DoubleRowData extends TooltipData implements DefaultObjectGraphMember {
		/**
		 * Raw backing for slot 1 (TooltipData's single slot comes first); methods read it through
		 * getPersistentField2.
		 */
		private PersistentMap<java.lang.Integer,java.lang.Double> monthToValueMap;

		/**
		 * Unlike TooltipData, this constructor needs a non-null data object because it iterates
		 * data's month map after the superclass copy.
		 */
		public DoubleRowData(AbstractPeriodFormBlockData.DoubleRowData data) {
			super(data);
			Transaction transaction = Transaction.current();
			setPersistentField2(new PersistentHashMap(), monthToValueMapIndex, transaction);

			for (java.util.Map.Entry<Month, java.lang.Double> entry : data.getMonthToValueMap().entrySet()) {
				// Months are stored as their persistent integer, so fill rebuilds them with
				// MonthFactory.createMonth.
				java.lang.Integer key = entry.getKey().toPersistent();
				java.lang.Double value = entry.getValue();
				((PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(monthToValueMapIndex, transaction)).put(key, value);
			}
		}

		/**
		 * Order matters: super reads the tooltips, then the empty value map is installed, then
		 * loadFromXML2 fills it.
		 */
		public DoubleRowData(LNElement xml) {
			super(xml);
			Transaction transaction = Transaction.current();
			setPersistentField2(new PersistentHashMap(), monthToValueMapIndex, transaction);
			loadFromXML2(xml);
		}

		/**
		 * Tooltips are copied first through super.fill, then each stored month value is set on the
		 * client row.
		 */
		public void fill(PeriodFormData formData, AbstractPeriodFormBlockData.DoubleRowData instance) {
			Transaction transaction = Transaction.current();
			super.fill(formData, instance);
			PersistentMap<java.lang.Integer,java.lang.Double> values = (PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(monthToValueMapIndex, transaction);
			for (java.util.Map.Entry<java.lang.Integer, java.lang.Double> entry : values.entrySet()) {
				Month key = MonthFactory.createMonth(entry.getKey().intValue());
				java.lang.Double value = entry.getValue();
				instance.setValue(key, value);
			}
		}

		/**
		 * An absent month reads as 0.0. The int argument is boxed to an Integer key, matching the
		 * keys toPersistent produces.
		 */
		public double getValue(int month) {
			Transaction transaction = Transaction.current();
			Double value = ((PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(DoubleRowData.monthToValueMapIndex, transaction)).get(month);
			return value != null ? value : 0d;
		}

		/**
		 * If value is {@code 0.0}, removes entry instead of storing {@code 0.0}.
		 *
		 * @return {@code true} if the stored value for the given month has been changed.
		 */
		public boolean setValue(Month month, double value) {
			// Absent entries count as 0.0, so zero is never stored. For example: stored 5.0 and
			// new 0.0 removes the entry and returns true; absent and new 0.0 returns false; stored
			// 5.0 and new 3.5 puts 3.5 and returns true.
			Transaction transaction = Transaction.current();
			java.lang.Integer key = month.toPersistent();
			double current = ((PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(monthToValueMapIndex, transaction)).get(key) != null
					? ((PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(monthToValueMapIndex, transaction)).get(key).doubleValue() : 0.0;
			if (current == value)
				return false;
			if (value == 0.0) {
				((PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(monthToValueMapIndex, transaction)).remove(key);
				return true;
			}
			((PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(monthToValueMapIndex, transaction)).put(key, value);
			return true;
		}

		/**
		 * Wraps the stored map with CollectionUtil.unmodifiableMap; change values through
		 * setValue, which also keeps the no-zero rule.
		 */
		public Map<java.lang.Integer,java.lang.Double> getValueMap() {
			Transaction transaction = Transaction.current();
			PersistentMap<java.lang.Integer,java.lang.Double> values = (PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(monthToValueMapIndex, transaction);
			return CollectionUtil.unmodifiableMap(values);
		}

		// XML serializer
		@Override
		public LNElement getXMLElement(java.lang.String elemName) {
			// The tooltip children come from super first, then one "Value" child per month with
			// "month" and "value" attributes.
			Transaction transaction = Transaction.current();
			LNElement xml = super.getXMLElement(elemName);
			PersistentMap<java.lang.Integer,java.lang.Double> values = (PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(monthToValueMapIndex, transaction);
			for (java.util.Map.Entry<java.lang.Integer, java.lang.Double> entry : values.entrySet()) {
				java.lang.Integer month = entry.getKey();
				java.lang.Double value = entry.getValue();
				LNElement kv = new LNElement("Value");
				kv.setAttribute("month", XMLUtil.toString(month.intValue()));
				kv.setAttribute("value", XMLUtil.toString(value.doubleValue()));
				xml.addChild(kv);
			}
			return xml;
		}

		/**
		 * Each parsed month and value is boxed into the map as read, with no zero filtering, so a
		 * stored 0.0 from XML stays until setValue or fill changes it.
		 */
		private void loadFromXML2(LNElement xmlElement) {
			Transaction transaction = Transaction.current();
			List<LNElement> children = xmlElement.getChildren("Value");
			for (LNElement child : children) {
				int month = XMLUtil.getInteger(child, "month");
				double value = XMLUtil.getDouble(child, "value");
				((PersistentMap<java.lang.Integer,java.lang.Double>)getPersistentField2(DoubleRowData.monthToValueMapIndex, transaction)).put(month, value);
			}
		}

/* imdb start */

		private static int monthToValueMapIndex = 0;
		private static int unusedIndex2 = 1;

		/**
		 * Indices below super's count go to TooltipData, and the rest are shifted. Example: index
		 * 1 minus 1 gives case 0, the month map.
		 */
		@Override
		public Object _ln_getFieldValue(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_getFieldValue(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return this.monthToValueMap;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public void _ln_setFieldValue(int index, Object value) {
			if(index < super._ln_getFieldCount()) { super._ln_setFieldValue(index,value); return; }
			switch(index - super._ln_getFieldCount()) {
			case 0:
				this.monthToValueMap = (PersistentMap<java.lang.Integer,java.lang.Double>)value;
				return;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public int _ln_getFieldCount() { return super._ln_getFieldCount() + 1; }
		@Override
		public String _ln_getFieldName(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_getFieldName(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return "monthToValueMap";
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public boolean _ln_isSwappedField(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_isSwappedField(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return false;
			}
			throw new IllegalStateException("wrong index: "+index);
		}

		/**
		 * Slot = 1 + offset, where 1 is TooltipData's field count. It must change if TooltipData
		 * gains a field.
		 */
		private Object getPersistentField2(int offset, Transaction transaction) {
			return _ln_getChangeManager(transaction).getFieldValue(this, 1 + offset, transaction);
		}
		private void setPersistentField2(Object value, int offset, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, 1 + offset, value, transaction);
		}
		/**
		 * Swap helpers address data after super's field count; the write casts to Data.
		 */
		private Object getSwapField3(int offset, Transaction transaction) {
			return transaction.readSwapData(this, offset + super._ln_getFieldCount());
		}
		private void setSwapField3(Object value, int offset, Transaction transaction) {
			transaction.writeSwapData(this, offset + super._ln_getFieldCount(), (Data)value);
		}

		/**
		 * Persistence-layer constructors; no fields are initialised here.
		 */
		public DoubleRowData(LogConstructorElement element) {
			super(element);
		}
		public DoubleRowData(InstanceConstructorElement element) {
			super(element);
		}

/* imdb end */

	}

	/**
	 * Adds parameter data to the double row; the getters below read it from the current
	 * transaction.
	 */
	public static class DefaultDoubleRowData extends AbstractPersistentPeriodFormBlockData.DoubleRowData implements DefaultObjectGraphMember {
		/**
		 * Raw backing for slot 2, after the tooltip map and the month map.
		 */
		private PersistentFormBlockData.DefaultParameterData<LegalEntityPartnerItem> parameterData;

		/**
		 * Tooltips and values are copied by the superclass chain; then the client's parameter data
		 * is wrapped in a new persistent DefaultParameterData.
		 */
		public DefaultDoubleRowData(AbstractPeriodFormBlockData.DefaultDoubleRowData data) {
			super(data);
			Transaction transaction = Transaction.current();
			setPersistentField3(new PersistentFormBlockData.DefaultParameterData(data.getParameterData()), parameterDataIndex, transaction);
		}

		/**
		 * No transaction is fetched here; loadFromXML3 does that when it stores the parameter
		 * data.
		 */
		public DefaultDoubleRowData(LNElement xml) {
			super(xml);
			loadFromXML3(xml);
		}

		@Override
		public void fill(PeriodFormData formData, AbstractPeriodFormBlockData.DoubleRowData instance) {
			// The client row must be a DefaultDoubleRowData: the assert documents that, and the
			// cast below throws ClassCastException when assertions are off. The parameter data is
			// filled after tooltips and values.
			Transaction transaction = Transaction.current();
			super.fill(formData, instance);
			assert instance instanceof AbstractPeriodFormBlockData.DefaultDoubleRowData;
			((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction))
					.fill(((AbstractPeriodFormBlockData.DefaultDoubleRowData)instance).getParameterData());
		}

		/**
		 * Every getter below reads the parameter data from the current transaction and forwards
		 * the call to it.
		 */
		public ValueHolder getValueHolder() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction)).getValueHolder();
		}

		public BookableAccount getBookableValueHolder() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction)).getBookableValueHolder();
		}

		public java.lang.String getLabel() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction)).getLabel();
		}

		public ProfitCenter getProfitCenter() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction)).getProfitCenter();
		}

		public LegalEntityPartnerItem getLegalEntityPartner() {
			Transaction transaction = Transaction.current();
			// The stored partner is cast to LegalEntityPartnerItem, the type this row declares for
			// its parameter data.
			return (LegalEntityPartnerItem)((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction)).getLegalEntityPartner();
		}

		public TransactionType getTransactionTypeToBook() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction)).getTransactionTypeToBook();
		}

		public PersistentFormBlockData.DefaultParameterData getParameterData() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction));
		}

		// XML serializer
		@Override
		public LNElement getXMLElement(java.lang.String elemName) {
			// The parameter data goes into a nested "ParameterData" child after the tooltip and
			// value children, the layout loadFromXML3 looks for first.
			Transaction transaction = Transaction.current();
			LNElement xml = super.getXMLElement(elemName);
			xml.addChild(((PersistentFormBlockData.DefaultParameterData)getPersistentField3(parameterDataIndex, transaction)).getXMLElement("ParameterData"));
			return xml;
		}

		private void loadFromXML3(LNElement xmlElement) {
			Transaction transaction = Transaction.current();
			LNElement child = xmlElement.getChild("ParameterData");
			// without a ParameterData child the parameters are read from the element itself
			LNElement parameterElement = child != null ? child : xmlElement;
			// The persistent parameter data is built straight from the chosen element.
			setPersistentField3(new PersistentFormBlockData.DefaultParameterData(parameterElement), parameterDataIndex, transaction);
		}

/* imdb start */

		private static int parameterDataIndex = 0;
		private static int unusedIndex3 = 1;

		@Override
		public Object _ln_getFieldValue(int index) {
			// Example: index 2 minus DoubleRowData's count of 2 gives case 0, the parameter data;
			// lower indices go up the chain.
			if(index < super._ln_getFieldCount()) return super._ln_getFieldValue(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return this.parameterData;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public void _ln_setFieldValue(int index, Object value) {
			if(index < super._ln_getFieldCount()) { super._ln_setFieldValue(index,value); return; }
			switch(index - super._ln_getFieldCount()) {
			case 0:
				this.parameterData = (PersistentFormBlockData.DefaultParameterData<LegalEntityPartnerItem>)value;
				return;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public int _ln_getFieldCount() { return super._ln_getFieldCount() + 1; }
		@Override
		public String _ln_getFieldName(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_getFieldName(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return "parameterData";
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public boolean _ln_isSwappedField(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_isSwappedField(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return false;
			}
			throw new IllegalStateException("wrong index: "+index);
		}

		private Object getPersistentField3(int offset, Transaction transaction) {
			// Slot = 2 + offset, because DoubleRowData holds slots 0 and 1.
			return _ln_getChangeManager(transaction).getFieldValue(this, 2 + offset, transaction);
		}
		private void setPersistentField3(Object value, int offset, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, 2 + offset, value, transaction);
		}
		private Object getSwapField4(int offset, Transaction transaction) {
			return transaction.readSwapData(this, offset + super._ln_getFieldCount());
		}
		private void setSwapField4(Object value, int offset, Transaction transaction) {
			transaction.writeSwapData(this, offset + super._ln_getFieldCount(), (Data)value);
		}

		/**
		 * Persistence-layer constructors; no fields are initialised here.
		 */
		public DefaultDoubleRowData(LogConstructorElement element) {
			super(element);
		}
		public DefaultDoubleRowData(InstanceConstructorElement element) {
			super(element);
		}

/* imdb end */

	}

	/**
	 * Month-to-long row beside DoubleRowData; both sit directly on TooltipData, so both number
	 * their slots from 1. A storeAll flag decides whether zero values are kept.
	 */
	public static class LongRowData extends TooltipData implements DefaultObjectGraphMember {
		private PersistentMap<java.lang.Integer,java.lang.Long> monthToValueMap;
		/**
		 * When false, a zero value is never stored; when true, zeros are stored like other values.
		 * It is backed by slot 2.
		 */
		private boolean storeAll;

		/**
		 * Needs a non-null data object: its storeAll flag and month map are read after the tooltip
		 * copy.
		 */
		public LongRowData(AbstractPeriodFormBlockData.LongRowData data) {
			super(data);
			Transaction transaction = Transaction.current();
			setPersistentField4(new PersistentHashMap(), monthToValueMapIndex, transaction);
			setPersistentField4(Boolean.valueOf(data.isStoreAll()), storeAllIndex, transaction);

			for (java.util.Map.Entry<Month, java.lang.Long> entry : data.getMonthToValueMap().entrySet()) {
				java.lang.Integer key = entry.getKey().toPersistent();
				java.lang.Long value = entry.getValue();
				((PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction)).put(key, value);
			}
		}

		/**
		 * storeAll is not set here; loadFromXML4 sets it, defaulting to false when the attribute
		 * is missing.
		 */
		public LongRowData(LNElement xml) {
			super(xml);
			Transaction transaction = Transaction.current();
			setPersistentField4(new PersistentHashMap(), monthToValueMapIndex, transaction);
			loadFromXML4(xml);
		}

		public void fill(PeriodFormData formData, AbstractPeriodFormBlockData.LongRowData instance) {
			Transaction transaction = Transaction.current();
			super.fill(formData, instance);
			// storeAll is read as a Boolean and unboxed, so both content constructors must have
			// set it.
			boolean storeAllValues = ((java.lang.Boolean)getPersistentField4(storeAllIndex, transaction)).booleanValue();
			instance.setStoreAll(storeAllValues);
			PersistentMap<java.lang.Integer,java.lang.Long> values = (PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction);
			for (java.util.Map.Entry<java.lang.Integer, java.lang.Long> entry : values.entrySet()) {
				Month key = MonthFactory.createMonth(entry.getKey().intValue());
				java.lang.Long value = entry.getValue();
				instance.setValue(key, value);
			}
		}

		/**
		 * An absent month reads as 0; a stored 0 (possible with storeAll) reads the same.
		 */
		public long getValue(int month) {
			Transaction transaction = Transaction.current();
			Long value = ((PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction)).get(month);
			return value != null ? value : 0L;
		}

		/**
		 * If {@code storeAll} is {@code false}, and {@code value} is {@code 0}, removes entry instead of storing {@code 0}.
		 *
		 * @return {@code true} if the stored value for the given month has been changed.
		 */
		public boolean setValue(Month month, long value) {
			// Traces with storeAll false: absent and 0 returns false; stored 7 and 0 removes the
			// entry, true. With storeAll true: absent and 0 puts 0, true; stored 7 and 0 puts 0,
			// true. A stored value equal to the new one always returns false.
			Transaction transaction = Transaction.current();
			java.lang.Integer key = month.toPersistent();
			java.lang.Long current = ((PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction)).get(key);
			if (current == null) {
				if (!((Boolean)getPersistentField4(storeAllIndex, transaction)).booleanValue() && value == 0L)
					return false;
			} else if (current.longValue() == value) {
				return false;
			}
			if (value == 0L && !((Boolean)getPersistentField4(storeAllIndex, transaction)).booleanValue()) {
				((PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction)).remove(key);
				return true;
			}
			((PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction)).put(key, value);
			return true;
		}

		/**
		 * Wraps the stored map with CollectionUtil.unmodifiableMap; change values through setValue
		 * so storeAll is honoured.
		 */
		public Map<java.lang.Integer,java.lang.Long> getValueMap() {
			Transaction transaction = Transaction.current();
			PersistentMap<java.lang.Integer,java.lang.Long> values = (PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction);
			return CollectionUtil.unmodifiableMap(values);
		}

		/**
		 * Negates each non-zero value in place through entry.setValue. Zero and null entries are
		 * skipped, so a row holding only zeros reports false. Example: {1: 100, 2: 0} becomes {1:
		 * -100, 2: 0} and returns true.
		 */
		public boolean invertAllValues() {
			Transaction transaction = Transaction.current();
			boolean changed = false;
			PersistentMap<java.lang.Integer,java.lang.Long> values = (PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction);
			for (java.util.Map.Entry<java.lang.Integer, java.lang.Long> entry : values.entrySet()) {
				java.lang.Long value = entry.getValue();
				if (value == null || value.longValue() == 0L)
					continue;
				entry.setValue(-value);
				changed = true;
			}
			return changed;
		}

		/**
		 * Converts all non-zero monthly values from {@code oldDigits} to {@code newDigits} decimal digits.
		 *
		 * @return {@code true} if any value has been converted.
		 */
		public boolean decimalDigitsChanged(int oldDigits, int newDigits) {
			// Zero and null entries are skipped, as in invertAllValues, so they stay as stored and
			// do not count as a change. Each other entry is replaced with MathUtil.convertLegacy's
			// result for the digit pair.
			Transaction transaction = Transaction.current();
			boolean changed = false;
			PersistentMap<java.lang.Integer,java.lang.Long> values = (PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction);
			for (java.util.Map.Entry<java.lang.Integer, java.lang.Long> entry : values.entrySet()) {
				java.lang.Long value = entry.getValue();
				if (value == null || value.longValue() == 0L)
					continue;
				entry.setValue(MathUtil.convertLegacy(value, oldDigits, newDigits));
				changed = true;
			}
			return changed;
		}

		// XML serializer
		@Override
		public LNElement getXMLElement(java.lang.String elemName) {
			// storeAll becomes an attribute of the row element itself, followed by the tooltip
			// children from super and one "Value" child per month.
			Transaction transaction = Transaction.current();
			LNElement xml = super.getXMLElement(elemName);
			boolean storeAllValues = ((java.lang.Boolean)getPersistentField4(storeAllIndex, transaction)).booleanValue();
			xml.setAttribute("storeAll", XMLUtil.toString(storeAllValues));
			PersistentMap<java.lang.Integer,java.lang.Long> values = (PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(monthToValueMapIndex, transaction);
			for (java.util.Map.Entry<java.lang.Integer, java.lang.Long> entry : values.entrySet()) {
				java.lang.Integer month = entry.getKey();
				java.lang.Long value = entry.getValue();
				LNElement kv = new LNElement("Value");
				kv.setAttribute("month", XMLUtil.toString(month.intValue()));
				kv.setAttribute("value", XMLUtil.toString(value.longValue()));
				xml.addChild(kv);
			}
			return xml;
		}

		/**
		 * storeAll must be stored before the values so fill and setValue find a Boolean in slot 2.
		 * Values are put as read, so zeros from XML are kept even when storeAll is false.
		 */
		private void loadFromXML4(LNElement xmlElement) {
			Transaction transaction = Transaction.current();
			boolean storeAllValues = XMLUtil.getBoolean(xmlElement, "storeAll", false);
			setPersistentField4(Boolean.valueOf(storeAllValues), storeAllIndex, transaction);
			List<LNElement> children = xmlElement.getChildren("Value");
			for (LNElement child : children) {
				int month = XMLUtil.getInteger(child, "month");
				long value = XMLUtil.getLong(child, "value");
				((PersistentMap<java.lang.Integer,java.lang.Long>)getPersistentField4(LongRowData.monthToValueMapIndex, transaction)).put(month, value);
			}
		}

/* imdb start */

		private static int monthToValueMapIndex = 0;
		/**
		 * Offset 1 plus the base of 1 puts storeAll in slot 2.
		 */
		private static int storeAllIndex = 1;
		private static int unusedIndex4 = 2;

		@Override
		public Object _ln_getFieldValue(int index) {
			// Example: index 2 minus TooltipData's count of 1 gives case 1, storeAll; index 1
			// gives case 0, the month map.
			if(index < super._ln_getFieldCount()) return super._ln_getFieldValue(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return this.monthToValueMap;
			case 1:
				return this.storeAll;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public void _ln_setFieldValue(int index, Object value) {
			if(index < super._ln_getFieldCount()) { super._ln_setFieldValue(index,value); return; }
			switch(index - super._ln_getFieldCount()) {
			case 0:
				this.monthToValueMap = (PersistentMap<java.lang.Integer,java.lang.Long>)value;
				return;
			case 1:
				// The value is unboxed, so the slot must hold a Boolean; null throws
				// NullPointerException.
				this.storeAll = ((java.lang.Boolean)value).booleanValue();
				return;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public int _ln_getFieldCount() { return super._ln_getFieldCount() + 2; }
		@Override
		public String _ln_getFieldName(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_getFieldName(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return "monthToValueMap";
			case 1:
				return "storeAll";
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public boolean _ln_isSwappedField(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_isSwappedField(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return false;
			case 1:
				return false;
			}
			throw new IllegalStateException("wrong index: "+index);
		}

		private Object getPersistentField4(int offset, Transaction transaction) {
			// Slot = 1 + offset, as in DoubleRowData, because LongRowData also extends TooltipData
			// directly: slots 1 and 2.
			return _ln_getChangeManager(transaction).getFieldValue(this, 1 + offset, transaction);
		}
		private void setPersistentField4(Object value, int offset, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, 1 + offset, value, transaction);
		}
		private Object getSwapField5(int offset, Transaction transaction) {
			return transaction.readSwapData(this, offset + super._ln_getFieldCount());
		}
		private void setSwapField5(Object value, int offset, Transaction transaction) {
			transaction.writeSwapData(this, offset + super._ln_getFieldCount(), (Data)value);
		}

		/**
		 * Persistence-layer constructors; no fields are initialised here.
		 */
		public LongRowData(LogConstructorElement element) {
			super(element);
		}
		public LongRowData(InstanceConstructorElement element) {
			super(element);
		}

/* imdb end */

	}

	/**
	 * Long row with parameter data, generic over the partner type. It also answers which tooltip
	 * describes a booking entry for a month.
	 */
	public static class DefaultLongRowData<E extends LegalEntityPartner> extends AbstractPersistentPeriodFormBlockData.LongRowData implements DefaultObjectGraphMember {
		/**
		 * Raw backing for slot 3, after the tooltip map, the month map and storeAll.
		 */
		private PersistentFormBlockData.DefaultParameterData<E> parameterData;

		/**
		 * The superclass chain copies tooltips, storeAll and values first; then the client's
		 * parameter data is wrapped.
		 */
		public DefaultLongRowData(AbstractPeriodFormBlockData.DefaultLongRowData data) {
			super(data);
			Transaction transaction = Transaction.current();
			setPersistentField5(new PersistentFormBlockData.DefaultParameterData(data.getParameterData()), parameterDataIndex, transaction);
		}

		/**
		 * No transaction is fetched here; loadFromXML5 does that when it stores the parameter
		 * data.
		 */
		public DefaultLongRowData(LNElement xml) {
			super(xml);
			loadFromXML5(xml);
		}

		@Override
		public void fill(PeriodFormData formData, AbstractPeriodFormBlockData.LongRowData instance) {
			// The client row must be a DefaultLongRowData, as the assert states; otherwise the
			// cast below throws ClassCastException. The parameter data is filled after tooltips,
			// storeAll and values.
			Transaction transaction = Transaction.current();
			super.fill(formData, instance);
			assert instance instanceof AbstractPeriodFormBlockData.DefaultLongRowData;
			((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction))
					.fill(((AbstractPeriodFormBlockData.DefaultLongRowData)instance).getParameterData());
		}

		public ValueHolder getValueHolder() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction)).getValueHolder();
		}

		/**
		 * Returns null unless three things hold: the value holder is a BookableAccount, the
		 * partner is null or a LegalEntityPartnerItem, and ValueDescriptionUtil matches the entry
		 * against that account, partner and multiplier. When all hold, the month's tooltip is
		 * returned, which may itself be null.
		 */
		@Nullable
		public String getDescription(BookingEntry be, Month month, long invertViewMultiplier) {
			if (!(getValueHolder() instanceof BookableAccount))
				return null;
			if (getLegalEntityPartner() == null || (getLegalEntityPartner() instanceof LegalEntityPartnerItem)) {
				if (!ValueDescriptionUtil.isBookingEntryEqualsWithoutTransactionTypeCheck(be, (BookableAccount)getValueHolder(),
						(LegalEntityPartnerItem)getLegalEntityPartner(), invertViewMultiplier))
					return null;
			} else {
				return null;
			}
			return getTooltip(month.makePersistent());
		}

		/**
		 * Each flag negates once, so both set cancel out. Example: 100 with accountInverted only
		 * gives -100; with both flags it gives 100.
		 */
		long applyInversions(long value, boolean accountInverted, boolean revertInversion) {
			if (accountInverted)
				value = -value;
			if (revertInversion)
				value = -value;

			return value;
		}

		/**
		 * An entry with no account counts as not inverted. revertInversion is always false here,
		 * so the value is negated exactly when the account has inverted values.
		 */
		long invertForAccount(BookingEntry be, long value) {
			boolean accountInverted = (be.getAccount() != null && AccountValueAccessBridge.hasInvertedValues(be.getAccount()));
			value = applyInversions(value, accountInverted, false);
			return value;
		}

		/**
		 * Like the getters around it, this reads the parameter data from the current transaction
		 * and forwards the call.
		 */
		public BookableAccount getBookableValueHolder() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction)).getBookableValueHolder();
		}

		public String getLabel() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction)).getLabel();
		}

		public ProfitCenter getProfitCenter() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction)).getProfitCenter();
		}

		public E getLegalEntityPartner() {
			Transaction transaction = Transaction.current();
			// Unchecked cast to E; nothing checks it at runtime here, so a different partner type
			// shows up only where the result is used.
			return (E)((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction)).getLegalEntityPartner();
		}

		public TransactionType getTransactionTypeToBook() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction)).getTransactionTypeToBook();
		}

		public PersistentFormBlockData.DefaultParameterData getParameterData() {
			Transaction transaction = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction));
		}

		// XML serializer
		@Override
		public LNElement getXMLElement(java.lang.String elemName) {
			// Same layout as DefaultDoubleRowData: the "ParameterData" child comes last.
			Transaction transaction = Transaction.current();
			LNElement xml = super.getXMLElement(elemName);
			xml.addChild(((PersistentFormBlockData.DefaultParameterData)getPersistentField5(parameterDataIndex, transaction)).getXMLElement("ParameterData"));
			return xml;
		}

		private void loadFromXML5(LNElement xmlElement) {
			Transaction transaction = Transaction.current();
			LNElement child = xmlElement.getChild("ParameterData");
			// without a ParameterData child the parameters are read from the element itself
			LNElement parameterElement = child != null ? child : xmlElement;
			// The persistent parameter data is built straight from the chosen element.
			setPersistentField5(new PersistentFormBlockData.DefaultParameterData(parameterElement), parameterDataIndex, transaction);
		}

/* imdb start */

		private static int parameterDataIndex = 0;
		private static int unusedIndex5 = 1;

		@Override
		public Object _ln_getFieldValue(int index) {
			// Example: index 3 minus LongRowData's count of 3 gives case 0, the parameter data.
			if(index < super._ln_getFieldCount()) return super._ln_getFieldValue(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return this.parameterData;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public void _ln_setFieldValue(int index, Object value) {
			if(index < super._ln_getFieldCount()) { super._ln_setFieldValue(index,value); return; }
			switch(index - super._ln_getFieldCount()) {
			case 0:
				this.parameterData = (PersistentFormBlockData.DefaultParameterData<E>)value;
				return;
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public int _ln_getFieldCount() { return super._ln_getFieldCount() + 1; }
		@Override
		public String _ln_getFieldName(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_getFieldName(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return "parameterData";
			}
			throw new IllegalStateException("wrong index: "+index);
		}
		@Override
		public boolean _ln_isSwappedField(int index) {
			if(index < super._ln_getFieldCount()) return super._ln_isSwappedField(index);
			switch(index - super._ln_getFieldCount()) {
			case 0:
				return false;
			}
			throw new IllegalStateException("wrong index: "+index);
		}

		private Object getPersistentField5(int offset, Transaction transaction) {
			// Slot = 3 + offset, because LongRowData holds slots 0 to 2.
			return _ln_getChangeManager(transaction).getFieldValue(this, 3 + offset, transaction);
		}
		private void setPersistentField5(Object value, int offset, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, 3 + offset, value, transaction);
		}
		/**
		 * Swap helpers address data after super's field count; the write casts to Data.
		 */
		private Object getSwapField6(int offset, Transaction transaction) {
			return transaction.readSwapData(this, offset + super._ln_getFieldCount());
		}
		private void setSwapField6(Object value, int offset, Transaction transaction) {
			transaction.writeSwapData(this, offset + super._ln_getFieldCount(), (Data)value);
		}

		/**
		 * Persistence-layer constructors; no fields are initialised here.
		 */
		public DefaultLongRowData(LogConstructorElement element) {
			super(element);
		}
		public DefaultLongRowData(InstanceConstructorElement element) {
			super(element);
		}

/* imdb end */

	}

}
