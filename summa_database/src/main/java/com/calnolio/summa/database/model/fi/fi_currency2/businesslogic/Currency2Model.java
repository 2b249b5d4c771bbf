/*
 * Serves as the persistent entry point of the currency module. It holds three folder trees
 * (transaction currencies, display currencies and currency conversions) in indexed field slots,
 * and reads and writes those slots through the current transaction's change manager. Creation
 * requests go to Currency2Factory, fixed currencies are fetched by object ID from
 * IdentifiableManager, and byte-position lookups go to two ByteIndexedIdentifiableManager
 * instances. As a listener on the time-level model, it passes planning time-level creations,
 * removals and month-range changes to every currency conversion. The _ln_ methods map field
 * indices to fields for persistence, with five own fields placed after the three the superclass
 * handles.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic;

import com.calnolio.identifiable.database.model.ByteIndexedIdentifiableManager;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.JournalFolderHandler;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelModel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateBookedValuesProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy.LegacyCurrencyOIDMapping;
import com.calnolio.summa.database.model.workspace.CurrencyConversion2_0_WorkspaceElement;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the currency facade and also acts as a navigation target, a search root, an attribute
 * source and a persistent listener on the time-level model; getCurrent returns the instance
 * registered as SummaRoot's currency facade.
 */
public final class Currency2Model extends DefaultIdentifiable implements CurrencyFacade, Navigatable, PersistentListenerSubject, Searchable, PersistentPropertyChangeListener, DefaultObjectGraphMember
{
  /**
   * Static and built with Set.of, so one unmodifiable set is shared by all instances and returned
   * as is by getWriteAccessPermissions.
   */
  private static Set<Permission> writeAccessPermissions = Set.of(new Permission[] { SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES });

  /**
   * The getters do not read this field or the next two directly: they are field slots 3, 4 and 5,
   * reached through getRootAt and the change manager or through the _ln_ accessors.
   */
  private PersistentTransactionCurrencyFolder persistentTransactionCurrencyRoot;

  private PersistentDisplayCurrencyFolder persistentDisplayCurrencyRoot;

  private PersistentCurrencyConversionFolder persistentCurrencyConversionRoot;

  /**
   * Field slot 6; the constructor for new objects creates it, and getDisplayCurrencyByByteID looks
   * up display currencies in it by byte position.
   */
  private ByteIndexedIdentifiableManager<PersistentDisplayCurrency> displayCurrencyIndexedIdentifiableManager;

  /**
   * Field slot 7; the constructor for new objects creates it, and getTransactionCurrencyByByteID
   * resolves byte positions through it.
   */
  private ByteIndexedIdentifiableManager<PersistentTransactionCurrency> transactionCurrencyIndexedIdentifiableManager;

  /**
   * These offsets are added to 3 in getRootAt and setRootAt; for example displayCurrencyRootIndex
   * 1 becomes slot 4, which _ln_getFieldValue maps to persistentDisplayCurrencyRoot, so changing a
   * value here would send a getter to the wrong field.
   */
  private static int transactionCurrencyRootIndex = 0;
  private static int displayCurrencyRootIndex = 1;
  private static int currencyConversionRootIndex = 2;
  private static int spareIndexThree = 3;
  private static int spareIndexFour = 4;
  private static int spareIndexFive = 5;

  /**
   * Casts whatever SummaRoot reports as the currency facade, so it throws ClassCastException if
   * another facade implementation is installed.
   */
  public static Currency2Model getCurrent() {
    return (Currency2Model)SummaRoot.current().getCurrencyFacade();
  }

  /**
   * Constructor for a newly created model: it names the object and creates both byte-indexed
   * managers, which the two restoring constructors below do not do.
   */
  public Currency2Model(long objectID, int version) {
    super(objectID, version, (NameData)Name.valueOf("Currency2Model"));
    this.displayCurrencyIndexedIdentifiableManager = new ByteIndexedIdentifiableManager<>();
    this.transactionCurrencyIndexedIdentifiableManager = new ByteIndexedIdentifiableManager<>();
    handleDomainID();
  }

