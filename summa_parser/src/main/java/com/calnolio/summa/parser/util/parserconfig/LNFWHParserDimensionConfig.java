package com.calnolio.summa.parser.util.parserconfig;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.parser.stagingarea.AbstractAccountRangesContainer;
import com.calnolio.summa.parser.stagingarea.DebKredAccountRangesContainer;
import com.calnolio.summa.parser.stagingarea.ICAccountRangesContainer;
import com.calnolio.summa.parser.stagingarea.LNFWHImportType;
import com.calnolio.summa.parser.stagingarea.LNFWHValueTransformationPanel;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A holder, that contains complete the information of the selected dimensions, levels for the LNFWH parser.
 */
public class LNFWHParserDimensionConfig
{
    private List<DimensionContainer> dimensionContainers = new ArrayList<>();

    // Boolean that describes whether the default costcenter should be used or not
    private boolean useDefaultCostCenter;

    private List<String> timeLevelList = new ArrayList<>();

    private List<String> adjustmentLevelList = new ArrayList<>();

    private LNFWHImportType importType;

    private boolean importFinancialValues;

    private boolean importStatisticValues;

    private boolean importICValuesToSeparateAccounts;

    private boolean addFunctionAreaToAccountName;

    private boolean transformDebKredValues;

    private String dimCodeFunctionArea;

    private String dimCodeSubLedgerAccount;

    private List<ICAccountRangesContainer> icAccountRangesContainers = new ArrayList<>();

    private List<DebKredAccountRangesContainer> debKredAccountRangesContainers = new ArrayList<>();

    private List<String> statisticValueCategoryCodes = new ArrayList<>();

    private CurrencyConfig currencyConfig = CurrencyConfig.DEFAULT;

    /** Model key */
    public static final String DIMENSION_LIST = "dimensionList";

    /** Model key */
    public static final String USE_DEFAULT_COST_CENTER = "useDefaultCostCenter";

    /** Model key */
    public static final String TIME_LEVEL_LIST = "timeLevelList";

    /** Model key */
    public static final String ADJUSTEMT_LEVEL_LIST = "adjustmentLevelList";

    /** Model key */
    public static final String IMPORT_TYPE = "importType";

    /** Model key */
    public static final String IMPORT_FINANCIAL_VALUES = "importFinancialValues";

    /** Model key */
    public static final String IMPORT_STATISTIC_VALUES = "importStatisticValues";

    /** Model key */
    public static final String IMPORT_IC_VALUES_SEPERATE = "importICValuesSeperate";

    /** Model key */
    public static final String ADD_FUNCTION_AREA_TO_ACCOUNT = "addFunctionAreatToAccount";

    /** Model key */
    public static final String TRANSFORM_DEBIT_CREDIT_VALUE = "transformDebitCreditValue";

    /** Model key */
    public static final String DIM_CODE_FUNCTION_AREA = "dimCodeFunctionArea";

    /** Model key */
    public static final String DIM_CODE_SUBLEDGER_ACCOUNT = "dimCodeSubledgerAccount";

    /** Model key */
    public static final String IC_ACCOUNT_RANGES_LIST = "icAccountRangesList";

    /** Model key */
    public static final String DEBIT_CREDIT_ACCOUNT_RANGES_LIST = "debitCreditAccountRangesList";

    /** Model key */
    public static final String STATISTIC_VALUE_CATEGORY_CODE_LIST = "statisticValueCategoryCodeList";

    /** Start: Model keys, partly also XML attribute names of {@link #getXMLElement(String)} */
    public static final String CONSIDER_LOCAL_CURRENCY = "considerLocalCurrency";

    public static final String CONSIDER_TRANSACTION_CURRENCY = "considerTransactionCurrency";

    public static final String CONSIDER_ONLY_SELECTED_CURRENCIES = "considerOnlySelectedCurrencies";

    public static final String TRANSACTION_CURRENCY_LIST = "transactionCurrencyList";

    /** End: Model keys */

    /**
     * Instantiates a new LNFWHParserDimensionConfig Holder Instance with given selected DimensionContainers,
     * TimeLevelList, AdjustmentLevelLevelList and other Import Properties.
     *
     * @param dimensionContainerList the dimension container list
     * @param timeLevelList the time level list
     * @param adjustmentLevelList the adjustment level list
     * @param importType the import type
     * @param importFinancialValues the import financial values
     * @param importStatisticValues the import statistic values
     * @param isHandleICValues the is handle ic values
     * @param addFunctionAreaToAccount the add function area to account
     * @param tranformDebitCreditValues the tranform debit credit values
     * @param statisticValueCategoryCodeList the statistic value category code list
     */
    public LNFWHParserDimensionConfig(List<DimensionContainer> dimensionContainerList, List<String> timeLevelList,
        List<String> adjustmentLevelList, LNFWHImportType importType, boolean importFinancialValues,
        boolean importStatisticValues, boolean isHandleICValues, boolean addFunctionAreaToAccount,
        boolean tranformDebitCreditValues, List<String> statisticValueCategoryCodeList)
    {
        // Lists are stored as passed, not copied, replacing the field initializers. This
        // constructor leaves useDefaultCostCenter false, both dimension codes null and
        // currencyConfig at DEFAULT, unlike the no-argument constructor.
        this.dimensionContainers = dimensionContainerList;
        this.timeLevelList = timeLevelList;
        this.adjustmentLevelList = adjustmentLevelList;
        this.importType = importType;
        this.importFinancialValues = importFinancialValues;
        this.importStatisticValues = importStatisticValues;
        this.importICValuesToSeparateAccounts = isHandleICValues;
        this.addFunctionAreaToAccountName = addFunctionAreaToAccount;
        this.transformDebKredValues = tranformDebitCreditValues;
        this.statisticValueCategoryCodes = statisticValueCategoryCodeList;
    }

