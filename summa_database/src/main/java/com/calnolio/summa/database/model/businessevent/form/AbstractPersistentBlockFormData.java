/*
 * Persistent form data made of an ordered list of blocks, layered on AbstractPersistentFormData,
 * which holds the form context map. It is built either from XML, where each BlockData child is
 * recreated by reflection from its className attribute, or from a client AbstractBlockFormData,
 * where each block is cleared of empty rows and converted through its persistent class name.
 * getXMLElement and generateFormData perform the reverse directions. Most operations fan out to
 * every block and OR the per-block results, so a change in any block makes the call return true.
 * The _ln_ methods expose the list as persistent field 1, after the parent's field 0.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.shared.container.businessevent.formbe.AbstractBlockFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public abstract class AbstractPersistentBlockFormData extends AbstractPersistentFormData implements DefaultObjectGraphMember
{
	
	//=============================================================================================
	// PersistentObject constants
	//=============================================================================================
	private static int baseFieldIndex = 0;
	
	private static int ownFieldIndex = 1;
	
	//=============================================================================================
	// persistent fields and getters / setters
	//=============================================================================================
	private PersistentList<PersistentFormBlockData> blockDataList;
	
	
	/** {@inheritDoc} */
	@Override
	public List<PersistentFormBlockData> getBlockDataList()
	{
		// Callers get the list wrapped by CollectionUtil.unmodifiableList, not the persistent list
		// itself.
		return CollectionUtil.unmodifiableList(this.blockDataList);
	}
	

	//=============================================================================================
	// construction
	//=============================================================================================
	
	public AbstractPersistentBlockFormData(final LNElement element)
	{
		// The parent reads the FormContextMap first; the list must exist before loadBlocks adds to
		// it.
		super(element);
		this.blockDataList = new PersistentArrayList();
		this.loadBlocks(element);	
	}
	
	// --------------------------------------------------------------------------------------------
	public AbstractPersistentBlockFormData(final AbstractBlockFormData formData)
	{
		super(formData);
		this.blockDataList = new PersistentArrayList();
		
		for (int i = 0; i < formData.getBlockCount(); i++)
		{
			final FormBlockData block = formData.getBlock(i);
			// This mutates the caller's block before conversion, so the client object also loses
			// its empty rows.
			block.removeEmptyRows();
			// Each block is converted in its original order, keeping block indexes aligned with
			// formData.getBlock(i).
			final PersistentFormBlockData data = createPersistentBlock(block);
			this.blockDataList.add(data);
		}
	}


	//=============================================================================================
	// Overriding AbstractPersistentFormData
	//=============================================================================================
	
	/** {@inheritDoc} */
	@Override
	public boolean decimalDigitsChanged(final Set[] previousVisibleRows, final int[] previousDecimalDigits2, final int[] newDecimalDigits2)
	{
		boolean result = false;
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// The block call stands before || so every block is visited even after one returned
			// true. For example, blocks returning false, true, false give true with all three
			// updated; writing result || call would skip the third.
			result = blockData.decimalDigitsChanged(previousVisibleRows, previousDecimalDigits2, newDecimalDigits2) || result;
		}
		return result;
	}


	/** {@inheritDoc} */
	@Override
	public boolean replaceAccounts(final Set newAccounts, final Account oldAccount)
	{
		boolean result = false;
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// Same non-short-circuit accumulation: every block gets the replacement, and the
			// result is true if any block changed.
			result = blockData.replaceAccounts(newAccounts, oldAccount) || result;
		}
		return result;
	}


	/** {@inheritDoc} */
	@Override
	public boolean replaceProfitCenters(final Set<ProfitCenter> newProfitcenterIDs, final ProfitCenter oldProfitcenterID)
	{
		boolean result = false;
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// Every block sees the profit center replacement; the OR order keeps later blocks from
			// being skipped.
			result = blockData.replaceProfitCenters(newProfitcenterIDs, oldProfitcenterID) || result;
		}
		return result;
	}


	/** {@inheritDoc} */
	@Override
	public boolean transactionCategoryChange(final Set[] visibleRows, final TransactionCategory[] rowTransactionCategories, final TransactionCategory defaultTransactionCategory)
	{
		boolean result = false;
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// The per-block method is transactionCategoryChanged; the result is again the OR over
			// all blocks, with none skipped.
			result = blockData.transactionCategoryChanged(visibleRows, rowTransactionCategories, defaultTransactionCategory) || result;
		}
		return result;
	}


	/** {@inheritDoc} */
	@Override
	public boolean invertViewValuesChanged(final Set<Account> newInvertViewValues)
	{
		boolean result = false;
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// All blocks receive the new invert set; true if any reported a change.
			result = blockData.invertViewValuesChanged(newInvertViewValues) || result;
		}
		return result;
	}


	/** {@inheritDoc} */
	@Override
	public Set<Journal> getSourceJournals(final Journal injectIntoGlobalJournal)
	{
		// A set merges journals named by several blocks into one entry.
		final Set<Journal> sourceJournals = new HashSet<>();
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			blockData.fillSourceJournals(injectIntoGlobalJournal, sourceJournals);
		}
		// Blocks may contribute null entries; they are removed so the returned set holds only real
		// journals.
		sourceJournals.remove(null);
		return sourceJournals;
	}


	/** {@inheritDoc} */
	@Override
	public void getAllMasterAccounts(final Set allMasterAccounts)
	{
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// Results accumulate in the caller's set; nothing is returned.
			blockData.fillMasterAccounts(allMasterAccounts);
		}
	}


	/** {@inheritDoc} */
	@Override
	public void fillKillingVetoerSubjects(final KillingVetoableSet killingVetoableSet)
	{
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			blockData.fillKillingVetoerSubjects(killingVetoableSet);
		}
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	public void registerOnlyDeltaOrBalanceAccounts(final ListenerRegistrationHelper helper)
	{
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// Each block registers its own delta or balance accounts with the shared helper.
			blockData.registerOnlyDeltaOrBalanceAccounts(helper);
		}
	}


	/** {@inheritDoc} */
	@Override
	public void checkDeltaOrBalanceAccountMoving(final AccountUtil.UserMoveAccountHelper moveAccountHelper)
	{
		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// Each block checks the move independently; any failure comes from the block call
			// itself.
			blockData.checkDeltaOrBalanceAccountMoving(moveAccountHelper);
		}
	}


	/** {@inheritDoc} */
	@Override
	public final FormData generateFormData()
	{
		// Subclasses decide the concrete client class; the parent's init then sets the context map
		// before blocks are added.
		final AbstractBlockFormData result = this.instantiateFormData();
		super.init(result);
		for (final PersistentFormBlockData data : this.blockDataList)
		{
			// Each block is built with the result passed in and appended in list order, matching
			// the stored order.
			final FormBlockData blockData = data.generateBlockData(result);
			result.addBlock(blockData);
		}
		return result;
	}


	/** {@inheritDoc} */
	@Override
	public LNElement getXMLElement(final String elementName)
	{
		final LNElement result = super.getXMLElement(elementName);

		for (final PersistentFormBlockData blockData : this.blockDataList)
		{
			// The className attribute written here is what loadBlocks reads back to pick the class
			// to instantiate.
			final LNElement xmlElement = blockData.getXMLElement("BlockData");
			xmlElement.setAttribute("className", XMLUtil.toString(blockData.getClass().getName()));
			result.addChild(xmlElement);
		}

		return result;
	}
	
	
	//=============================================================================================
	// Abstract methods
	//=============================================================================================
	protected abstract AbstractBlockFormData instantiateFormData();
	
	
	//=============================================================================================
	// Private Methods
	//=============================================================================================

	private void loadBlocks(final LNElement element)
	{
		// getChildren is raw-typed, hence the double cast; only children named BlockData are read.
		for (final LNElement blockElement : (List<LNElement>) (List) element.getChildren("BlockData"))
		{
			final String persistentClassName = XMLUtil.getString(blockElement, "className");
			final PersistentFormBlockData blockData = createBlockFromXml(blockElement, persistentClassName);
			// A null block, from the skipped class name in createBlockFromXml, is left out of the
			// list.
			if (blockData != null)
			{
				this.blockDataList.add(blockData);	
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	private static PersistentFormBlockData createPersistentBlock(final FormBlockData formBlock)
	{
		// Reflection instantiates the block's own persistent class through a constructor taking
		// the FormBlockData.
		return (PersistentFormBlockData) ReflectionUtil.newInstanceForClassName(formBlock.getPersistentDataClassName(), formBlock);
	}

	
	//---------------------------------------------------------------------------------------------
	private static PersistentFormBlockData createBlockFromXml(final LNElement blockElement, final String persistentClassName)
	{
		// Blocks stored under this one class name are dropped on load, never instantiated.
		if (persistentClassName.equals("com.calnolio.summa.server.model.businessevent.form.SimpleSumPersistentPeriodFormBlockData")) //NOSONAR
		{
			return null;
		}
		// The stored name passes through XMLClassNameConverter first; the class it yields is built
		// from the XML element.
		final String convertedPersistentClassName = XMLClassNameConverter.convertIfConvertable(persistentClassName);
		return (PersistentFormBlockData) ReflectionUtil.newInstanceForClassName(convertedPersistentClassName, blockElement);
	}

	// field index 0 belongs to AbstractPersistentFormData, own fields start at 1
	@Override
	public Object _ln_getFieldValue(final int field)
	{
		// Fields below 1 belong to the parent. For example, field 0 goes to super, field 1 maps to
		// local 0 and returns blockDataList, and field 2 throws.
		if (field < 1)
		{
			return super._ln_getFieldValue(field);
		}
		final int localIndex = field - 1; //NOSONAR

		switch (localIndex)
		{
			case 0:
				return this.blockDataList;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	@Override
	public void _ln_setFieldValue(final int field, final Object value)
	{
		if (field < 1)
		{
			super._ln_setFieldValue(field, value);
			return;
		}
		final int localIndex = field - 1; //NOSONAR

		switch (localIndex)
		{
			case 0:
				// The persistence layer supplies the list; the raw cast assumes it holds
				// PersistentFormBlockData.
				this.blockDataList = (PersistentList) value;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	@Override
	public int _ln_getFieldCount()
	{
		// Two fields in total: the parent's formContextMap at 0 plus blockDataList at 1.
		return 2;
	}

	@Override
	public String _ln_getFieldName(final int field)
	{
		if (field < 1)
		{
			return super._ln_getFieldName(field);
		}
		final int localIndex = field - 1; //NOSONAR

		switch (localIndex)
		{
			case 0:
				return "blockDataList";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	@Override
	public boolean _ln_isSwappedField(final int field)
	{
		if (field < 1)
		{
			return super._ln_isSwappedField(field);
		}
		final int localIndex = field - 1; //NOSONAR

		switch (localIndex)
		{
			case 0:
				// The block list is kept in memory, never swapped.
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	private Object getFieldValueInTxn(final int localIndex, final Transaction transaction)
	{
		// Adds 1 to turn a local index into the global field number read through the transaction's
		// change manager.
		return _ln_getChangeManager(transaction).getFieldValue(this, localIndex + 1, transaction);
	}

	private void setFieldValueInTxn(final Object value, final int localIndex, final Transaction transaction)
	{
		_ln_getChangeManager(transaction).setFieldValue(this, localIndex + 1, value, transaction);
	}

	private Object readSwappedField(final int localIndex, final Transaction transaction)
	{
		// Swap data is addressed after the parent's field count, so local 0 becomes index 1.
		return transaction.readSwapData(this, localIndex + super._ln_getFieldCount());
	}

	private void writeSwappedField(final Object value, final int localIndex, final Transaction transaction)
	{
		transaction.writeSwapData(this, localIndex + super._ln_getFieldCount(), (Data) value);
	}

	public AbstractPersistentBlockFormData(LogConstructorElement log)
	{
		// Passes straight to the parent; blockDataList is not assigned here.
		super(log);
	}

	public AbstractPersistentBlockFormData(InstanceConstructorElement instanceData)
	{
		super(instanceData);
	}

}