  public ByteIndexedIdentifiableManager<PersistentDisplayCurrency> getDisplayCurrencyIndexedIdentifiableManager() {
    return this.displayCurrencyIndexedIdentifiableManager;
  }

  public ByteIndexedIdentifiableManager<PersistentTransactionCurrency> getTransactionCurrencyIndexedIdentifiableManager() {
    return this.transactionCurrencyIndexedIdentifiableManager;
  }

  /**
   * Reads slot 3 through the change manager under the current transaction, so a root set earlier
   * in the same transaction is already visible here.
   */
  @Override
  @NotNull
  public PersistentTransactionCurrencyFolder getTransactionCurrencyRoot() {
    Transaction txn = Transaction.current();
    return (PersistentTransactionCurrencyFolder)getRootAt(transactionCurrencyRootIndex, txn);
  }

  /**
   * Uses the name of the first CurrencyConversion2_0_WorkspaceElement the workspace manager
   * returns; only when there are none does it fall back to the superclass name data.
   */
  @Override
  @NotNull
  public NameData getNameData() {
    try {
      for (CurrencyConversion2_0_WorkspaceElement currencyConversion2_0_WorkspaceElement : SummaRoot.current().getWorkspaceManager().getAllWorkspaces(CurrencyConversion2_0_WorkspaceElement.class)) {
        return currencyConversion2_0_WorkspaceElement.getNameData();
      }
    } catch (IllegalStateException e) {
      // toIllegalState returns its argument, so this rethrows the same exception object.
      throw toIllegalState(e);
    }
    return super.getNameData();
  }

  @Override
  @NotNull
  public PersistentDisplayCurrencyFolder getDisplayCurrencyRoot() {
    Transaction txn = Transaction.current();
    return (PersistentDisplayCurrencyFolder)getRootAt(displayCurrencyRootIndex, txn);
  }

  @Override
  @NotNull
  public PersistentCurrencyConversionFolder getCurrencyConversionRoot() {
    Transaction txn = Transaction.current();
    return (PersistentCurrencyConversionFolder)getRootAt(currencyConversionRootIndex, txn);
  }

  /**
   * Root setters work only while ModelRoot reports the model as uninitialized, as during a
   * database import; the check comes before setRootAt, so a rejected call writes nothing.
   */
  public void setTransactionCurrencyRoot(PersistentTransactionCurrencyFolder transactionCurrencyFolder) {
    Transaction txn = Transaction.current();
    if (ModelRoot.isModelInitialized())
      throw new IllegalStateException("snh: only allowed on database-import!");
    setRootAt(transactionCurrencyFolder, transactionCurrencyRootIndex, txn);
  }

  public void setDisplayCurrencyRoot(PersistentDisplayCurrencyFolder displayCurrencyFolder) {
    Transaction txn = Transaction.current();
    if (ModelRoot.isModelInitialized())
      throw new IllegalStateException("snh: only allowed on database-import!");
    setRootAt(displayCurrencyFolder, displayCurrencyRootIndex, txn);
  }

  public void setCurrencyConversionRoot(PersistentCurrencyConversionFolder currencyConversionFolderRoot) {
    Transaction txn = Transaction.current();
    if (ModelRoot.isModelInitialized())
      throw new IllegalStateException("snh: only allowed on database-import!");
    setRootAt(currencyConversionFolderRoot, currencyConversionRootIndex, txn);
  }

  /**
   * Tree view node shown with the folder-root symbol and format.
   */
  @Override
  public TreeDataNode createIdentifiableView() {
    return createTreeDataNode(Symbol.FOLDER_ROOT_16, Resources.FORMAT_FOLDER_ROOT);
  }