    /**
     * Instantiates a new LNFWHParserDimensionConfig Holder and load configurations from the given XML element
     * 
     * @param element - XML Element that contains all configurations
     */
    public LNFWHParserDimensionConfig(LNElement element)
    {
        // Starts from the field initializers only: empty lists, null dimension codes and DEFAULT
        // currency config. Everything else comes from the element.
        loadFromElement(element);
    }

    /**
     * Instantiates a new LNFWHParserDimensionConfig Holder and set default Values
     */
    public LNFWHParserDimensionConfig()
    {
        setDefaults();
    }

    /**
     * Get dimension containers, where Selected Value is true.
     *
     * @return the selected dimension list
     */
    public List<DimensionContainer> getSelectedDimensionList()
    {
        // Returns a new list in stored order, so changing it does not affect the config. The
        // containers themselves are shared.
        List<DimensionContainer> dimensionList = new ArrayList<>();
        for (int i = 0; i < dimensionContainers.size(); i++)
        {
            DimensionContainer dimContainer = dimensionContainers.get(i);
            if (dimContainer.isSelected())
            {
                dimensionList.add(dimContainer);
            }
        }
        return dimensionList;
    }

    /**
     * Get dimension list.
     *
     * @return the dimension list
     */
    public List<DimensionContainer> getDimensionList()
    {
        // Returns the live list, so changes by the caller alter the config and what getXMLElement
        // saves.
        return dimensionContainers;
    }

    /**
     * Sets the dimension list.
     *
     * @param dimensionContainers the new dimension list
     */
    public void setDimensionList(List<DimensionContainer> dimensionContainers)
    {
        this.dimensionContainers = dimensionContainers;
    }

    /**
     * Set function area dimension code.
     *
     * @param dimCode the new dimension of function area
     */
    public void setDimCodeFunctionArea(String dimCode)
    {
        this.dimCodeFunctionArea = dimCode;
    }

    /**
     * Get function area dimension code.
     *
     * @return the function area dimension code
     */
    public String getDimCodeFunctionArea()
    {
        return dimCodeFunctionArea;
    }

    /**
     * Set sub / ledger account dimension code.
     *
     * @param dimCode the new dimension of sub / ledger account
     */
    public void setDimCodeSubLedgerAccount(String dimCode)
    {
        this.dimCodeSubLedgerAccount = dimCode;
    }

    /**
     * Get sub / ledger account dimension code.
     *
     * @return the sub / ledger account dimension code
     */
    public String getDimCodeSubLedgerAccount()
    {
        return dimCodeSubLedgerAccount;
    }

    /**
     * Set ic account ranges container list.
     *
     * @param list the new ic account ranges list
     */
    public void setIcAccountRangesContainerList(List<ICAccountRangesContainer> list)
    {
        icAccountRangesContainers = list;
    }

    /**
     * Set debit or kredit account ranges container list.
     *
     * @param list the new debit kredit account ranges list
     */
    public void setDebKredAccountRangesContainerList(List<DebKredAccountRangesContainer> list)
    {
        debKredAccountRangesContainers = list;
    }

    /**
     * @return if the default costcenter should be used or not
     */
    public boolean useDefaultCostCenterForBalance()
    {
        return useDefaultCostCenter;
    }

    /**
     * Setting the boolean that describes if the default costcenter should be used or not
     *
     * @param useDefaultCostCenter Boolean that describes if the default costcenter should be used or not
     */
    public void setUseDefaultCostCenterForBalance(boolean useDefaultCostCenter)
    {
        this.useDefaultCostCenter = useDefaultCostCenter;
    }

    /**
     * Get time level list.
     *
     * @return the time level list
     */
    public List<String> getTimeLevelList()
    {
        return timeLevelList;
    }

    /**
     * Set time level list.
     *
     * @param timeLevelLs the new time level list
     */
    public void setTimeLevelList(List<String> timeLevelLs)
    {
        this.timeLevelList = timeLevelLs;
    }

    /**
     * Get first timelevel.
     *
     * @return the first timelevel list
     */
    public String getDefaultTimeLevel()
    {
        // Requires at least one time level, because get(0) throws IndexOutOfBoundsException on an
        // empty list. An XML config without TimeLevelList entries, or with TimeLevelType
        // CHOOSE_TIMELEVEL_ON_IMPORT, leaves the list empty.
        return this.timeLevelList.get(0);
    }

