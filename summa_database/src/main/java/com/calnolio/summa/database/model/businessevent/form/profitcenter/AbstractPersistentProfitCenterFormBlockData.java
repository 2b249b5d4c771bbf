/*
 * Persists a profit-center form block and its rows, and converts them to and from the shared
 * container objects and to and from XML elements. Every persistent field is read and written by
 * slot index through the current transaction's change manager, so each accessor needs a current
 * Transaction. The outer block keeps only a title, and concrete subclasses supply createInstance
 * and may extend the fillBlockData and fillXMLElement hooks. The nested row types form a chain,
 * TooltipData then LongRowData then DefaultLongRowData, and each subclass appends its fields after
 * the slots of its superclass: tooltip map 0, value map 1, storeAll 2, parameter data 3. Each type
 * has a copy constructor from its shared counterpart, a fill method that writes back into one, and
 * an XML constructor that reads what getXMLElement writes.
 */
package com.calnolio.summa.database.model.businessevent.form.profitcenter;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil;
import com.calnolio.summa.database.model.businessevent.form.PersistentFormBlockData;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.AbstractProfitCenterFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormData;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * The base stores only the title and answers the validation and change notifications with fixed
 * defaults, so a subclass that holds amounts or accounts must override the notifications that
 * concern them.
 */
