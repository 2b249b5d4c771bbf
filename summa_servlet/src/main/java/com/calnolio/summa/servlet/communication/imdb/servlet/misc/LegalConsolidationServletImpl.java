/*
 * Builds the data containers that four kinds of legal consolidation business events start from,
 * lists consolidation circles and configs, and creates circles, folders and configs. Each read
 * method loads its config and checks the current user's permissions before anything else. It then
 * loads the consolidation accounting area, composes a display name with buildConsolidationName and
 * copies config settings into a fresh container. The partner-account and stock profit-elimination
 * builders end by calling their readUpdatedDataContainer overload with COMPLETE. That overload
 * looks the config and area up again from IDs stored in the container, so it can also be called
 * later on an existing container. All lookups go through IdentifiableManager.current() and
 * SummaRoot.current().
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationFolder;
import com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfig;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksUpdateSupport;
import com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationUpdateSupport;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationUpdateType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server implementation of LegalConsolidationServlet; it holds no fields, so every call works only
 * from its arguments and the current manager singletons.
 */
public final class LegalConsolidationServletImpl extends AbstractIMDBServlet implements LegalConsolidationServlet {
  // ---------------------- partner account consolidation

  @NotNull
  public PartnerAccountConsolidationBEDataContainer readPartnerAccountConsolidationBEDataContainer(long financialAreaID, long configID, @NotNull Period[] periods, long timeLevelID) {
    // Resolves the config by ID with the runtime-exception variant of the lookup, so an unknown or
    // wrongly typed ID fails here rather than returning a value.
    PartnerAccountConsolidationConfig boConfig = IdentifiableManager.current().getIdentifiableThrowRuntimeException(configID);
    // The permission check runs before the accounting area, time level or name are resolved, so a
    // user without rights never gets a partially built container.
    boConfig.checkCurrentUserPermissions();

    PartnerAccountConsolidationBEDataContainer result = new PartnerAccountConsolidationBEDataContainer();

    result.setPeriods(periods);
    // Monthly consolidation is switched on whenever more than one period is passed: three periods
    // give true, a single period gives false.
    result.setConsolidateEveryMonth(periods.length != 1);

    ConsolidationAccountingArea boCAArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(financialAreaID);

    // An empty periods array fails here, because getPeriodRangeName reads periods[0] and throws
    // ArrayIndexOutOfBoundsException.
    Name name = buildConsolidationName(boConfig, boCAArea.getConsolidationCircle(), periods);

    TimeLevel boTimeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelID);
    
    result.setBasicData(boTimeLevel.createIdentifiableView(), boCAArea.createIdentifiableView(), name);

    result.setConsolidationMainType((boConfig.getConsolidationMainType()));
    BusinessUnit boBusinessUnit = boConfig.getBusinessUnit();

    // The business unit is optional, and when it is null the profit center is simply left unset on
    // the container.
    if (boBusinessUnit != null) {
      result.setProfitCenter(boBusinessUnit.createIdentifiableView());
    }

    result.setBaseValuationLevel(boConfig.getBaseValuationLevel().createIdentifiableView());
    result.setTargetValuationLevel(boConfig.getTargetValuationLevel().createIdentifiableView());

    result.setTransactionCurrency(boCAArea.getCurrencySupport().getDefaultTransactionCurrency().createIdentifiableView());

    result.setConfig(boConfig.createLegalConsolidationConfigTreeDataNode());
    result.setUseDeferredTaxes(boConfig.isUseDeferredTaxes());
    result.setDeferredTaxesBalanceOrDebit(boConfig.getDeferredTaxesBalanceOrDebit().createContainer());
    result.setDeferredTaxesBalanceCredit(boConfig.getDeferredTaxesBalanceCredit().createContainer());
    result.setDeferredTaxesDelta(boConfig.getDeferredTaxesDelta().createContainer());

    result.setUseBookingLogicUntil80(false);