  /**
   * This method and the next two delegate to the static LegacyCurrencyOIDMapping and keep no state
   * here.
   */
  @Override
  public boolean isLegacyCurrencyOIDMappingAvailable() {
    return LegacyCurrencyOIDMapping.isLegacyCurrencyOIDMappingAvailable();
  }

  @Override
  public long legacyConvertCurrencyOIDToTransactionOID(long systemOid) {
    return LegacyCurrencyOIDMapping.legacyConvertCurrencyOIDToTransactionOID(systemOid);
  }

  @Override
  public long legacyConvertCurrencyOIDToDisplayOID(long systemOid) {
    return LegacyCurrencyOIDMapping.legacyConvertCurrencyOIDToDisplayOID(systemOid);
  }

  /**
   * The navigation point is keyed by the section prefix plus this object's ID and name, and
   * checkPermission ties it to SHOW_CURRENCY.
   */
  @Override
  public InternalNavigationPoint createNavigationPoint() throws NavigationException {
    return (new ObjectIDNavigationPoint("currency2Section_", getNameData(), getObjectID())).checkPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
  }

  /**
   * The parent is cast to the persistent folder type, so a folder from another API implementation
   * raises ClassCastException; null passes the cast unchanged to the factory.
   */
  @Override
  @NotNull
  public PersistentTransactionCurrency createTransactionCurrency(int fixedPosition, @Nullable TransactionCurrencyFolder parentElement, @Nullable NameData nameData, boolean movable) {
    return Currency2Factory.createTransactionCurrency(fixedPosition, (PersistentTransactionCurrencyFolder)parentElement, nameData, movable);
  }

  @Override
  @NotNull
  public PersistentDisplayCurrency createDisplayCurrency(int fixedPosition, @Nullable DisplayCurrencyFolder parentElement, @Nullable NameData nameData, boolean movable) {
    return Currency2Factory.createDisplayCurrency(fixedPosition, (PersistentDisplayCurrencyFolder)parentElement, nameData, movable);
  }

  @Override
  @NotNull
  public CurrencyConversion createCurrencyConversion(@NotNull TransactionCurrency jCurrency, @NotNull DisplayCurrency currency, @Nullable CurrencyConversionFolder parentElement) {
    // Both currencies are passed to the factory uncast; only the parent folder is narrowed to the
    // persistent type.
    return Currency2Factory.createCurrencyConversion(jCurrency, currency, (PersistentCurrencyConversionFolder)parentElement);
  }

  @Override
  @NotNull
  public TransactionCurrencyFolder createTransactionCurrencyFolder(@Nullable TransactionCurrencyFolder parentElement, @Nullable NameData nameData) {
    return Currency2Factory.createTransactionCurrencyFolder((PersistentTransactionCurrencyFolder)parentElement, nameData);
  }

  @Override
  @NotNull
  public DisplayCurrencyFolder createDisplayCurrencyFolder(@Nullable DisplayCurrencyFolder parentElement, @Nullable NameData nameData) {
    return Currency2Factory.createDisplayCurrencyFolder((PersistentDisplayCurrencyFolder)parentElement, nameData);
  }

  @Override
  @NotNull
  public CurrencyConversionFolder createCurrencyConversionFolder(@Nullable CurrencyConversionFolder parentElement, @Nullable NameData nameData) {
    return Currency2Factory.createCurrencyConversionFolder((PersistentCurrencyConversionFolder)parentElement, nameData);
  }

  /**
   * This getter and the four after it look up a fixed object ID and use the IdentifiableManager
   * variant that throws a runtime exception when the object is not there.
   */
  @Override
  @NotNull
  public PersistentDisplayCurrency getDefaultDisplayCurrency() {
    return (PersistentDisplayCurrency)IdentifiableManager.current().getIdentifiableThrowRuntimeException(1320L);
  }

  @Override
  @NotNull
  public PersistentTransactionCurrency getAllTransactionCurrenciesPlaceHolder() {
    return (PersistentTransactionCurrency)IdentifiableManager.current().getIdentifiableThrowRuntimeException(1355L);
  }

