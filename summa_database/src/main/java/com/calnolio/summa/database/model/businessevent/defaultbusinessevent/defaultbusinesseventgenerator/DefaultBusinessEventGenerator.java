/*
 * Holds the settings of a default business event (valuation level delta, cancel option, type,
 * transaction currency, additional name, optional master) together with an ordered list of
 * GeneratedBlock objects. Bulk edits such as account, profit center, transaction category, decimal
 * digit and month range changes are not applied here but passed on to each block in list order.
 * toContainer turns the whole generator, and each block, into a DefaultBEContainer. validate,
 * doUpdateBy and fillPanelDataMap throw UnsupportedOperationException.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Attention: if you add new properties here please take care that they are updated also in method 
 * {@link GeneratedBlock#replaceAccounts(Set<Account>, Account)}.
 * 
 * 
 */
public final class DefaultBusinessEventGenerator extends BusinessEventDataContainer {

  private final FinancialArea financialArea;

  private ValuationLevelDelta valuationLevelDelta;
  
  private final CancelBookingOption cancelBookingOption;
  
  /**
   * Blocks in insertion order; getBlocks hands out this live list and setBlocks replaces the
   * reference, so outside changes to either list are seen here.
   */
  private List<GeneratedBlock> blocks = new ArrayList<GeneratedBlock>();
  
  private final DefaultBusinessEvent defaultBusinessEvent;
  
  private DefaultBEType defaultBEType; 
 
  private String additionalName;
  
  //only used if defaultBEType == SLAVE
  private MasterCapable masterCapable;
  
  private TransactionCurrency transactionCurrency;
  
  /**
   * Both timeLevel and financialArea are dereferenced to build the base tree data nodes, so
   * neither may be null; cancelBookingOption and defaultBusinessEvent may be.
   */
  public DefaultBusinessEventGenerator(final ValuationLevelDelta valuationLevelDelta,
          @Nullable final CancelBookingOption cancelBookingOption, final Name name,
          final FinancialArea financialArea, final TimeLevel timeLevel,
          final DefaultBEType defaultBEType,
          final TransactionCurrency transactionCurrency,
          @Nullable final DefaultBusinessEvent defaultBusinessEvent) {
      this.defaultBusinessEvent = defaultBusinessEvent;
      super.setBasicData(timeLevel.createTimeLevelTreeDataNode(),
              financialArea.createTreeDataNode(), name);
      this.valuationLevelDelta = valuationLevelDelta;
      this.cancelBookingOption = cancelBookingOption;
      this.financialArea = financialArea;
      this.defaultBEType = defaultBEType;
      this.transactionCurrency = transactionCurrency;
  }

  /**
   * Creates a new instance
   */
  public DefaultBusinessEventGenerator(final ValuationLevelDelta valuationLevelDelta,
          final @NotNull Name name, final FinancialArea financialArea, final TimeLevel timeLevel,
          final DefaultBEType defaultBEType,  TransactionCurrency transactionCurrency, final DefaultBusinessEvent defaultBusinessEvent) {
      // Same as the full constructor, with no cancel booking option.
      this(valuationLevelDelta, null, name, financialArea, timeLevel, defaultBEType, transactionCurrency,
              defaultBusinessEvent);

  }

  /**
   * The financial area is looked up again by object ID through IdentifiableManager, and its
   * default profit center is handed to every block as the controlling profit center, together with
   * withBookingRows and that financial area.
   */
  public DefaultBEContainer toContainer(boolean withBookingRows) {
      final DefaultBEContainer container =
              new DefaultBEContainer(getName(),
                      getFinancialAreaIdentifiable(),
                      (TimeLevelTreeDataNode) getTimeLevel(),
                      valuationLevelDelta.createIdentifiableView(), cancelBookingOption, defaultBEType, transactionCurrency.createIdentifiableView());
      FinancialArea finArea = (FinancialArea) IdentifiableManager.current()
              .getIdentifiableThrowRuntimeException(getFinancialAreaIdentifiable().getObjectID());
      ProfitCenter controllingProfitCenter =  finArea.getDefaultProfitCenter();
        try {
        container.setAdditionalName(additionalName);
        // Owner OID and navigation point are set only when a master is present; if creating the
        // navigation point throws NavigationException, the owner OID stays set and the navigation
        // point is left unset.
        if (masterCapable != null ) {
          container.setOwnerOID(masterCapable.getObjectID());
          try {
            container.setNavigationPoint((ObjectIDNavigationPoint)masterCapable.createNavigationPoint());
          } catch (NavigationException nex) {
          }
        }
      } catch (UnsupportedOperationException uex) {
        throw uex;
      }
      
      
      // Block containers are added in the same order as the blocks list.
      for (GeneratedBlock block : blocks) {
          container.addBlockContainer(block.toContainer(withBookingRows, controllingProfitCenter, finArea));
      }
      return container;
  }