    /**
     * Get adjustment level list.
     *
     * @return the adjustment level list
     */
    public List<String> getAdjustmentLevelList()
    {
        return adjustmentLevelList;
    }

    /**
     * Get first adjustmentlevel.
     *
     * @return the first adjustmentlevel list
     */
    public String getDefaultAdjustmentLevel()
    {
        // Requires at least one adjustment level, because get(0) throws IndexOutOfBoundsException
        // on an empty list. The list is empty after loading an element without entries or with
        // AdjustmentLevelType set to the on-import value.
        return this.adjustmentLevelList.get(0);
    }

    /**
     * Set adjustment level list.
     *
     * @param adjustmentLevelLs the new adjustment level list
     */
    public void setAdjustmentLevelList(List<String> adjustmentLevelLs)
    {
        this.adjustmentLevelList = adjustmentLevelLs;
    }

    /**
     * Gets import type.
     *
     * @return the import type
     */
    public LNFWHImportType getImportType()
    {
        return importType;
    }

    /**
     * Set import type.
     *
     * @param myType the import type
     */
    public void setImportType(LNFWHImportType myType)
    {
        this.importType = myType;
    }

    /**
     * Is import financial values boolean.
     *
     * @return the boolean
     */
    public boolean isImportFinancialValues()
    {
        return importFinancialValues;
    }

    /**
     * Set import financial values boolean.
     *
     * @param myBoolean the my boolean
     */
    public void setImportFinancialValues(boolean myBoolean)
    {
        this.importFinancialValues = myBoolean;
    }

    /**
     * Is import statistic values boolean.
     *
     * @return the boolean
     */
    public boolean isImportStatisticValues()
    {
        return importStatisticValues;
    }

    /**
     * Sets import statistic values.
     *
     * @param myBoolean the my boolean
     */
    public void setImportStatisticValues(boolean myBoolean)
    {
        this.importStatisticValues = myBoolean;
    }

    /**
     * Set boolean that indicates if ic values (balance to its corresponding node) should be handled separately.
     * Thus no balances on ic accounts are generated, but only on the related gl accounts.
     *
     * @param importToSeparateAccounts indicating if ic values (balance to its corresponding node) should be
     *            handled separately
     */
    public void setImportICValuesToSeparateAccounts(boolean importToSeparateAccounts)
    {
        this.importICValuesToSeparateAccounts = importToSeparateAccounts;
    }

    /**
     * If function area should be added to account name.
     *
     * @return the boolean
     */
    public boolean isAddFunctionAreaToAccountName()
    {
        return addFunctionAreaToAccountName;
    }

    /**
     * Set add function area to account name boolean value.
     *
     * @param myBoolean the my boolean
     */
    public void setAddFunctionAreaToAccountName(boolean myBoolean)
    {
        this.addFunctionAreaToAccountName = myBoolean;
    }

    /**
     * Is transform debit credit value boolean.
     *
     * @return the boolean
     */
    public boolean isTransformDebKredValues()
    {
        return transformDebKredValues;
    }

    /**
     * Set transform debit credit values boolean.
     *
     * @param myBoolean the my boolean
     */
    public void setTransformDebKredValues(boolean myBoolean)
    {
        this.transformDebKredValues = myBoolean;
    }

    /**
     * Get statistic value category code list.
     *
     * @return the list
     */
    public List<String> getStatisticValueCategoryCodeList()
    {
        return statisticValueCategoryCodes;
    }

    /**
     * Set statistic value category code list.
     *
     * @param list the list
     */
    public void setStatisticValueCategoryCodeList(List<String> list)
    {
        statisticValueCategoryCodes = list;
    }

    /**
     * Never null in practice: the field starts as DEFAULT and parseCurrencyConfig always returns
     * an instance.
     */
    @NotNull
    public CurrencyConfig getCurrencyConfig()
    {
        return currencyConfig;
    }

    public void setCurrencyConfig(@NotNull CurrencyConfig currencyConfig)
    {
        this.currencyConfig = currencyConfig;
    }