  @Override
  @NotNull
  public PersistentTransactionCurrency getDefaultTransactionCurrency() {
    return (PersistentTransactionCurrency)IdentifiableManager.current().getIdentifiableThrowRuntimeException(1356L);
  }

  @Override
  @NotNull
  public TransactionCurrency getTechnicalPercentageTransactionCurrency() {
    return (TransactionCurrency)IdentifiableManager.current().getIdentifiableThrowRuntimeException(1358L);
  }

  @Override
  @NotNull
  public TransactionCurrency getTechnicalQuantityTransactionCurrency() {
    return (TransactionCurrency)IdentifiableManager.current().getIdentifiableThrowRuntimeException(1359L);
  }

  /**
   * Walks the whole display-currency tree, including folders; the filter returns null to drop
   * folders and, unless the flag is set, the default display currency placeholder.
   */
  @Override
  @NotNull
  public Iterator<DisplayCurrency> getDisplayCurrencyIterator(boolean includeDefaultDisplayCurrencyPlaceHolder) {
    Transaction txn = Transaction.current();

    return (Iterator)new IteratorUtil.TypeFilterIterator<DisplayCurrency, FolderElement>(
        (Iterator)IteratorUtil.getTreeIterator((Tree)new FolderElementIteratorTree((PersistentDisplayCurrencyFolder)getRootAt(displayCurrencyRootIndex, txn))))
        {
          @Override
          public PersistentDisplayCurrency filter(FolderElement folderElement) {
            return (folderElement instanceof PersistentDisplayCurrency && (includeDefaultDisplayCurrencyPlaceHolder ||
              !((PersistentDisplayCurrency)folderElement).isDefaultDisplayCurrency())) ? (
              (PersistentDisplayCurrency)folderElement) :
              null;
          }
        };
  }

  /**
   * Each flag, when true, disables one exclusion, and an element is kept only if all three tests
   * pass; for example (false, false, true) drops the default and all-currencies placeholders but
   * keeps technical currencies.
   */
  @Override
  @NotNull
  public Iterator<TransactionCurrency> getTransactionCurrencyIterator(boolean includeDefaultTransactionCurrencyPlaceHolder, boolean includeAllTransactionCurrenciesPlaceHolder, boolean includeTechnicalTransactionCurrencies) {
    Transaction txn = Transaction.current();
    return (Iterator)new IteratorUtil.TypeFilterIterator<TransactionCurrency, FolderElement>(
        (Iterator)IteratorUtil.getTreeIterator((Tree)new FolderElementIteratorTree((PersistentTransactionCurrencyFolder)getRootAt(transactionCurrencyRootIndex, txn)))) {
          @Override
          public PersistentTransactionCurrency filter(FolderElement folderElement) {
            if (folderElement instanceof PersistentTransactionCurrency) {

              boolean acceptDefaultPlaceholder = (includeDefaultTransactionCurrencyPlaceHolder || !((PersistentTransactionCurrency)folderElement).isDefaultTransactionCurrency());

              boolean acceptAllPlaceholder = (includeAllTransactionCurrenciesPlaceHolder || !((PersistentTransactionCurrency)folderElement).isAllTransactionCurrencies());

              boolean acceptTechnical = (includeTechnicalTransactionCurrencies || !((PersistentTransactionCurrency)folderElement).isTechnicalTransactionCurrency());

              return (acceptDefaultPlaceholder && acceptAllPlaceholder && acceptTechnical) ? (PersistentTransactionCurrency)folderElement : null;
            }

            return null;
          }
        };
  }