  public FinancialArea getFinancialArea() {
      return financialArea;
  }

  public void setValuationLevelDelta(ValuationLevelDelta valuationLevelDelta) {
      this.valuationLevelDelta = valuationLevelDelta;
  }

  public ValuationLevelDelta getValuationLevelDelta() {
      return valuationLevelDelta;
  }
  
  public TransactionCurrency getTransactionCurrency() {
    return transactionCurrency;
  }
  
  public void setTransactionCurrency(TransactionCurrency transactionCurrency) {
    this.transactionCurrency = transactionCurrency;
  }

  /**
   * Removes all historical rates with the given value.
   * 
   * @param value
   *          {@code double}
   */
  public void cleanupHistoricalRates(final double value) {
      // Walks every booking value container of every booking row of every block and drops each
      // historical rate entry equal to value.
      getBlocks().forEach(b -> b.getAllPositionModelsBookingRowsList()
              .forEach(r -> r.getBookingValues().values().forEach(c -> {
                  // Removal goes through the iterator so the map can be changed while it is being
                  // walked.
                  Iterator<Map.Entry<Long, Double>> iter = c.getHistoricalRates().entrySet().iterator();
                  while (iter.hasNext()) {
                      Map.Entry<Long, Double> e = iter.next();
                      try {
                          // Exact comparison of the unboxed Double: with value 1.0 an entry of 1.0
                          // is removed, but one of 0.9999999 is kept.
                          if (e.getValue() == value) {
                              iter.remove();
                          }
                      } catch (UnsupportedOperationException uex) {
                          throw uex;
                      }
                  }
              })));
  }

  public CancelBookingOption getCancelBookingOption() {
      return cancelBookingOption;
  }

  public DefaultBEType getDefaultBEType() {
    return defaultBEType;
  }
  
  public void setDefaultBEType(DefaultBEType defaultBEType) {
    try {
      this.defaultBEType = defaultBEType;
      // Once the type is set to something other than SLAVE the master link is dropped, so a later
      // switch back to SLAVE needs setMasterCapable again.
      if (this.defaultBEType != DefaultBEType.SLAVE) {
        masterCapable = null;
      }
    } catch (UnsupportedOperationException uex) {
      throw uex;
    }
  }

  public GeneratedBlock createEmptyNewBlock(Name name, Collection<BookingMonthContainer> bookingMonthContainers) {
    // When exactly one block exists and its name is NIL, it is named before the new block is
    // added: the global name of defaultBusinessEvent if present, else this generator's name. With
    // zero blocks or two or more, no block is renamed.
    if (blocks.size() == 1 && blocks.get(0).getName().isNIL()) {
      try {
        blocks.get(0).setName(defaultBusinessEvent != null ? defaultBusinessEvent.getNameData().getGlobalName() : getName());
      } catch (UnsupportedOperationException uex) {
        throw uex;
      }
    }
    // The new block is appended to the end of the list and also returned, so the caller can fill
    // it.
    GeneratedBlock block = new GeneratedBlock(name, bookingMonthContainers);
    blocks.add(block);
    return block;
  }
 