    /**
     * Save configuration to xml element.
     *
     * @param myRootTag the my root tag
     * @return the xml element
     */
    public LNElement getXMLElement(String myRootTag)
    {
        LNElement xElement = new LNElement(myRootTag);
        LNElement dimensionListEl = new LNElement("DimensionList");
        xElement.addChild(dimensionListEl);

        for (DimensionContainer dimensionContainer : dimensionContainers)
        {
            // FUNCTION_AREA containers are left out of DimensionList. The function area is stored
            // only through the addFunctionAreaToAccountName and dimCodeFunctionArea attributes,
            // which loadFromElement reads back.
            if (!Util.equals(dimensionContainer.getDimension(), DimensionContainer.Dimension.FUNCTION_AREA))
            {
                LNElement dimensionEl = dimensionContainer.getXMLElement("DimensionListMember");
                dimensionListEl.addChild(dimensionEl);
            }
        }

        LNElement timeLevelListEl = new LNElement("TimeLevelList");
        xElement.addChild(timeLevelListEl);
        for (String timeLevel : timeLevelList)
        {
            LNElement timeLevelMemberEl = new LNElement("TimeLevelListMember");
            timeLevelMemberEl.setAttribute("id", XMLUtil.toString(timeLevel));
            timeLevelListEl.addChild(timeLevelMemberEl);
        }

        LNElement adjustmentLevelListEl = new LNElement("AdjustmentLevelList");
        xElement.addChild(adjustmentLevelListEl);
        for (String adjustmentLevel : adjustmentLevelList)
        {
            // The loader reads the id of every child of AdjustmentLevelList, so this tag name is
            // not checked on load.
            LNElement adjustmentLevelMemberEl = new LNElement("AdjustmentListMember");
            adjustmentLevelMemberEl.setAttribute("id", XMLUtil.toString(adjustmentLevel));
            adjustmentLevelListEl.addChild(adjustmentLevelMemberEl);
        }

        LNElement statisticValueCategoryCodeListEl = new LNElement("StatisticValueCategoryCodeList");
        xElement.addChild(statisticValueCategoryCodeListEl);
        for (String statisticCategoryCode : statisticValueCategoryCodes)
        {
            LNElement statisticValueCategoryCodeEl = new LNElement("StatisticValueCategoryCode");
            statisticValueCategoryCodeEl.setAttribute("id", XMLUtil.toString(statisticCategoryCode));
            statisticValueCategoryCodeListEl.addChild(statisticValueCategoryCodeEl);
        }

        LNElement icAccountRangesContainerListEl = new LNElement("icAccountRangesContainerList");
        xElement.addChild(icAccountRangesContainerListEl);
        for (AbstractAccountRangesContainer container : icAccountRangesContainers)
        {
            icAccountRangesContainerListEl.addChild(container.getXMLElement());
        }

        LNElement debKredAccountRangesContainerListEl = new LNElement("debKredAccountRangesContainerList");
        xElement.addChild(debKredAccountRangesContainerListEl);
        for (AbstractAccountRangesContainer container : debKredAccountRangesContainers)
        {
            debKredAccountRangesContainerListEl.addChild(container.getXMLElement());
        }

        // importType must be non-null here. The enum name is written so that valueOf in
        // loadFromElement can read it back.
        xElement.setAttribute("importType", XMLUtil.toString(importType.name()));
        xElement.setAttribute("importFinancialValues", XMLUtil.toString(importFinancialValues));
        xElement.setAttribute("importStatisticValues", XMLUtil.toString(importStatisticValues));
        // The attribute names "importICValuesToSeperateAccounts" and "tranformDebKredValues" are
        // spelled exactly as loadFromElement reads them. Changing a spelling on only one side
        // makes stored values fall back to their defaults on load.
        xElement.setAttribute("importICValuesToSeperateAccounts", XMLUtil.toString(importICValuesToSeparateAccounts));

        xElement.setAttribute("addFunctionAreaToAccountName", XMLUtil.toString(addFunctionAreaToAccountName));
        xElement.setAttribute("tranformDebKredValues", XMLUtil.toString(transformDebKredValues));
        xElement.setAttribute("useDefaultCostCenterForBalance", XMLUtil.toString(useDefaultCostCenter));
        xElement.setAttribute("dimCodeFunctionArea", dimCodeFunctionArea);
        xElement.setAttribute("dimCodeSubLedgerAccount", dimCodeSubLedgerAccount);
        xElement.addChild(buildCurrencyConfigElement());

        return xElement;
    }

    private LNElement buildCurrencyConfigElement()
    {
        LNElement currencyConfigEl = new LNElement("TransactionCurrencyConfig");

        // These attribute names are the same constants used as model keys. Renaming a constant
        // therefore also renames the stored attribute, and older files then load that flag from
        // DEFAULT.
        currencyConfigEl.setAttribute(CONSIDER_LOCAL_CURRENCY, XMLUtil.toString(currencyConfig.considerLocalCurrency));
        currencyConfigEl.setAttribute(CONSIDER_TRANSACTION_CURRENCY,
            XMLUtil.toString(currencyConfig.considerTransactionCurrency));
        currencyConfigEl.setAttribute(CONSIDER_ONLY_SELECTED_CURRENCIES,
            XMLUtil.toString(currencyConfig.considerOnlySelectedCurrencies));

        LNElement transactionCurrencyListEl = new LNElement("TransactionCurrencyList");
        currencyConfigEl.addChild(transactionCurrencyListEl);

        for (String transactionCurrency : currencyConfig.transactionCurrencyList)
        {
            LNElement transactionCurrencyListMemberEl = new LNElement("TransactionCurrencyListMember");
            transactionCurrencyListMemberEl.setAttribute("id", XMLUtil.toString(transactionCurrency));
            transactionCurrencyListEl.addChild(transactionCurrencyListMemberEl);
        }

        return currencyConfigEl;
    }