  /**
   * Same tree walk over the conversion root, keeping only PersistentCurrencyConversion elements;
   * callers below rely on this to cast each element without checking.
   */
  @Override
  @NotNull
  public Iterator<CurrencyConversion> getCurrencyConversionIterator() {
    Transaction txn = Transaction.current();

    return IteratorUtil.getTypeFilterIterator(IteratorUtil.getTreeIterator((Tree)new FolderElementIteratorTree((PersistentCurrencyConversionFolder)getRootAt(currencyConversionRootIndex, txn))), o -> {
          try {
            return (o instanceof PersistentCurrencyConversion) ? (PersistentCurrencyConversion)o : null;
          } catch (IllegalStateException e) {
            throw toIllegalState(e);
          }
        });
  }

  /**
   * The set comes from the journal's own folder handler; nothing is cached here.
   */
  @Override
  @NotNull
  public Set<HistoricalRateBookedValuesProvider> createAllHistoricalRateBookedValuesProviders(@NotNull Journal parsedJournal) {
    return parsedJournal.getJournalFolderHandler().getAllBookedHistoricalValuesProvidesFromJournal();
  }

  /**
   * This creation path goes through the by-user factory method; the overload below also passes a
   * master hint and a display-module handler, and the third restores a handler from an XML
   * element.
   */
  @Override
  @NotNull
  public HistoricalRateJournalHandler createHistoricalRateBEHandler(@NotNull Journal journal, @NotNull JournalFolder parentElement) {
    return PersistentHistoricalRateJournalHandler.createHistoricalRateJournalHandlerByUser(journal, parentElement);
  }

  @Override
  @NotNull
  public HistoricalRateJournalHandler createHistoricalRateBEHandler(@NotNull Journal journal, @NotNull JournalFolder parentElement, @Nullable MasterCapable masterHint, @Nullable JournalFolderHandler displayModuleHandler) {
    return PersistentHistoricalRateJournalHandler.createHistoricalRateJournalHandler(journal, parentElement, masterHint, displayModuleHandler);
  }

  @Override
  @NotNull
  public HistoricalRateJournalHandler createHistoricalRateBEHandler(@NotNull LNElement element) {
    return new PersistentHistoricalRateJournalHandler(element);
  }

  /**
   * A plain type test on the persistent historical-rate business element.
   */
  @Override
  public boolean isHistoricalRateBE(@NotNull JournalElement journalElement) {
    return journalElement instanceof PersistentHistoricalRateBE;
  }

  /**
   * Resolves a byte position through the display manager and casts the result; what an unassigned
   * position yields depends on that manager.
   */
  @Override
  public DisplayCurrency getDisplayCurrencyByByteID(byte position) {
    return (DisplayCurrency)this.displayCurrencyIndexedIdentifiableManager.getIdentifiable(position);
  }

  @Override
  public TransactionCurrency getTransactionCurrencyByByteID(byte position) {
    return (TransactionCurrency)this.transactionCurrencyIndexedIdentifiableManager.getIdentifiable(position);
  }

  /**
   * Chains the transaction, display and conversion trees in that order into one iterator; only the
   * filter below removes anything from the combined sequence.
   */
  public Iterator<? extends Attributable> getAllAttributables() {
    Transaction txn = Transaction.current();
    IteratorUtil.MultipleIterator multiIterator = new IteratorUtil.MultipleIterator();
    multiIterator.addIterator(IteratorUtil.getTreeIterator((Tree)new FolderElementIteratorTree((PersistentTransactionCurrencyFolder)getRootAt(transactionCurrencyRootIndex, txn))));

    multiIterator.addIterator(IteratorUtil.getTreeIterator((Tree)new FolderElementIteratorTree((PersistentDisplayCurrencyFolder)getRootAt(displayCurrencyRootIndex, txn))));

    multiIterator.addIterator(IteratorUtil.getTreeIterator((Tree)new FolderElementIteratorTree((PersistentCurrencyConversionFolder)getRootAt(currencyConversionRootIndex, txn))));

    // technical transaction currencies carry no attributes
    return new IteratorUtil.FilterIterator<Attributable>((Iterator<Attributable>)multiIterator) {
        @Override
        public boolean accept(Attributable attributable) {
          return !(attributable instanceof TransactionCurrency && ((TransactionCurrency)attributable).isTechnicalTransactionCurrency());
        }
      };
  }