public abstract class AbstractPersistentProfitCenterFormBlockData extends DefaultPersistentObject implements PersistentProfitCenterFormBlockData, DefaultObjectGraphMember
{
	/**
	 * The title lives in slot 0 of the change manager; accessors go through readField, and only
	 * _ln_getFieldValue and _ln_setFieldValue touch this plain field.
	 */
	private java.lang.String title;
	/**
	 * readField adds no offset in this class, so titleIndex 0 is also the absolute slot of the
	 * title.
	 */
	private static int titleIndex = 0;
	private static int nextFieldIndex = 1;
	protected java.lang.String getTitle()
	{
		// The value comes from the transaction's change manager and not from the title field.
		Transaction tx = Transaction.current();
		return (java.lang.String)readField(titleIndex + 0, tx);
	}
	protected abstract AbstractProfitCenterFormBlockData createInstance();
	/**
	 * Copies only the title of the shared block into slot 0; subclasses copy their own data after
	 * this constructor returns.
	 */
	protected AbstractPersistentProfitCenterFormBlockData(final AbstractProfitCenterFormBlockData source)
	{
		Transaction tx = Transaction.current();
		writeField(source.getTitle(), titleIndex + 0, tx);
	}
	/**
	 * Final, so subclasses add data only through fillBlockData, after the title is set. formData
	 * is cast to ProfitCenterFormData, and any other FormData type throws ClassCastException.
	 */
	@Override
	public final FormBlockData generateBlockData(final FormData formData)
	{
		Transaction tx = Transaction.current();
		AbstractProfitCenterFormBlockData ret = this.createInstance();
		ret.setTitle((java.lang.String)readField(titleIndex + 0, tx));
		fillBlockData((ProfitCenterFormData)formData, ret);
		return ret;
	}
	/**
	 * Hook with an empty default, called by generateBlockData after the title is copied.
	 */
	protected void fillBlockData(final ProfitCenterFormData formData, final AbstractProfitCenterFormBlockData data)
	{
	}
	@Override
	public void fillSourceJournals(final Journal testJournal, final Set<Journal> result)
	{
	}
	/**
	 * Reports a valid state for any src and parameter, because the base has no fields to check.
	 */
	@Override
	public BusinessEventState checkState(FormValueContext src, final PersistentProfitCenterFormParameter parameter)
	{
		return BusinessEventState.createValidState();
	}
	@Override
	public boolean revalidate(FormValueContext src, final PersistentProfitCenterFormParameter parameter)
	{
		return false;
	}
	@Override
	public boolean decimalDigitsChanged(final Set[] tenants, final int[] newDecimalDigits, final int[] oldDecimalDigits)
	{
		return false;
	}
	@Override
	public boolean transactionCategoryChanged(final Set[] tenants, final TransactionCategory[] newTransactionCategories, final TransactionCategory oldtransactionCategories)
	{
		return true;
	}
	@Override
	public void registerOnlyDeltaOrBalanceAccounts(ListenerRegistrationHelper helper)
	{
	}
	@Override
	public void checkDeltaOrBalanceAccountMoving(AccountUtil.UserMoveAccountHelper helper)
	{
	}
	/**
	 * Hook called by getXMLElement after the title attribute is set, so subclass attributes and
	 * children go into the same element.
	 */
	protected void fillXMLElement(final LNElement elem)
	{
	}
	@Override
	public final LNElement getXMLElement(final String name)
	{
		Transaction tx = Transaction.current();
		LNElement elem = new LNElement(name);
		elem.setAttribute("title", XMLUtil.toString((java.lang.String)readField(titleIndex + 0, tx)));
		fillXMLElement(elem);
		return elem;
	}
	/**
	 * Reads the "title" attribute that getXMLElement writes.
	 */
	private void restoreTitle(final LNElement source)
	{
		Transaction tx = Transaction.current();
		writeField(XMLUtil.getString(source, "title"), titleIndex + 0, tx);
	}
	/**
	 * Restores only the title; subclasses read their own attributes and children from the same
	 * element after this constructor returns.
	 */
	protected AbstractPersistentProfitCenterFormBlockData(final LNElement source)
	{
		restoreTitle(source);
	}
	/**
	 * Returns true when the value holder is a sub-ledger, or a general ledger as judged by
	 * isGeneralLedger(false); every other value holder gives false.
	 */
	protected boolean isAutoBooking(ValueHolder vh)
	{
		if(  (vh.isSubLedger() == true )
		  || (vh.isGeneralLedger(false) == true) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Maps profit-center object IDs to tooltip texts; as the root of the row chain, its map takes
	 * slot 0 of every LongRowData and DefaultLongRowData.
	 */
	@Persistent
	public static class TooltipData extends DefaultPersistentObject implements DefaultObjectGraphMember
	{
		private PersistentMap<java.lang.Long, java.lang.String> profitCenterToTooltipMap;
		private static int profitCenterToTooltipMapIndex = 0;
		private static int nextFieldIndex = 1;
		/**
		 * A fresh empty map is written first, so slot 0 holds a map even when source is null and
		 * the copy loop is skipped.
		 */
		public TooltipData(final AbstractProfitCenterFormBlockData.TooltipData source)
		{
			Transaction tx = Transaction.current();
			writeField(new PersistentHashMap<>(), profitCenterToTooltipMapIndex, tx);
			if(  (source != null) )
			{
				// Entries are copied one by one into the map read back from slot 0.
				Set<Map.Entry<java.lang.Long,java.lang.String>> sourceEntries = source.getProfitCenterToTooltipMap().entrySet();
				for (Map.Entry<java.lang.Long, java.lang.String> entry : sourceEntries)
				{
					java.lang.Long key = entry.getKey();
					String value = entry.getValue();
					((PersistentMap<java.lang.Long, java.lang.String>)readField(profitCenterToTooltipMapIndex, tx)).put(key, value);
				}
			}
		}
		/**
		 * Looks up by the profit center's object ID and gives null when no tooltip is stored for
		 * it.
		 */
		String getTooltip(ProfitCenter item)
		{
			Transaction tx = Transaction.current();
			{
				return ((PersistentMap<java.lang.Long, java.lang.String>)readField(profitCenterToTooltipMapIndex, tx)).get(item.getObjectID());
			}
		}
		/**
		 * The map must be written before restoreTooltips, which puts every entry into the map it
		 * reads back from slot 0.
		 */
		public TooltipData(final LNElement source)
		{
			Transaction tx = Transaction.current();
			writeField(new PersistentHashMap<>(), profitCenterToTooltipMapIndex, tx);
			restoreTooltips(source);
		}
		/**
		 * Writes each stored tooltip into dest through setTooltip, keyed by profit-center ID.
		 */
		public void fill(final ProfitCenterFormData formData, final AbstractProfitCenterFormBlockData.TooltipData dest)
		{
			Transaction tx = Transaction.current();
			Set<Map.Entry<java.lang.Long,java.lang.String>> mapEntries = ((PersistentMap<java.lang.Long, java.lang.String>)readField(profitCenterToTooltipMapIndex, tx)).entrySet();
			for (Map.Entry<java.lang.Long, java.lang.String> entry : mapEntries)
			{
				java.lang.Long key = entry.getKey();
				String value = entry.getValue();
				dest.setTooltip(key, value);
			}
		}
		@Override
		public LNElement getXMLElement(String name)
		{
			Transaction tx = Transaction.current();
			final LNElement elem = new LNElement(name);
			Set<Map.Entry<java.lang.Long,java.lang.String>> mapEntries = ((PersistentMap<java.lang.Long, java.lang.String>)readField(profitCenterToTooltipMapIndex, tx)).entrySet();
			for (Map.Entry<java.lang.Long, java.lang.String> entry : mapEntries)
			{
				long key = entry.getKey();
				String value = entry.getValue();
				LNElement sub = new LNElement("Tooltip");
				sub.setAttribute("profitCenter", XMLUtil.toString(key));
				sub.setAttribute("tooltip", XMLUtil.toString(value));
				elem.addChild(sub);
			}
			return elem;
		}
		/**
		 * Keys are read with XMLRestoreContext.getObjectID, as in restoreValues. If two children
		 * name the same profit center, the later tooltip replaces the earlier one because put
		 * overwrites.
		 */
		private void restoreTooltips(final LNElement parentElem)
		{
			Transaction tx = Transaction.current();
			final List<LNElement> subElems = parentElem.getChildren("Tooltip");
			for (LNElement subElem : subElems)
			{
				Long profitCenter = XMLRestoreContext.getObjectID(subElem, "profitCenter");
				java.lang.String tooltip = XMLUtil.getString(subElem, "tooltip");
				((PersistentMap<java.lang.Long, java.lang.String>)readField(profitCenterToTooltipMapIndex, tx)).put(profitCenter, tooltip);
			}
		}
		/**
		 * Only index 0 exists here; subclasses forward their lower indices to this method, and any
		 * other index throws IllegalStateException.
		 */
		public Object _ln_getFieldValue(final int index)
		{
			switch(index)
			{
				case 0 : return profitCenterToTooltipMap;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		public void _ln_setFieldValue(final int index, final Object value)
		{
			switch(index)
			{
				case 0 : profitCenterToTooltipMap = (PersistentMap)value;return;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		/**
		 * One field; LongRowData counts its own fields from this slot on.
		 */
		@Override
		public int _ln_getFieldCount()
		{
			return 1;
		}
		public String _ln_getFieldName(final int index)
		{
			switch(index)
			{
				case 0 : return "profitCenterToTooltipMap";
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		/**
		 * The tooltip map is not a swapped field.
		 */
		public boolean _ln_isSwappedField(final int index)
		{
			switch(index)
			{
				case 0 : return false;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		// persistent fields are read and written through the transaction's change manager
		private Object readField(final int index, final Transaction tx)
		{
			return this._ln_getChangeManager(tx).getFieldValue(this, index + 0, tx);
		}
		private void writeField(final Object value, final int index, final Transaction tx)
		{
			this._ln_getChangeManager(tx).setFieldValue(this, index + 0, value, tx);
		}
		/**
		 * Swap slots are counted after the superclass's field count; no field of this class
		 * reports itself as swapped.
		 */
		private Object readSwapField(final int index, final Transaction tx)
		{
			return tx.readSwapData(this, index + super._ln_getFieldCount());
		}
		private void writeSwapField(final Object value, final int index, final Transaction tx)
		{
			tx.writeSwapData(this, index + super._ln_getFieldCount(), (ln.base_data.Data)value);
		}
		/**
		 * These constructors only hand the element to the superclass and write no field, unlike
		 * the copy and XML constructors.
		 */
		public TooltipData(ln.imdb.persistent.LogConstructorElement element)
		{
			super(element);
		}
		public TooltipData(ln.imdb.snapshot.api.InstanceConstructorElement element)
		{
			super(element);
		}
	}
	/**
	 * A value row that also carries parameter data (value holder, bookable account, label, profit
	 * center, partner and transaction type to book) in slot 3, after the three inherited slots.
	 */
	public static class DefaultLongRowData extends LongRowData implements DefaultObjectGraphMember
	{
		private PersistentFormBlockData.DefaultParameterData<LegalEntityPartnerItem> parameterData;
		private static int parameterDataIndex = 0;
		private static int nextFieldIndex = 1;
		/**
		 * super(source) copies tooltips, storeAll and values; the parameter data is then wrapped
		 * in a new DefaultParameterData built from the source's.
		 */
		public DefaultLongRowData(final AbstractProfitCenterFormBlockData.DefaultLongRowData source)
		{
			super(source);
			Transaction tx = Transaction.current();
			writeField(new PersistentFormBlockData.DefaultParameterData(source.getParameterData()), parameterDataIndex, tx);
		}
		/**
		 * The superclass restores tooltips, storeAll and values from the same element before the
		 * parameter data is read.
		 */
		public DefaultLongRowData(final LNElement source)
		{
			super(source);
			restoreParameterData(source);
		}
		@Override
		public void fill(final ProfitCenterFormData formData, final AbstractProfitCenterFormBlockData.LongRowData dest)
		{
			Transaction tx = Transaction.current();
			super.fill(formData, dest);
			if(  (dest instanceof AbstractProfitCenterFormBlockData.DefaultLongRowData) )
			{
				((PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx)).fill(((AbstractProfitCenterFormBlockData.DefaultLongRowData)dest).getParameterData());
			}
			else
			{
				throw new IllegalArgumentException("snh");
			}
		}
		/**
		 * Returns the tooltip of the entry's profit center only when ValueDescriptionUtil matches
		 * the entry to this row's bookable account, partner and valueHolderID without comparing
		 * transaction types; it gives null on a mismatch or when no tooltip is stored.
		 */
		public @Nullable java.lang.String getDescription(final BookingEntry entry, long valueHolderID)
		{
			if(  (ValueDescriptionUtil.isBookingEntryEqualsWithoutTransactionTypeCheck(entry, getBookableValueHolder(), getLegalEntityPartner(), valueHolderID)) )
			{
				return getTooltip(entry.getProfitCenter());
			}
			return null;
		}
		long signedValue(final BookingEntry entry, long value)
		{
			// Only an account with inverted values flips the sign, so 100 becomes -100 there. An
			// entry without an account counts as not inverted, as in the period forms.
			if(  (entry.getAccount() != null && AccountValueAccessBridge.hasInvertedValues(entry.getAccount())) )
			{
				return -value;
			}
			return value;
		}
		/**
		 * Each getter reads the parameter data from slot 3 under the current transaction and
		 * delegates to it.
		 */
		public ValueHolder getValueHolder()
		{
			Transaction tx = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx)).getValueHolder();
		}
		public BookableAccount getBookableValueHolder()
		{
			Transaction tx = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx)).getBookableValueHolder();
		}
		public java.lang.String getLabel()
		{
			Transaction tx = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx)).getLabel();
		}
		public ProfitCenter getProfitCenter()
		{
			Transaction tx = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx)).getProfitCenter();
		}
		public LegalEntityPartnerItem getLegalEntityPartner()
		{
			Transaction tx = Transaction.current();
			// The parameter data is held raw, so the partner is cast to LegalEntityPartnerItem
			// here.
			return (LegalEntityPartnerItem)((PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx)).getLegalEntityPartner();
		}
		public TransactionType getTransactionTypeToBook()
		{
			Transaction tx = Transaction.current();
			return ((PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx)).getTransactionTypeToBook();
		}
		/**
		 * Returns the object held in slot 3.
		 */
		public PersistentFormBlockData.ParameterData getParameterData()
		{
			Transaction tx = Transaction.current();
			return (PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx);
		}
		@Override
		public LNElement getXMLElement(String name)
		{
			Transaction tx = Transaction.current();
			LNElement elem = super.getXMLElement(name);
			elem.addChild(((PersistentFormBlockData.DefaultParameterData)readField(parameterDataIndex, tx)).getXMLElement("ParameterData"));
			return elem;
		}
		/**
		 * Without a "ParameterData" child, the parameter data is read from the row element itself,
		 * so XML that puts these attributes directly on the row still restores.
		 */
		private void restoreParameterData(final LNElement parentElem)
		{
			Transaction tx = Transaction.current();
			LNElement paramElem = parentElem.getChild("ParameterData");
			if(  (paramElem == null) )
			{
				paramElem = parentElem;
			}
			writeField(new PersistentFormBlockData.DefaultParameterData(paramElem), parameterDataIndex, tx);
		}
		// indices below 3 belong to the fields of LongRowData and TooltipData
		@Override
		public Object _ln_getFieldValue(final int index)
		{
			if(  (index < 3) )
			{
				return super._ln_getFieldValue(index);
			}
			// For example index 3 becomes case 0 and gives parameterData, while index 4 throws
			// IllegalStateException.
			switch(index - 3)
			{
				case 0 : return parameterData;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		@Override
		public void _ln_setFieldValue(final int index, final Object value)
		{
			if(  (index < 3) )
			{
				super._ln_setFieldValue(index, value);
				return;
			}
			switch(index - 3)
			{
				case 0 : parameterData = (PersistentFormBlockData.DefaultParameterData)value;return;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		@Override
		public int _ln_getFieldCount()
		{
			// Three inherited fields plus parameterData.
			return 4;
		}
		@Override
		public String _ln_getFieldName(final int index)
		{
			if(  (index < 3) )
			{
				return super._ln_getFieldName(index);
			}
			switch(index - 3)
			{
				case 0 : return "parameterData";
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		@Override
		public boolean _ln_isSwappedField(final int index)
		{
			if(  (index < 3) )
			{
				return super._ln_isSwappedField(index);
			}
			switch(index - 3)
			{
				case 0 : return false;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		private Object readField(final int index, final Transaction tx)
		{
			// The offset of 3 makes parameterDataIndex 0 address slot 3, after the tooltip map,
			// value map and storeAll.
			return this._ln_getChangeManager(tx).getFieldValue(this, index + 3, tx);
		}
		private void writeField(final Object value, final int index, final Transaction tx)
		{
			this._ln_getChangeManager(tx).setFieldValue(this, index + 3, value, tx);
		}
		private Object readSwapField(final int index, final Transaction tx)
		{
			// Swap slots are counted after the superclass's field count; parameterData reports
			// itself as not swapped.
			return tx.readSwapData(this, index + super._ln_getFieldCount());
		}
		private void writeSwapField(final Object value, final int index, final Transaction tx)
		{
			tx.writeSwapData(this, index + super._ln_getFieldCount(), (ln.base_data.Data)value);
		}
		/**
		 * These constructors only hand the element to the superclass and write no field.
		 */
		public DefaultLongRowData(ln.imdb.persistent.LogConstructorElement element)
		{
			super(element);
		}
		public DefaultLongRowData(ln.imdb.snapshot.api.InstanceConstructorElement element)
		{
			super(element);
		}
	}
	/**
	 * Keeps one long value per profit-center object ID. The storeAll flag decides whether a zero
	 * is kept as an entry or removed from the map.
	 */
	public static class LongRowData extends TooltipData implements DefaultObjectGraphMember
	{
		/**
		 * Lives in slot 1; an absent key reads as 0 in getValue.
		 */
		private PersistentMap<java.lang.Long, java.lang.Long> profitCenterToValueMap;
		/**
		 * Lives in slot 2; when false, setValue never keeps a zero entry.
		 */
		private boolean storeAll;
		private static int profitCenterToValueMapIndex = 0;
		private static int storeAllIndex = 1;
		private static int nextFieldIndex = 2;
		/**
		 * Entries are put directly instead of through setValue, so zero values in the source are
		 * kept whatever storeAll says.
		 */
		public LongRowData(final AbstractProfitCenterFormBlockData.LongRowData source)
		{
			super(source);
			Transaction tx = Transaction.current();
			writeField(new PersistentHashMap<>(), profitCenterToValueMapIndex, tx);
			writeField(Boolean.valueOf(source.isStoreAll()), storeAllIndex, tx);
			Set<Map.Entry<java.lang.Long,java.lang.Long>> sourceEntries = source.getProfitCenterToValueMap().entrySet();
			for (Map.Entry<java.lang.Long, java.lang.Long> entry : sourceEntries)
			{
				java.lang.Long key = entry.getKey();
				java.lang.Long value = entry.getValue();
				((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).put(key, value);
			}
		}
		/**
		 * The map must exist in slot 1 before restoreValues puts entries into it.
		 */
		public LongRowData(final LNElement source)
		{
			super(source);
			Transaction tx = Transaction.current();
			writeField(new PersistentHashMap<>(), profitCenterToValueMapIndex, tx);
			restoreValues(source);
		}
		/**
		 * Tooltips are filled by super first, then storeAll is copied to dest before the values
		 * are passed one by one to dest.setValue.
		 */
		public void fill(final ProfitCenterFormData formData, final AbstractProfitCenterFormBlockData.LongRowData dest)
		{
			Transaction tx = Transaction.current();
			super.fill(formData, dest);
			dest.setStoreAll((Boolean)readField(storeAllIndex, tx));
			Set<Map.Entry<java.lang.Long,java.lang.Long>> mapEntries = ((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).entrySet();
			for (Map.Entry<java.lang.Long, java.lang.Long> entry : mapEntries)
			{
				java.lang.Long key = entry.getKey();
				java.lang.Long value = entry.getValue();
				dest.setValue(key, value);
			}
		}
		/**
		 * An absent profit center and one stored with 0 both read as 0.
		 */
		public long getValue(long profitCenterID)
		{
			Transaction tx = Transaction.current();
			Long value = ((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).get(profitCenterID);
			return value == null ? 0 : value;
		}
		/**
		 * Returns whether the map changed. With storeAll false and {7:50}, setValue(7,0) removes 7
		 * and returns true, setValue(8,0) returns false, and setValue(7,50) returns false.
		 */
		public boolean setValue(long profitCenterID, long value)
		{
			Transaction tx = Transaction.current();
			Long oldValue = ((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).get(profitCenterID);
			// Nothing is stored, storeAll is off and the value is zero, so there is nothing to add
			// or remove.
			if(  ((oldValue == null) && ((Boolean)readField(storeAllIndex, tx) == false) && (value == 0)) )
			{
				return false;
			}
			// oldValue is unboxed, so equal numbers compare as equal and nothing is written.
			if(  (oldValue != null && oldValue == value) )
			{
				return false;
			}
			// A nonzero value, or any value under storeAll, is stored; a zero without storeAll
			// removes the entry.
			if(  ((value != 0) || ((Boolean)readField(storeAllIndex, tx) == true)) )
			{
				((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).put(profitCenterID, value);
			}
			else
			{
				((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).remove(profitCenterID);
			}
			return true;
		}
		/**
		 * Merges every listed profit center that has an entry into the replacing one. With {1:10,
		 * 2:20, 3:5}, replacing {1,2} by 3 sums 5+10+20=35 and leaves {3:35}.
		 */
		public boolean replaceProfitCenters(Set<ProfitCenter> profitCenters, ProfitCenter replacingProfitCenter)
		{
			Transaction tx = Transaction.current();
			boolean changed = false;
			long replacingValue = getValue(replacingProfitCenter.getObjectID());
			for (final ProfitCenter profitCenter : profitCenters)
			{
				// containsKey also matches entries stored as 0 under storeAll, so they are removed
				// and count as a change.
				if(  (((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).containsKey(profitCenter.getObjectID())) )
				{
					replacingValue += getValue(profitCenter.getObjectID());
					((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).remove(profitCenter.getObjectID());
					changed = true;
				}
			}
			// Returns true as soon as an entry was removed, even when the merged sum is 0 and
			// setValue stores nothing.
			if(  (changed) )
			{
				setValue(replacingProfitCenter.getObjectID(), replacingValue);
				return true;
			}
			return false;
		}
		/**
		 * Negates each nonzero value through its map entry, so 100 becomes -100; it returns true
		 * if any value changed.
		 */
		public boolean invertAllValues()
		{
			Transaction tx = Transaction.current();
			boolean changed = false;
			for (final Map.Entry<java.lang.Long, java.lang.Long> entry : ((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).entrySet())
			{
				Long oldValue = entry.getValue();
				// Zero entries, which exist only under storeAll, are left alone and do not count
				// as a change.
				if(  ((oldValue == null || oldValue == 0)) )
				{
					continue;
				}
				long newValue = -oldValue;
				entry.setValue(newValue);
				changed = true;
			}
			return changed;
		}
		/**
		 * Converts each nonzero value with MathUtil.convertLegacy, passing the new digit count
		 * before the old one; it returns true if any value was converted.
		 */
		public boolean decimalDigitsChanged(int newDecimalDigits, int oldDecimalDigits)
		{
			Transaction tx = Transaction.current();
			{
				boolean changed = false;
				for (final Map.Entry<java.lang.Long, java.lang.Long> entry : ((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).entrySet())
				{
					Long oldValue = entry.getValue();
					if(  ((oldValue == null || oldValue == 0)) )
					{
						continue;
					}
					long newValue = MathUtil.convertLegacy(oldValue, newDecimalDigits, oldDecimalDigits);
					entry.setValue(newValue);
					changed = true;
				}
				return changed;
			}
		}
		/**
		 * Returns a view wrapped by CollectionUtil.unmodifiableMap; changes go through setValue.
		 */
		public Map<java.lang.Long, java.lang.Long> getValueMap()
		{
			Transaction tx = Transaction.current();
			return (Map<java.lang.Long, java.lang.Long>)CollectionUtil.unmodifiableMap((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx));
		}
		@Override
		public LNElement getXMLElement(String name)
		{
			Transaction tx = Transaction.current();
			LNElement elem = super.getXMLElement(name);
			elem.setAttribute("storeAll", XMLUtil.toString(((Boolean)readField(storeAllIndex, tx)).booleanValue()));
			Set<Map.Entry<java.lang.Long,java.lang.Long>> mapEntries = ((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).entrySet();
			for (Map.Entry<java.lang.Long, java.lang.Long> entry : mapEntries)
			{
				long key = entry.getKey();
				long value = entry.getValue();
				LNElement sub = new LNElement("Value");
				sub.setAttribute("profitCenter", XMLUtil.toString(key));
				sub.setAttribute("value", XMLUtil.toString(value));
				elem.addChild(sub);
			}
			return elem;
		}
		/**
		 * storeAll defaults to false when the attribute is missing. Values are put directly, so
		 * zeros in the XML are kept, and a repeated profitCenter keeps the later value.
		 */
		private void restoreValues(final LNElement parentElem)
		{
			Transaction tx = Transaction.current();
			writeField(Boolean.valueOf(XMLUtil.getBoolean(parentElem, "storeAll", false)), storeAllIndex, tx);
			final List<LNElement> subElems = parentElem.getChildren("Value");
			for (LNElement subElem : subElems)
			{
				long profitCenter = XMLRestoreContext.getObjectID(subElem, "profitCenter");
				long value = XMLUtil.getLong(subElem, "value");
				((PersistentMap<java.lang.Long, java.lang.Long>)readField(profitCenterToValueMapIndex, tx)).put(profitCenter, value);
			}
		}
		// index 0 belongs to the field of TooltipData
		@Override
		public Object _ln_getFieldValue(final int index)
		{
			if(  (index < 1) )
			{
				return super._ln_getFieldValue(index);
			}
			// For example index 1 gives the value map and index 2 gives storeAll, while index 0
			// was forwarded to TooltipData.
			switch(index - 1)
			{
				case 0 : return profitCenterToValueMap;
				case 1 : return storeAll;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		@Override
		public void _ln_setFieldValue(final int index, final Object value)
		{
			if(  (index < 1) )
			{
				super._ln_setFieldValue(index, value);
				return;
			}
			switch(index - 1)
			{
				case 0 : profitCenterToValueMap = (PersistentMap)value;return;
				case 1 : storeAll = (Boolean)value;return;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		@Override
		public int _ln_getFieldCount()
		{
			// The tooltip map plus the value map and storeAll.
			return 3;
		}
		@Override
		public String _ln_getFieldName(final int index)
		{
			if(  (index < 1) )
			{
				return super._ln_getFieldName(index);
			}
			switch(index - 1)
			{
				case 0 : return "profitCenterToValueMap";
				case 1 : return "storeAll";
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		@Override
		public boolean _ln_isSwappedField(final int index)
		{
			if(  (index < 1) )
			{
				return super._ln_isSwappedField(index);
			}
			switch(index - 1)
			{
				case 0 : return false;
				case 1 : return false;
				default : throw new IllegalStateException("wrong index: " + index);
			}
		}
		private Object readField(final int index, final Transaction tx)
		{
			// The offset of 1 puts the value map in slot 1 and storeAll in slot 2, after the
			// tooltip map.
			return this._ln_getChangeManager(tx).getFieldValue(this, index + 1, tx);
		}
		private void writeField(final Object value, final int index, final Transaction tx)
		{
			this._ln_getChangeManager(tx).setFieldValue(this, index + 1, value, tx);
		}
		private Object readSwapField(final int index, final Transaction tx)
		{
			// Swap slots are counted after the superclass's field count; neither field of this
			// class reports itself as swapped.
			return tx.readSwapData(this, index + super._ln_getFieldCount());
		}
		private void writeSwapField(final Object value, final int index, final Transaction tx)
		{
			tx.writeSwapData(this, index + super._ln_getFieldCount(), (ln.base_data.Data)value);
		}
		/**
		 * These constructors only hand the element to the superclass and write no field.
		 */
		public LongRowData(ln.imdb.persistent.LogConstructorElement element)
		{
			super(element);
		}
		public LongRowData(ln.imdb.snapshot.api.InstanceConstructorElement element)
		{
			super(element);
		}
	}
	// persistent fields are read and written through the transaction's change manager
	private Object readField(final int index, final Transaction tx)
	{
		return this._ln_getChangeManager(tx).getFieldValue(this, index + 0, tx);
	}
	private void writeField(final Object value, final int index, final Transaction tx)
	{
		this._ln_getChangeManager(tx).setFieldValue(this, index + 0, value, tx);
	}
	/**
	 * Swap slots are counted after DefaultPersistentObject's field count; the title reports itself
	 * as not swapped.
	 */
	private Object readSwapField(final int index, final Transaction tx)
	{
		return tx.readSwapData(this, index + super._ln_getFieldCount());
	}
	private void writeSwapField(final Object value, final int index, final Transaction tx)
	{
		tx.writeSwapData(this, index + super._ln_getFieldCount(), (ln.base_data.Data)value);
	}
	/**
	 * Index 0 is the title, and any other index throws IllegalStateException.
	 */
	public Object _ln_getFieldValue(final int index)
	{
		switch(index)
		{
			case 0 : return title;
    		default : throw new IllegalStateException("wrong index: " + index);
		}
	}
	public void _ln_setFieldValue(final int index, final Object value)
	{
		switch(index)
		{
			case 0 : title = (java.lang.String)value;return;
    		default : throw new IllegalStateException("wrong index: " + index);
		}
	}
	@Override
	public int _ln_getFieldCount()
	{
		// The title is the only field of the block itself.
		return 1;
	}
	public String _ln_getFieldName(final int index)
	{
		switch(index)
		{
			case 0 : return "title";
    		default : throw new IllegalStateException("wrong index: " + index);
		}
	}
	public boolean _ln_isSwappedField(final int index)
	{
		switch(index)
		{
			case 0 : return false;
    		default : throw new IllegalStateException("wrong index: " + index);
		}
	}
	/**
	 * These constructors only hand the element to DefaultPersistentObject and write no title.
	 */
	public AbstractPersistentProfitCenterFormBlockData(ln.imdb.persistent.LogConstructorElement element)
	{
		super(element);
	}
	public AbstractPersistentProfitCenterFormBlockData(ln.imdb.snapshot.api.InstanceConstructorElement element)
	{
		super(element);
	}
}