  /**
   * Creates a new instance of {@code GeneratedBlock} from the given BlockContainer and adds it
   * to the blocks.
   * @param blockContainer {@code BlockContainer}
   * @return the new block
   */
  public GeneratedBlock createNewBlockByContainer(BlockContainer blockContainer) {
    // Built from the container and appended last, without the single-block renaming done in
    // createEmptyNewBlock.
    GeneratedBlock block = new GeneratedBlock(blockContainer);
    blocks.add(block);
    return block;
  }

  
  @Override
  @NotNull
  public BusinessEventType getBusinessEventType() {
      return BusinessEventType.NONE;
  }
  
  public boolean validate(UIContext context) {
    throw new UnsupportedOperationException();
  }
  
  public List<GeneratedBlock> getBlocks() {
    return blocks;
  }
  
  /**
   * Returns the earliest month over all booking month containers of all blocks, or null when there
   * are no blocks or no containers. Because before is a strict test, on equal months the first one
   * found is kept.
   */
  public Month getFirstMonth() {
    Month result = null;
    for (GeneratedBlock block : blocks) {
      for (BookingMonthContainer bmc: block.getBookingMonthContainers()) {
        Month monthOfContainer = bmc.getMonth();
        try{
          if (result == null || monthOfContainer.before(result)) {
            result = monthOfContainer;
          }
        } catch (UnsupportedOperationException uex) {
          throw uex;
        }
      }
    }
    return result;
  }
  
  /**
   * Replace all occurrences of accounts oldAccounts with
   * newAccount.
   */
  public void replaceAccounts(Set<Account> oldAccounts, Account newAccount) {
    // Each block does the replacement for its own rows.
    for (GeneratedBlock block : blocks) {
      block.replaceAccounts(oldAccounts, newAccount);
    }
  }
  
  /**
   * Each block replaces the profit centers in its own rows.
   */
  public void replaceProfitCenters(Set<ProfitCenter> oldProfitCenters, ProfitCenter newProfitCenter) {
    for (GeneratedBlock block : blocks) {
      block.replaceProfitCenters(oldProfitCenters, newProfitCenter);
    }
  }
  
  /**
   * Passed on to each block, which resets the transaction type of the affected rows.
   */
  public void transactionCategoryChanged(Set<Account> oldAccounts) {
    for (GeneratedBlock block : blocks) {
      block.transactionCategoryChanged(oldAccounts);
    }
  }
  
  /**
   * The three arrays are handed to each block unchanged; this method reads none of their entries.
   */
  public void decimalDigitsChanged(final Set<Account>[] formerRelevantAccounts, final int[] formerDecimalDigits,
          final int[] newDecimalDigits) {
      for (GeneratedBlock block : blocks) {
          block.decimalDigitsChanged(formerRelevantAccounts, formerDecimalDigits, newDecimalDigits);
      }
  }
 
  public boolean fitToNewMonthRange(MonthRange newMonthRange) {
    boolean changed = false;
    for (GeneratedBlock block : blocks) {
      // The block call is written before the || so every block is fitted even after an earlier
      // block reported a change; swapped, the short circuit would skip the rest. Example: blocks
      // returning false, true, false give true, and all three are fitted.
      changed = block.fitToNewMonthRange(newMonthRange) || changed;
    }
    return changed;
  }

  public void setAdditionalName(final String additionalName) {
    this.additionalName = additionalName;
  }

  public String getAdditionalName() {
    return additionalName;
  }

  public MasterCapable getMasterCapable() {
    return masterCapable;
  }

  public void setMasterCapable(MasterCapable masterCapable) {
    this.masterCapable = masterCapable;
  }

  /**
   * The given list is stored as is, so createEmptyNewBlock and createNewBlockByContainer later
   * append to the caller's list.
   */
  public void setBlocks(List<GeneratedBlock> blocks) {
    this.blocks = blocks;
  }

  @Override
  protected void doUpdateBy(Map<String, Object> map) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void fillPanelDataMap(Map<String, Object> map) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Package-private; used by createEmptyNewBlock for the name given to a lone unnamed block.
   */
  DefaultBusinessEvent getDefaultBusinessEvent() {
    return defaultBusinessEvent;
  }    
}