  /**
   * Returns a fixed German UI name, independent of the workspace-based name that getNameData uses.
   */
  @NotNull
  public Data getAttributableWorkspaceName() {
    return (Data)UIName.DE("Währungsumrechnung");
  }

  @Override
  public AttributableDimensionType getAttributableDimensionType() {
    return AttributableDimensionType.CURRENCY;
  }

  /**
   * The transaction-currency root is the primary search element and the display and conversion
   * roots are additional ones, so all three trees are searched.
   */
  public Identifiable search(SearchContext context) {
    return (Identifiable)SearchUtil.search(context, new SearchElementStructureManager((SearchElement)getTransactionCurrencyRoot(), new SearchElement[] { (SearchElement)getDisplayCurrencyRoot(), (SearchElement)getCurrencyConversionRoot() }));
  }

  /**
   * Placeholders are rejected first; after that the account type's unit type decides the result:
   * 11 returns the given currency, 12 the technical percentage currency and 13 the technical
   * quantity currency. For example, an account with unit type 13 booked in any real currency gets
   * the technical quantity currency.
   */
  @Override
  @NotNull
  public TransactionCurrency getBookableTransactionCurrency(@NotNull Account account, @NotNull TransactionCurrency jCurrency) {
    try {
      if (jCurrency.isAllTransactionCurrencies() || jCurrency.isDefaultTransactionCurrency())
        throw new IllegalArgumentException("no bookable transaction currency: " + jCurrency.getObjectID());
      byte unitType = account.getAccountType().getUnitType();

      switch (unitType) {
        case 11:
          return jCurrency;
        case 12:
          return getTechnicalPercentageTransactionCurrency();
        case 13:
          return getTechnicalQuantityTransactionCurrency();
      }
      // Reached for any unit type other than 11, 12 or 13.
      throw new IllegalArgumentException("snh: " + unitType);
    } catch (IllegalStateException e) {
      // Both nested rethrows pass on the same exception object, because toIllegalState returns its
      // argument.
      try {
        throw toIllegalState(e);
      } catch (IllegalStateException e1) {
        throw toIllegalState(e1);
      }
    }
  }

  /**
   * Each conversion copies its own data from the source planning level to the new copy; the cast
   * holds because the conversion iterator yields only persistent conversions.
   */
  @Override
  public void createCopyFor(@NotNull PlanningTimeLevel source, @NotNull PlanningTimeLevel copy) {
    Iterator<CurrencyConversion> it = getCurrencyConversionIterator();

    while (it.hasNext()) {
      ((PersistentCurrencyConversion)it.next()).createCopyFor(source, copy);
    }
  }

  /**
   * Asks every conversion to align its end rate for the given planning level; the loop keeps no
   * state of its own.
   */
  @Override
  public void synchronizeRatesWithActualTimeLevel(PlanningTimeLevel nextTargetLevel) {
    Iterator<CurrencyConversion> it = getCurrencyConversionIterator();

    while (it.hasNext()) {
      ((PersistentCurrencyConversion)it.next()).synchronizeEndRate(nextTargetLevel);
    }
  }

  @Override
  @NotNull
  public Set<Permission> getWriteAccessPermissions() {
    return writeAccessPermissions;
  }