    /**
     * Ic account ranges contain current account for given account id and partner id.
     *
     * @param accountId the account id
     * @param partnerId the partner id
     * @return the boolean
     */
    public boolean icAccountRangesContainCurrentAccount(String accountId, String partnerId)
    {
        for (AbstractAccountRangesContainer abstractContainer : icAccountRangesContainers)
        {
            // Every entry is cast to ICAccountRangesContainer. The first match returns true, and
            // an empty list gives false.
            ICAccountRangesContainer container = (ICAccountRangesContainer) abstractContainer;
            if (container.accountRangeContainsContainsAccount(accountId, partnerId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Deb/Kred account ranges contain current account boolean.
     *
     * @param accountId the account id
     * @return the boolean
     */
    public boolean debKredAccountRangesContainCurrentAccount(String accountId)
    {
        for (AbstractAccountRangesContainer abstractContainer : debKredAccountRangesContainers)
        {
            // Every entry is cast to DebKredAccountRangesContainer. The first match returns true,
            // and an empty list gives false.
            DebKredAccountRangesContainer container = (DebKredAccountRangesContainer) abstractContainer;
            if (container.accountRangeContainsAccount(accountId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the functionArea should be appended to the account name and a function area dimension code is set
     *
     * @return the boolean
     */
    public boolean handleFunctionArea()
    {
        // True only when the flag is set and a function area dimension code is present; the flag
        // alone is not enough.
        return isAddFunctionAreaToAccountName() && !StringUtil.isEmpty(getDimCodeFunctionArea());
    }

    /**
     * Whether the Deb/Kred Values should be transformed to their real numerical value
     *
     * @return True if Deb/Kred values should be transformed
     */
    public boolean tranformDebKredValues()
    {
        // Unlike isTransformDebKredValues, which returns the raw flag, this also requires a
        // non-empty sub-ledger account dimension code.
        return transformDebKredValues && !StringUtil.isEmpty(getDimCodeSubLedgerAccount());
    }

    /**
     * Whether the legal entity partner dimension is selected
     *
     * @return True if the legal entity partner dimension is selected
     */
    public boolean containsDimLegalEntityPartner()
    {
        boolean isSelected = false;
        // Only the first LEGAL_ENTITY_PARTNER container is checked. Without one the result is
        // false.
        for (DimensionContainer dim : dimensionContainers)
        {
            if (dim.getDimension() == DimensionContainer.Dimension.LEGAL_ENTITY_PARTNER)
            {
                isSelected = dim.isSelected();
                break;
            }
        }
        return isSelected;
    }

    /**
     * Returns the saldo type of the first debit/credit container whose ranges contain the account,
     * or null when none does.
     */
    public LNFWHValueTransformationPanel.SaldoTypeToTransform getSaldoTypeForAccount(String id)
    {
        for (AbstractAccountRangesContainer abstractContainer : debKredAccountRangesContainers)
        {
            DebKredAccountRangesContainer container = (DebKredAccountRangesContainer) abstractContainer;
            if (container.accountRangeContainsAccount(id))
            {
                return ((DebKredAccountRangesContainer) abstractContainer).getSaldoType();
            }
        }
        return null;
    }

    /**
     * Whether ic values (balance to its corresponding node) should be handled separately. Thus no balances on
     * ic accounts are generated, but only on the related gl accounts.
     *
     * @return true, if balances on ic accounts should not be valued and balances on related gl accounts should
     *         be generated
     */
    public boolean isHandleICValues()
    {
        // The stored flag takes effect only while the legal entity partner dimension is selected.
        // getXMLElement and loadData use the raw flag.
        return containsDimLegalEntityPartner() && importICValuesToSeparateAccounts;
    }

    /**
     * Loads all settings into the given panel model.
     *
     * @param myModel the model
     */
    public void loadData(PanelModel myModel)
    {
        // The lists are handed to the model as held, not copied, so edits made through the model
        // change this config directly. Only the currency list is copied.
        myModel.set(DIMENSION_LIST, dimensionContainers);
        myModel.set(USE_DEFAULT_COST_CENTER, useDefaultCostCenter);
        myModel.set(TIME_LEVEL_LIST, timeLevelList);
        myModel.set(ADJUSTEMT_LEVEL_LIST, adjustmentLevelList);
        myModel.set(IMPORT_TYPE, importType);
        myModel.set(IMPORT_FINANCIAL_VALUES, importFinancialValues);
        myModel.set(IMPORT_STATISTIC_VALUES, importStatisticValues);
        myModel.set(IMPORT_IC_VALUES_SEPERATE, importICValuesToSeparateAccounts);
        myModel.set(ADD_FUNCTION_AREA_TO_ACCOUNT, addFunctionAreaToAccountName);
        myModel.set(TRANSFORM_DEBIT_CREDIT_VALUE, transformDebKredValues);
        myModel.set(DIM_CODE_FUNCTION_AREA, dimCodeFunctionArea);
        myModel.set(DIM_CODE_SUBLEDGER_ACCOUNT, dimCodeSubLedgerAccount);

        myModel.set(IC_ACCOUNT_RANGES_LIST, icAccountRangesContainers);
        myModel.set(DEBIT_CREDIT_ACCOUNT_RANGES_LIST, debKredAccountRangesContainers);
        myModel.set(STATISTIC_VALUE_CATEGORY_CODE_LIST, statisticValueCategoryCodes);

        myModel.set(CONSIDER_LOCAL_CURRENCY, currencyConfig.considerLocalCurrency);
        myModel.set(CONSIDER_TRANSACTION_CURRENCY, currencyConfig.considerTransactionCurrency);
        myModel.set(CONSIDER_ONLY_SELECTED_CURRENCIES, currencyConfig.considerOnlySelectedCurrencies);
        // pass a modifiable copy of the currency list
        myModel.set(TRANSACTION_CURRENCY_LIST, new ArrayList<String>(currencyConfig.transactionCurrencyList));
    }

    /**
     * Loads all settings from the given LNElement (root Node).
     *
     * @param rootXmlElements the root element
     */
    private void loadFromElement(LNElement rootXmlElements)
    {
        // The DimensionList child is required: getChildren is called on it directly, whereas every
        // later list is checked for null first.
        List<LNElement> dimensionListList = (List<LNElement>) (List) rootXmlElements.getChild("DimensionList")
            .getChildren();

        for (int i = 0; i < dimensionListList.size(); i++)
        {
            LNElement dimensionElement = dimensionListList.get(i);
            DimensionContainer dimensionContainer;
            // For new Parser Config File Versions get Data from DimensionContainers
            if (XMLUtil.containsAttribute(dimensionElement, "dimension"))
            {
                String dim = XMLUtil.getString(dimensionElement, "dimension");
                // GROUP_ACCOUNT entries are dropped on load, so they are also missing when the
                // config is saved again.
                if (dim.equals("GROUP_ACCOUNT"))
                    continue;
                // A FUNCTION_AREA entry is never kept as a container. When it is selected, it
                // turns on addFunctionAreaToAccountName and supplies dimCodeFunctionArea. These
                // values take precedence over the root attributes read further down, so this loop
                // must run before those reads.
                if (dim.equals("FUNCTION_AREA"))
                {
                    if (XMLUtil.getBoolean(dimensionElement, "selected", false))
                    {
                        addFunctionAreaToAccountName = true;
                        dimCodeFunctionArea = XMLUtil.getString(dimensionElement, "code");
                    }
                    continue;
                }

                // The "dimension" attribute must be the exact name of a Dimension constant, or
                // Enum.valueOf throws IllegalArgumentException.
                dimensionContainer = new DimensionContainer(DimensionContainer.Dimension.valueOf(dim),
                    dimensionElement.getAttribute("code"), dimensionElement.getAttribute("name"),
                    dimensionElement.getAttribute("description"),
                    XMLUtil.getBoolean(dimensionElement, "selected", false));
            }
            // For outdated parser config versions get data from the old structure
            else
            {
                String code = dimensionElement.getAttribute("code");
                // In old files the group account is recognized by its code, ignoring case.
                if (code.equalsIgnoreCase("GroupAccount"))
                {
                    continue;
                }
                String name = dimensionElement.getAttribute("name");
                // Old files have no "dimension" attribute, so the dimension comes from the
                // element's position: the i-th entry maps to the i-th constant of
                // DimensionContainer.Dimension. The index also counts skipped GroupAccount
                // entries, so entries [A, GroupAccount, B] get values()[0] and values()[2].
                // Reordering or inserting enum constants changes how such files load, and a list
                // longer than the enum throws ArrayIndexOutOfBoundsException.
                dimensionContainer = new DimensionContainer(DimensionContainer.Dimension.values()[i], code, name,
                    dimensionElement.getAttribute("description"),
                    XMLUtil.getBoolean(dimensionElement, "selected", false));
            }
            dimensionContainers.add(dimensionContainer);

        }

        LNElement timeLevelListEl = rootXmlElements.getChild("TimeLevelList");
        if (!Util.equals(timeLevelListEl, null))
        {
            for (LNElement timeLevelEl : (List<LNElement>) (List) timeLevelListEl.getChildren())
            {
                String id = XMLUtil.getString(timeLevelEl, "id");
                timeLevelList.add(id);
            }
        }

        LNElement adjustmentLevelEl = rootXmlElements.getChild("AdjustmentLevelList");
        if (!Util.equals(adjustmentLevelEl, null))
        {
            for (LNElement adjustmentLevelEntry : (List<LNElement>) (List) adjustmentLevelEl.getChildren())
            {
                String adjustmentId = XMLUtil.getString(adjustmentLevelEntry, "id");
                adjustmentLevelList.add(adjustmentId);
            }
        }

        LNElement statisticValueCategoryCodesEl = rootXmlElements.getChild("StatisticValueCategoryCodeList");
        if (!Util.equals(statisticValueCategoryCodesEl, null))
        {
            // Only children named StatisticValueCategoryCode are read, matching what getXMLElement
            // writes. The time and adjustment lists take every child regardless of tag name.
            List<LNElement> children = (List<LNElement>) (List) statisticValueCategoryCodesEl
                .getChildren("StatisticValueCategoryCode");
            for (LNElement child : children)
            {
                String statisticValueCategoryCode = XMLUtil.getString(child, "id");
                statisticValueCategoryCodes.add(statisticValueCategoryCode);
            }
        }

        LNElement icAccountRangesContainerListEl = rootXmlElements.getChild("icAccountRangesContainerList");
        if (!Util.equals(icAccountRangesContainerListEl, null))
        {
            // Only children named accountRangesContainer are read, so the containers'
            // getXMLElement must produce that tag for a save and load to round-trip.
            List<LNElement> childList = (List<LNElement>) (List) icAccountRangesContainerListEl
                .getChildren("accountRangesContainer");
            for (LNElement child : childList)
            {
                ICAccountRangesContainer icAccountRangesContainer = new ICAccountRangesContainer(child);
                icAccountRangesContainers.add(icAccountRangesContainer);
            }
        }

        LNElement debKredAccountRangesContainerListEl = rootXmlElements
            .getChild("debKredAccountRangesContainerList");
        if (!Util.equals(debKredAccountRangesContainerListEl, null))
        {
            // Same tag rule as the IC ranges above. Entries with any other name are ignored.
            List<LNElement> childList = (List<LNElement>) (List) debKredAccountRangesContainerListEl
                .getChildren("accountRangesContainer");
            for (LNElement child : childList)
            {
                DebKredAccountRangesContainer debKredAccountRangesContainer = new DebKredAccountRangesContainer(
                    child);
                debKredAccountRangesContainers.add(debKredAccountRangesContainer);
            }
        }

        String importTypeString = XMLUtil.getString(rootXmlElements, "importType", null);
        // A missing attribute falls back to LNFWHImportType.DEFAULT, while an unknown name throws
        // IllegalArgumentException from valueOf.
        this.importType = importTypeString == null ? LNFWHImportType.DEFAULT
            : LNFWHImportType.valueOf(importTypeString);

        // Defaults for missing attributes match setDefaults: financial values and the default cost
        // center (read below) are on, and the other flags are off.
        this.importFinancialValues = XMLUtil.getBoolean(rootXmlElements, "importFinancialValues", true);
        this.importStatisticValues = XMLUtil.getBoolean(rootXmlElements, "importStatisticValues", false);
        this.importICValuesToSeparateAccounts = XMLUtil.getBoolean(rootXmlElements,
            "importICValuesToSeperateAccounts", false);

        // Falls back to the root attribute only when no selected FUNCTION_AREA entry has already
        // set the flag, so a true from the dimension list is never replaced by false.
        if (!addFunctionAreaToAccountName)
            this.addFunctionAreaToAccountName = XMLUtil.getBoolean(rootXmlElements, "addFunctionAreaToAccountName",
                false);
        this.transformDebKredValues = XMLUtil.getBoolean(rootXmlElements, "tranformDebKredValues", false);

        // The field is still null here unless a selected FUNCTION_AREA entry set it, because this
        // constructor path does not call setDefaults.
        if (dimCodeFunctionArea == null)
            dimCodeFunctionArea = XMLUtil.getString(rootXmlElements, "dimCodeFunctionArea");

        dimCodeSubLedgerAccount = XMLUtil.getString(rootXmlElements, "dimCodeSubLedgerAccount");
        useDefaultCostCenter = XMLUtil.getBoolean(rootXmlElements, "useDefaultCostCenterForBalance", true);

        // getXMLElement never writes TimeLevelType, so only files that already carry it reach this
        // branch. CHOOSE_ONE_TIMELEVEL is mapped to CHOOSE_TIMELEVEL, and only
        // CHOOSE_TIMELEVEL_ON_IMPORT empties the list, discarding the ids read above. This step
        // must therefore stay after the TimeLevelList is read.
        if (XMLUtil.containsAttribute(rootXmlElements, "TimeLevelType"))
        {
            String timeLevelType = XMLUtil.getString(rootXmlElements, "TimeLevelType");
            if (Util.equals(timeLevelType, "CHOOSE_ONE_TIMELEVEL"))
                timeLevelType = "CHOOSE_TIMELEVEL";
            if (timeLevelType.equals("CHOOSE_TIMELEVEL_ON_IMPORT"))
                timeLevelList.clear();
        }
        // AdjustmentLevelType is handled the same way. The compared literal must match the stored
        // value exactly as written here.
        if (XMLUtil.containsAttribute(rootXmlElements, "AdjustmentLevelType"))
        {
            String adjustmentLevelType = XMLUtil.getString(rootXmlElements, "AdjustmentLevelType");
            if (Util.equals(adjustmentLevelType, "CHOOSE_ONE_ADJUSTMENTLEVEL"))
                adjustmentLevelType = "CHOOSE_ADJUSTMENTLEVEL";
            if (adjustmentLevelType.equals("CHOOSE_ADJUSTMENLEVEL_ON_IMPORT"))
                adjustmentLevelList.clear();
        }

        setCurrencyConfig(parseCurrencyConfig(rootXmlElements));
    }

    @NotNull
    private CurrencyConfig parseCurrencyConfig(@NotNull LNElement rootEl)
    {
        LNElement currencyConfigEl = rootEl.getChild("TransactionCurrencyConfig");
        if (currencyConfigEl == null)
        {
            return CurrencyConfig.DEFAULT;
        }

        boolean considerLocalCurrency = XMLUtil.getBoolean(currencyConfigEl, CONSIDER_LOCAL_CURRENCY,
            CurrencyConfig.DEFAULT.considerLocalCurrency);
        boolean considerTransactionCurrency = XMLUtil.getBoolean(currencyConfigEl, CONSIDER_TRANSACTION_CURRENCY,
            CurrencyConfig.DEFAULT.considerTransactionCurrency);
        boolean considerOnlySelectedCurrencies = XMLUtil.getBoolean(currencyConfigEl,
            CONSIDER_ONLY_SELECTED_CURRENCIES, CurrencyConfig.DEFAULT.considerOnlySelectedCurrencies);

        LNElement transactionCurrencyListEl = currencyConfigEl.getChild("TransactionCurrencyList");
        if (transactionCurrencyListEl == null)
        {
            // Without a TransactionCurrencyList the whole DEFAULT is returned, so the three flags
            // read above are dropped along with the list.
            return CurrencyConfig.DEFAULT;
        }

        // Every child of TransactionCurrencyList is read in document order, whatever its tag name.
        List<String> transactionCurrencyList = transactionCurrencyListEl //
            .getChildren().stream() //
            .map(transactionCurrencyEl -> XMLUtil.getString(transactionCurrencyEl, "id")) //
            .collect(Collectors.toList());

        return new CurrencyConfig(considerLocalCurrency, considerTransactionCurrency, considerOnlySelectedCurrencies,
            transactionCurrencyList);
    }

    /**
     * Initialize fields with their default values.
     */
    private void setDefaults()
    {
        this.importType = LNFWHImportType.DEFAULT;
        this.importFinancialValues = true;
        this.importStatisticValues = false;
        this.importICValuesToSeparateAccounts = false;
        this.addFunctionAreaToAccountName = false;
        this.transformDebKredValues = false;
        this.dimCodeFunctionArea = "FunctionArea";
        this.dimCodeSubLedgerAccount = "SubLedgerAccount";
        this.useDefaultCostCenter = true;

        // No FUNCTION_AREA container is created; the function area is handled through
        // dimCodeFunctionArea and the flag. Only GL_ACCOUNT starts selected, so isHandleICValues
        // is false for a new config.
        dimensionContainers.add(new DimensionContainer(DimensionContainer.Dimension.GL_ACCOUNT,
            DisplayDataFormatContextManager.toDisplayString(UIText.DE("Sachkonto")), true));
        dimensionContainers.add(new DimensionContainer(DimensionContainer.Dimension.COST_CENTER,
            DisplayDataFormatContextManager.toDisplayString(UIText.DE("Kostenstelle")), false));
        dimensionContainers.add(new DimensionContainer(DimensionContainer.Dimension.LEGAL_ENTITY_PARTNER,
            DisplayDataFormatContextManager.toDisplayString(UIText.DE("Partner")), false));
        dimensionContainers.add(new DimensionContainer(DimensionContainer.Dimension.TRANSACTION_TYPE,
            DisplayDataFormatContextManager.toDisplayString(UIText.DE("Bewegungsart")), false));

        // One entry each, so getDefaultTimeLevel and getDefaultAdjustmentLevel work on a new
        // config.
        timeLevelList.add("Actual");
        adjustmentLevelList.add("LocalGAAP");
    }

    /**
     * Immutable value for the currency options. All fields are final and the list is read-only, so
     * one instance such as DEFAULT can be shared between configs.
     */
    public static class CurrencyConfig
    {
        /**
         * Initial value of every config, including those built by the list constructor.
         * parseCurrencyConfig also returns it when the XML elements are missing.
         */
        public static final CurrencyConfig DEFAULT = new CurrencyConfig( //
            true, // considerLocalCurrency
            false, // considerTransactionCurrency
            false, // considerOnlySelectedCurrencies
            List.of()); // transactionCurrencyList

        public final boolean considerLocalCurrency;
        public final boolean considerTransactionCurrency;
        public final boolean considerOnlySelectedCurrencies;

        @NotNull
        public final List<String> transactionCurrencyList;

        public CurrencyConfig(boolean considerLocalCurrency, boolean considerTransactionCurrency,
            boolean considerOnlySelectedCurrencies, @NotNull List<String> transactionCurrencyList)
        {
            this.considerLocalCurrency = considerLocalCurrency;
            this.considerTransactionCurrency = considerTransactionCurrency;
            this.considerOnlySelectedCurrencies = considerOnlySelectedCurrencies;
            // unmodifiableList returns a read-only view, not a copy. Holders of
            // transactionCurrencyList cannot change it, but later changes to the list passed in
            // still show through.
            this.transactionCurrencyList = Collections.unmodifiableList(transactionCurrencyList);
        }

        @Override
        public String toString()
        {
            return "CurrencyConfig{" //
                + "considerLocalCurrency=" + considerLocalCurrency //
                + ", considerTransactionCurrency=" + considerTransactionCurrency //
                + ", considerOnlySelectedCurrencies=" + considerOnlySelectedCurrencies //
                + ", transactionCurrencyList=" + transactionCurrencyList //
                + '}';
        }
    }
}