    return readUpdatedDataContainer(result, LegalConsolidationUpdateType.COMPLETE);
  }

  @NotNull
  public PartnerAccountConsolidationBEDataContainer readUpdatedDataContainer(@NotNull PartnerAccountConsolidationBEDataContainer cont, @NotNull LegalConsolidationUpdateType updateType) {
    // Both business objects are found again from the IDs held in the container, not from
    // arguments. The container must therefore already carry an accounting area view and a config
    // node, as set by readPartnerAccountConsolidationBEDataContainer.
    ConsolidationAccountingArea boCAArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(cont.getFinancialAreaIdentifiable().getObjectID());
    PartnerAccountConsolidationConfig boConfig = IdentifiableManager.current().getIdentifiableThrowRuntimeException(cont.getConfig().getObjectID());

      // The booking-logic flag is reset to false on every update, whatever the update type.
      cont.setUseBookingLogicUntil80(false);

      // Only COMPLETE refreshes the config-derived settings. Any other update type keeps the
      // container's current settings and goes straight to the value-container update.
      if (updateType == LegalConsolidationUpdateType.COMPLETE) {
      BusinessUnit boBusinessUnit = boConfig.getBusinessUnit();

      if (boBusinessUnit != null) {
        cont.setProfitCenter(boBusinessUnit.createIdentifiableView());
      }

      cont.setBaseValuationLevel(boConfig.getBaseValuationLevel().createIdentifiableView());
      cont.setTargetValuationLevel(boConfig.getTargetValuationLevel().createIdentifiableView());
      cont.setTransactionCurrency(boCAArea.getCurrencySupport().getDefaultTransactionCurrency().createIdentifiableView());

      cont.setUseDeferredTaxes(boConfig.isUseDeferredTaxes());
      cont.setDeferredTaxesBalanceOrDebit(boConfig.getDeferredTaxesBalanceOrDebit().createContainer());
      cont.setDeferredTaxesBalanceCredit(boConfig.getDeferredTaxesBalanceCredit().createContainer());
      cont.setDeferredTaxesDelta(boConfig.getDeferredTaxesDelta().createContainer());
      }

    // The boolean argument is true only for COMBINATION_VALUES and false for COMPLETE or any other
    // type. It is how the update support tells that narrower case apart.
    PartnerAccountConsolidationUpdateSupport.updateValueContainers(cont, boConfig, boCAArea, updateType == LegalConsolidationUpdateType.COMBINATION_VALUES);
    return cont;
  }

  // ---------------------- account consolidation

  @NotNull
  public AccountConsolidationBEDataContainer readAccountConsolidationBEDataContainer(long financialAreaID, long configID, @NotNull Period[] periods, long timeLevelID) {
    // Unlike the partner-account builder, this one sets the name directly, does not set basic data
    // or a config node, and returns without calling an update step.
    AccountConsolidationConfig boConfig = IdentifiableManager.current().getIdentifiableThrowRuntimeException(configID);
    boConfig.checkCurrentUserPermissions();

    AccountConsolidationBEDataContainer result = new AccountConsolidationBEDataContainer();
    result.setPeriods(periods);
    // Same rule as the partner builder: more than one period turns on monthly consolidation.
    result.setConsolidateEveryMonth(periods.length != 1);

    ConsolidationAccountingArea boCAArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(financialAreaID);

    Name name = buildConsolidationName(boConfig, boCAArea.getConsolidationCircle(), periods);
    result.setName(name);

    BusinessUnit boBusinessUnit = boConfig.getBusinessUnit();

    if (boBusinessUnit != null) {
      result.setProfitCenter(boBusinessUnit.createIdentifiableView());
    }

    result.setTransactionCurrency(boCAArea.getCurrencySupport().getDefaultTransactionCurrency().createIdentifiableView());

    // Both default difference accounts may be null. They are read once here and reused for the
    // default account views and for the difference entries below.
    BookableAccount defaultDifferenceOrDebitAccount = boConfig.getDefaultDifferenceOrDebitAccount();
    BookableAccount defaultDifferenceCreditAccount = boConfig.getDefaultDifferenceCreditAccount();

    // The default entry list is built against the area's consolidation circle, which may be null
    // when the area has no circle.
    result.setDefaultEntryContainerList(boConfig.createDefaultEntryContainerListForBE(boCAArea.getConsolidationCircle()));

    result.setDefaultDifferenceOrDebitAccount(defaultDifferenceOrDebitAccount != null ? defaultDifferenceOrDebitAccount.createIdentifiableView() : null);
    result.setDefaultDifferenceCreditAccount(defaultDifferenceCreditAccount != null ? defaultDifferenceCreditAccount.createIdentifiableView() : null);

    // The default legal entity partner becomes the partner on every difference entry built below.
    LegalEntityPartnerItemTreeDataNode defaultLegalEntityPartner = SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner().createIdentifiableView();

    // Only when both debit and credit default accounts exist does the container get a two-entry
    // difference list, debit first and credit second.
    if (defaultDifferenceOrDebitAccount != null && defaultDifferenceCreditAccount != null) {
      result.setDiffEntryContainerList(Arrays.asList(new ExtendedConsolidationValueEntryContainer(defaultDifferenceOrDebitAccount.createIdentifiableView(), null, defaultLegalEntityPartner),
                                                     new ExtendedConsolidationValueEntryContainer(defaultDifferenceCreditAccount.createIdentifiableView(), null, defaultLegalEntityPartner)));
    } else {
      // Otherwise a single first entry is set with the debit account view or null. If only the
      // credit account is configured, that entry therefore carries no account.
      result.setFirstDiffEntryContainer(new ExtendedConsolidationValueEntryContainer(defaultDifferenceOrDebitAccount != null ? defaultDifferenceOrDebitAccount.createIdentifiableView() : null, null, defaultLegalEntityPartner));
    }
    
    // The config's default critical value is handed over as the container's default limit value.
    result.setDefaultLimitValue(boConfig.getDefaultCriticalValue());

    result.setConsolidationMainType(boConfig.getConsolidationMainType());

    result.setBaseValuationLevel(boConfig.getBaseValuationLevel().createIdentifiableView());
    result.setTargetValuationLevel(boConfig.getTargetValuationLevel().createIdentifiableView());
    
    return result;
  }

  @NotNull
  public InterCompanyConsolidationBEDataContainer readInterCompanyConsolidationBEDataContainer(long financialAreaID, long configID, @NotNull Period[] periods, long timeLevelID) {
    // Same opening as the other builders: config lookup and then the permission check before any
    // other data is read.
    InterCompanyConsolidationConfig boConfig = IdentifiableManager.current().getIdentifiableThrowRuntimeException(configID);
    boConfig.checkCurrentUserPermissions();

    InterCompanyConsolidationBEDataContainer result = new InterCompanyConsolidationBEDataContainer();

    // Only the periods are stored; this builder does not set the monthly-consolidation flag.
    result.setPeriods(periods);

    ConsolidationAccountingArea boCAArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(financialAreaID);

    Name name = buildConsolidationName(boConfig, boCAArea.getConsolidationCircle(), periods);
    result.setName(name);

    BusinessUnit boBusinessUnit = boConfig.getBusinessUnit();

    if (boBusinessUnit != null) {
      result.setProfitCenter(boBusinessUnit.createIdentifiableView());
    }

    result.setTransactionCurrency(boCAArea.getCurrencySupport().getDefaultTransactionCurrency().createIdentifiableView());

    // Base entries depend on the accounting area's consolidation circle, while target entries come
    // from the config alone.
    result.setBaseEntryList(boConfig.createBaseAccountViewListForBE(boCAArea.getConsolidationCircle()));
    result.setTargetEntryList(boConfig.createTargetViewListForBE());

    result.setConsolidationMainType(boConfig.getConsolidationMainType());
    
    result.setBaseValuationLevel(boConfig.getBaseValuationLevel().createIdentifiableView());
    result.setTargetValuationLevel(boConfig.getTargetValuationLevel().createIdentifiableView());

    // This container is returned as built, with no follow-up update step.
    result.setUseBookingLogicUntil80(false);

    return result;
  }

  // ---------------------- intercompany profit elimination in stocks

  @NotNull
  public ICProfitEliminationInStocksBEDataContainer readICProfitEliminationInStocksBEDataContainer(long financialAreaID, long configID, @NotNull Period[] periods, long timeLevelID) {
    // The config is resolved and permission-checked first, as in the partner-account builder that
    // this method mirrors.
    ICProfitEliminationInStocksConfig boConfig = IdentifiableManager.current().getIdentifiableThrowRuntimeException(configID);
    boConfig.checkCurrentUserPermissions();

    ICProfitEliminationInStocksBEDataContainer result = new ICProfitEliminationInStocksBEDataContainer();

    result.setPeriods(periods);

    ConsolidationAccountingArea boCAArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(financialAreaID);

    // The name follows the same composition as for the other types; the time level is resolved
    // after it and stored through setBasicData.
    Name name = buildConsolidationName(boConfig, boCAArea.getConsolidationCircle(), periods);

    TimeLevel boTimeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelID);

    // The area view stored here is what readUpdatedDataContainer reads back to find the area
    // again.
    result.setBasicData(boTimeLevel.createIdentifiableView(), boCAArea.createIdentifiableView(), name);

    BusinessUnit boBusinessUnit = boConfig.getBusinessUnit();

    if (boBusinessUnit != null) {
      result.setProfitCenter(boBusinessUnit.createIdentifiableView());
    }

    result.setBaseValuationLevel(boConfig.getBaseValuationLevel().createIdentifiableView());
    result.setTargetValuationLevel(boConfig.getTargetValuationLevel().createIdentifiableView());

    result.setTransactionCurrency(boCAArea.getCurrencySupport().getDefaultTransactionCurrency().createIdentifiableView());

    // The config node stored here lets the update step look the config up by its object ID.
    result.setConfig(boConfig.createLegalConsolidationConfigTreeDataNode());
    result.setProfitAdditionsMaterialCosts(boConfig.createProfitAdditionsContainer());

    // The deferred-tax and regrouping settings each pair a use flag with debit, credit or delta
    // containers that the config creates fresh on each call.
    result.setUseDeferredTaxes(boConfig.isUseDeferredTaxes());
    result.setDeferredTaxesBalanceOrDebit(boConfig.createDeferredTaxesBalanceOrDebitContainer());
    result.setDeferredTaxesBalanceCredit(boConfig.createDeferredTaxesBalanceCreditContainer());
    result.setDeferredTaxesDelta(boConfig.createDeferredTaxesDeltaContainer());

    result.setUseRegroupGuV(boConfig.isUseRegroupGuV());
    result.setRegroupGuVDebit(boConfig.createRegroupGuVDebitContainer());
    result.setRegroupGuVCredit(boConfig.createRegroupGuVCreditContainer());

    result.setUseRegroupBalance(boConfig.isUseRegroupBalance());
    result.setRegroupBalanceDebit(boConfig.createRegroupBalanceDebitTargetContainer());
    result.setRegroupBalanceCredit(boConfig.createRegroupBalanceCreditTargetContainer());

    result.setUseBookingLogicUntil80(false);

    return readUpdatedDataContainer(result, LegalConsolidationUpdateType.COMPLETE);
  }

  @NotNull
  public ICProfitEliminationInStocksBEDataContainer readUpdatedDataContainer(@NotNull ICProfitEliminationInStocksBEDataContainer cont, @NotNull LegalConsolidationUpdateType updateType) {
    // As in the partner overload, the container must already hold an accounting area view and a
    // config node whose IDs resolve to the expected types.
    ConsolidationAccountingArea boCAArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(cont.getFinancialAreaIdentifiable().getObjectID());
    ICProfitEliminationInStocksConfig boConfig = IdentifiableManager.current().getIdentifiableThrowRuntimeException(cont.getConfig().getObjectID());

    cont.setUseBookingLogicUntil80(false);

    // Only COMPLETE rebuilds the profit additions, deferred-tax and regrouping containers; other
    // update types leave them as the client sent them.
    if (updateType == LegalConsolidationUpdateType.COMPLETE) {
      BusinessUnit boBusinessUnit = boConfig.getBusinessUnit();

      if (boBusinessUnit != null) {
        cont.setProfitCenter(boBusinessUnit.createIdentifiableView());
      }

      cont.setBaseValuationLevel(boConfig.getBaseValuationLevel().createIdentifiableView());
      cont.setTargetValuationLevel(boConfig.getTargetValuationLevel().createIdentifiableView());
      cont.setTransactionCurrency(boCAArea.getCurrencySupport().getDefaultTransactionCurrency().createIdentifiableView());

      cont.setProfitAdditionsMaterialCosts(boConfig.createProfitAdditionsContainer());

      cont.setUseDeferredTaxes(boConfig.isUseDeferredTaxes());
      cont.setDeferredTaxesBalanceOrDebit(boConfig.createDeferredTaxesBalanceOrDebitContainer());
      cont.setDeferredTaxesBalanceCredit(boConfig.createDeferredTaxesBalanceCreditContainer());
      cont.setDeferredTaxesDelta(boConfig.createDeferredTaxesDeltaContainer());

      cont.setUseRegroupGuV(boConfig.isUseRegroupGuV());
      cont.setRegroupGuVDebit(boConfig.createRegroupGuVDebitContainer());
      cont.setRegroupGuVCredit(boConfig.createRegroupGuVCreditContainer());

      cont.setUseRegroupBalance(boConfig.isUseRegroupBalance());
      cont.setRegroupBalanceDebit(boConfig.createRegroupBalanceDebitTargetContainer());
      cont.setRegroupBalanceCredit(boConfig.createRegroupBalanceCreditTargetContainer());
    }

    // The update support receives true only for COMBINATION_VALUES, matching the partner-account
    // overload.
    ICProfitEliminationInStocksUpdateSupport.updateValueContainers(cont, boConfig, boCAArea, updateType == LegalConsolidationUpdateType.COMBINATION_VALUES);
    return cont;
  }

  @NotNull
  public List<IdentifiableView> readConsolidationCircles() {
    // Every circle known to the legal consolidation manager is returned, each converted to its
    // tree data node.
    return createCircleViews(SummaRoot.current().getLegalConsolidationManager().getConsolidationCircles());
  }

  public boolean readHasConsolidationCircle(long financialAreaID) {
    ConsolidationAccountingArea boAccountingArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(financialAreaID);
    // True exactly when the area has a consolidation circle; an unknown area ID throws rather than
    // returning false.
    return boAccountingArea.getConsolidationCircle() != null ;     
  }

  public boolean readHasSameLedgerContext(long consolidationCircleID, long ledgerID) {
    ConsolidationCircle consolidationCircle = IdentifiableManager.current().getIdentifiableThrowRuntimeException(consolidationCircleID);
    // The ledger comparison is left entirely to the circle.
    return consolidationCircle.hasSameLedgerContext(ledgerID);
  }

  @NotNull
  public List<LegalConsolidationConfigTreeDataNode> readLegalConsolidationList(long profileBasicID, ConsolidationMainType mainType, @Nullable ConsolidationSubType subType, boolean excludeInvalidConfigs) {
    List<LegalConsolidationConfigTreeDataNode> consolidationList = new ArrayList<LegalConsolidationConfigTreeDataNode>();
    for (ConsolidationCircle circle : SummaRoot.current().getLegalConsolidationManager().getConsolidationCircles()) {
      ConsolidationAccountingArea consoAccountingArea = circle.getConsolidationConsolidationAccountingArea();
      // Circles without a consolidation accounting area cannot match any profile and are skipped.
      if (consoAccountingArea == null) {
        continue;
      }

      // When the ID is not the area's own, the business units are scanned. For example,
      // profileBasicID 42 is accepted if any unit of the area has object ID 42.
      if (consoAccountingArea.getObjectID() != profileBasicID) {
        boolean couldBeFound = false;
        Iterator<BusinessUnit> iterator = consoAccountingArea.getBusinessUnitIterator();
        while (iterator.hasNext()) {
          // The scan does not stop at the first hit, but the outcome is the same because
          // couldBeFound only ever changes from false to true.
          if (iterator.next().getObjectID()==profileBasicID){
            couldBeFound = true;
          }
        }
        if (!couldBeFound){
          continue;
        }

      }
      for (LegalConsolidationConfig config : circle.getConsolidationConfigs()) {
        if (config.getConsolidationMainType() != mainType) {
          continue;
        }
        // The sub type compares the exact runtime class name, so a subclass of the named config
        // class does not match. A null sub type accepts every class of the main type.
        if (subType != null && !config.getClass().getName().equals(subType.getConsolidationConfigJavaClassName())) {
          continue;
        }
        // Invalid configs are dropped only when excludeInvalidConfigs is true. With false, every
        // config that passes the type filters is returned.
        if (!excludeInvalidConfigs || config.isValid() ) {
          // Each node is labelled with its circle's name, so configs from different circles can be
          // told apart in one list.
          consolidationList.add(config.createLegalConsolidationConfigTreeDataNode(circle.getNameAsString()));
        }
      }
    }
    return consolidationList;
  }

  public void createConsolidationCircle(Name aName,  long profileBasicID, long baseGLObjId, long companyGLObjId) throws ServerAccessException {
    // Only IdentifiableNotFoundException is turned into ServerAccessException. An ID of the wrong
    // type fails one of the casts with ClassCastException, which is not caught.
    try {
      GeneralLedger baseLedgerId = (GeneralLedger)IdentifiableManager.current().getIdentifiable(baseGLObjId);
      // The second ID is resolved as a transaction currency and passed to the circle as its base
      // currency.
      TransactionCurrency baseCurrencyId = (TransactionCurrency)IdentifiableManager.current().getIdentifiable(companyGLObjId);
      LegalConsolidationFolder parentFolder = (LegalConsolidationFolder)IdentifiableManager.current().getIdentifiable(profileBasicID);
      // The new circle is not referenced afterwards; the only effect of this method is what the
      // constructor does with the given folder, ledger and currency.
      new ConsolidationCircle(aName, parentFolder,baseLedgerId,baseCurrencyId);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  public void createLegalConsolidationFolder(Name aName,  long parentFolderID) throws ServerAccessException {
    try {
      // The parent must resolve to a LegalConsolidationFolder, or the cast throws
      // ClassCastException outside the catch.
      LegalConsolidationFolder parentFolder = (LegalConsolidationFolder)IdentifiableManager.current().getIdentifiable(parentFolderID);
      new LegalConsolidationFolder(aName, parentFolder);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  public void createLegalConsolidationConfigFolder(Name aName, long parentFolderID) throws ServerAccessException {
    try {
      // The parent ID here must be a config folder, a different type from the one used by
      // createLegalConsolidationFolder.
      LegalConsolidationConfigFolder parentFolder = (LegalConsolidationConfigFolder)IdentifiableManager.current().getIdentifiable(parentFolderID);
      new LegalConsolidationConfigFolder(aName,parentFolder);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  public void createPartnerAccountConsolidationConfig(ConsolidationMainType mainType, Name aName, long profileBasicID) throws ServerAccessException {
      // The profile ID is passed on unchecked; nothing here looks it up, so an unknown ID is not
      // reported as ServerAccessException.
      new PartnerAccountConsolidationConfig(mainType,aName, profileBasicID);
  }

  public void createAccountConsolidationConfig(ConsolidationMainType mainType, Name aName, long profileBasicID) throws ServerAccessException {
      new AccountConsolidationConfig(mainType,aName, profileBasicID);
  }

  public void createInterCompanyConsolidationConfig(ConsolidationMainType mainType, Name aName, long profileBasicID) throws ServerAccessException {
      new InterCompanyConsolidationConfig(mainType,aName, profileBasicID);
  }

  public void createICProfitEliminationInStocksConfig(ConsolidationMainType mainType, Name aName, long profileBasicID) throws ServerAccessException {
      new ICProfitEliminationInStocksConfig(mainType, aName, profileBasicID);
  }

  private String getPeriodRangeName(Period[] periods) {
    // The range runs from the first period's first month to the last period's last month, so the
    // array must be in time order. For January, February and March it covers January to March,
    // while an empty array throws.
    return PeriodFactory.createMonthRange(periods[0].getFirstMonth(), periods[periods.length - 1].getLastMonth()).getName();
  }

  /*
   *  Utilities
   */

  private List<IdentifiableView> createCircleViews(List<ConsolidationCircle> circles) {
    // The order of the views follows the order of the given circles.
    List<IdentifiableView> views = new ArrayList<IdentifiableView>();

    for (ConsolidationCircle circle : circles) {
      views.add(circle.createTreeDataNode());
    }
    return views;
  }

  @NotNull
  private Name buildConsolidationName(@NotNull LegalConsolidationConfig config, @Nullable ConsolidationCircle circle, @NotNull Period[] periods) {
    // For a config named "Stocks", a circle named "Group" and a January-to-March range, the result
    // is "Stocks - Group - " followed by the range name. Without a circle it is "Stocks - "
    // followed by the range name.
    StringBuilder nameBuilder = new StringBuilder(config.getNameData().getGlobalName().stringValue());
    nameBuilder.append(" - ");

    if (circle != null) {
      nameBuilder.append(circle.getNameData().getGlobalName().stringValue());
      nameBuilder.append(" - ");
    }

    nameBuilder.append(getPeriodRangeName(periods));

    return Name.safeValueOf(nameBuilder);
  }
}