  /**
   * Ignores every event not keyed by the time-level model registered in register. A
   * PlanningTimeLevel event is handled only if it is a DefaultPropertyChangeEvent of type Create
   * or Kill; other event types fall through and are ignored.
   */
  public void propertyChange(PersistentNotificationKey notificationKey, PropertyChangeEvent event) {
    try {
      if (!notificationKey.equals(SummaRoot.current().getTimeLevelModel()))
        return;
      if (event.getPropertyName().equals(TimeLevelModel.PlanningTimeLevel)) {

        if (!(event instanceof DefaultPropertyChangeEvent))
          return;
        DefaultPropertyChangeEvent evt = (DefaultPropertyChangeEvent)event;

        switch (event.getEventType()) {

          case Create:
            // On creation the new value is the added time level; on a kill the old value is the
            // removed one.
            onTimeLevelAdded((TimeLevel)evt.getNewValue());
            return;
          case Kill:
            onTimeLevelRemoved((TimeLevel)evt.getOldValue());
            return;
        }
      } else if (event.getPropertyName().equals("propertyMonthRangeChanged")) {
        // A month-range change is handled whatever the event class is: the owner is the changed
        // time level and the old value is its previous month range.
        onTimeLevelMonthRangeChanged((TimeLevel)event.getOwner(), (MonthRange)event.getOldValue());
      }
      return;
    } catch (IllegalStateException e) {
      throw toIllegalState(e);
    }
  }

  /**
   * Registers on the time-level model, which is the same key propertyChange tests first, so only
   * its notifications are acted on.
   */
  @Override
  public void register(ListenerRegistrationHelper registrar) {
    registrar.register(SummaRoot.current().getTimeLevelModel());
  }

  /**
   * No action is taken when the listened-to subject is killed.
   */
  public void subjectKilled(PersistentListenerSubject notificationSource) {}

  /**
   * Adds no reasons, so this model itself offers nothing that would block its kill.
   */
  protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons) {}

  /**
   * This handler and the two below forward a time-level change to every currency conversion, in
   * conversion-iterator order.
   */
  private void onTimeLevelAdded(TimeLevel timeLevel) {
    Iterator<CurrencyConversion> it = getCurrencyConversionIterator();

    while (it.hasNext()) {
      ((PersistentCurrencyConversion)it.next()).timeLevelAdded(timeLevel);
    }
  }

  private void onTimeLevelRemoved(TimeLevel timeLevel) {
    Iterator<CurrencyConversion> it = getCurrencyConversionIterator();

    while (it.hasNext()) {
      ((PersistentCurrencyConversion)it.next()).timeLevelRemoved(timeLevel);
    }
  }

  private void onTimeLevelMonthRangeChanged(TimeLevel timeLevel, MonthRange oldValue) {
    Iterator<CurrencyConversion> it = getCurrencyConversionIterator();

    while (it.hasNext()) {
      ((PersistentCurrencyConversion)it.next()).timeLevelMonthRangeChanged(timeLevel, oldValue);
    }
  }

  /**
   * Indices 0 to 2 go to the superclass; 3 to 7 map to the five own fields in declaration order.
   * For example, index 5 gives 5 - 3 = 2, the conversion root, and index 8 or higher throws.
   */
  @Override
  public Object _ln_getFieldValue(int fieldIndex) {
    try {
      if (fieldIndex < 3) return super._ln_getFieldValue(fieldIndex);
      switch (fieldIndex - 3) {
        case 0:
          return this.persistentTransactionCurrencyRoot;
        case 1:
          return this.persistentDisplayCurrencyRoot;
        case 2:
          return this.persistentCurrencyConversionRoot;
        case 3:
          return this.displayCurrencyIndexedIdentifiableManager;
        case 4:
          return this.transactionCurrencyIndexedIdentifiableManager;
      }
      throw new IllegalStateException("wrong index: " + fieldIndex);
    }
    catch (IllegalStateException e) {
      throw toIllegalState(e);
    }
  }

  /**
   * Same index layout as the getter; the casts are unchecked for the generic managers, so a wrong
   * value type fails here only at the raw class level.
   */
  @Override
  public void _ln_setFieldValue(int fieldIndex, Object fieldValue) {
    try {
      if (fieldIndex < 3) { super._ln_setFieldValue(fieldIndex, fieldValue); return; }
      switch (fieldIndex - 3) {
        case 0:
          this.persistentTransactionCurrencyRoot = (PersistentTransactionCurrencyFolder)fieldValue;
          return;
        case 1:
          this.persistentDisplayCurrencyRoot = (PersistentDisplayCurrencyFolder)fieldValue;
          return;
        case 2:
          this.persistentCurrencyConversionRoot = (PersistentCurrencyConversionFolder)fieldValue;
          return;
        case 3:
          this.displayCurrencyIndexedIdentifiableManager = (ByteIndexedIdentifiableManager<PersistentDisplayCurrency>)fieldValue;
          return;
        case 4:
          this.transactionCurrencyIndexedIdentifiableManager = (ByteIndexedIdentifiableManager<PersistentTransactionCurrency>)fieldValue;
          return;
      }

      throw new IllegalStateException("wrong index: " + fieldIndex);
    } catch (IllegalStateException e) {
      throw toIllegalState(e);
    }
  }

  /**
   * 8 is the 3 superclass slots plus the 5 own fields; it has to stay in step with the switch
   * cases in the _ln_ accessors.
   */
  @Override
  public int _ln_getFieldCount() {
    return 8;
  }

  /**
   * Names must follow the same order as _ln_getFieldValue, because index and name are paired by
   * position.
   */
  @Override
  public String _ln_getFieldName(int i) {
    try {
      if (i < 3) return super._ln_getFieldName(i);
    }
    catch (IllegalStateException e) {
      throw toIllegalState(e);
    }

    try {
      switch (i - 3) {
        case 0:
          return "persistentTransactionCurrencyRoot";
        case 1:
          return "persistentDisplayCurrencyRoot";
        case 2:
          return "persistentCurrencyConversionRoot";
        case 3:
          return "displayCurrencyIndexedIdentifiableManager";
        case 4:
          return "transactionCurrencyIndexedIdentifiableManager";
      }
    } catch (IllegalStateException e) {
      throw toIllegalState(e);
    }
    throw new IllegalStateException("wrong index: " + i);
  }

  /**
   * None of the five own fields is stored as swapped data; only indices below 3 are decided by the
   * superclass.
   */
  @Override
  public boolean _ln_isSwappedField(int fieldIndex) {
    try {
      if (fieldIndex < 3) return super._ln_isSwappedField(fieldIndex);
      switch (fieldIndex - 3) {
        case 0:
          return false;
        case 1:
          return false;
        case 2:
          return false;
        case 3:
          return false;
        case 4:
          return false;
      }
      throw new IllegalStateException("wrong index: " + fieldIndex);
    }
    catch (IllegalStateException e) {
      throw toIllegalState(e);
    }
  }

  // own field slots follow the three inherited ones
  private Object getRootAt(int index, Transaction txn) {
    // Goes through the change manager rather than the field, so the value reflects the given
    // transaction's view.
    return _ln_getChangeManager(txn).getFieldValue(this, 3 + index, txn);
  }

  private void setRootAt(Object value, int index, Transaction txn) {
    // Writes through the change manager under the given transaction, so the change is recorded by
    // that manager rather than set on the field directly.
    _ln_getChangeManager(txn).setFieldValue(this, 3 + index, value, txn);
  }

  private Object readSwapValue(int index, Transaction txn) {
    return txn.readSwapData(this, index + super._ln_getFieldCount());
  }

  private void writeSwapValue(Object value, int index, Transaction txn) {
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
  }

  /**
   * Restoring constructor from a log element; it only calls the superclass and does not create the
   * byte-indexed managers.
   */
  public Currency2Model(LogConstructorElement lce) {
    super(lce);
  }

  /**
   * Restoring constructor from a snapshot instance element; like the log constructor, it leaves
   * field setup to the superclass.
   */
  public Currency2Model(InstanceConstructorElement ice) {
    super(ice);
  }

  /**
   * Returns the given exception unchanged, so every catch block that throws its result rethrows
   * the original exception.
   */
  private static IllegalStateException toIllegalState(IllegalStateException callerException) {
    return callerException;
  }
}
