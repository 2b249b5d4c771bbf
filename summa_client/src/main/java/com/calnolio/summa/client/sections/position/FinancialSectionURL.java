/*
 * Converts the financial section's state between three forms: a view configuration plus node
 * filter settings, and an internal URL. The factory fromViewConfig or fromInternalURL fills the
 * nullable fields, and then updateViewConfig or updateInternalURL writes them out. When reading,
 * the URL layout is detected first: a legacy form with one named parameter per value, or a compact
 * form where values are joined by underscores and numbers are written in base 36. Writing always
 * produces the newest compact form. Each of the two compared selections is held in a
 * DimensionSelection, which has its own compact string codec.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.TrafficLightConfiguration;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Reads and writes the state of the financial section from and to an internal URL. */
public class FinancialSectionURL {

    /**
     * Joins the parts of every compact parameter, so encoded values such as node ids must not
     * contain it, or the parts shift when split.
     */
    private static final String SEPARATOR = "_";

    /**
     * Parameter keys of the compact layout; which of "v", "v2" or "v3" is present decides how the
     * combined settings string is laid out.
     */
    private static final String DIMENSION1_PARAM = "d1";
    private static final String DIMENSION2_PARAM = "d2";
    private static final String VERSION2_PARAM = "v";
    private static final String VERSION3_PARAM = "v2";
    private static final String VERSION4_PARAM = "v3";

    /**
     * Optional parameters for the drill-down pairs and the traversable node set, read and written
     * the same way in every compact layout.
     */
    private static final String DRILL_DOWN_PARAM = "drillDown";
    private static final String TRAVERSE_PARAM = "traverse";

    /**
     * Radix for ids and codes in the compact layout, e.g. object id 46656 is written as "1000";
     * existing URLs only decode correctly with the radix they were written with.
     */
    public static final int CODIFICATION_BASIS = 36; // Change with care, compatibility of URL codes will be broken!

    /**
     * A null field means the value was not found in the source, and updateViewConfig then leaves
     * the matching setting untouched.
     */
    private DimensionSelection firstSelection = null;
    private DimensionSelection secondSelection = null;
    private Integer viewType = null;
    private IdentifiableView financialViewConfig = null;
    private TrafficLightConfiguration trafficLightConfiguration = null;
    private DigitAndPeriodViewConfig digitAndPeriodViewConfig = null;
    private HideElementsConfiguration hideElementsConfiguration = null;
    private Periodicity periodicity = null;
    private Byte accountShowType = null;
    private Byte ledgerGetType = null;
    private Set<String> expandedNodes = null;
    private Boolean invertRates = null;
    private Boolean rootNodeVisible = null;
    private String rootNode = null;
    private Map<String, String> childrenDimension = null; // key: node, value: dimension of its children
    private Set<String> traversableNodes = null;

    /**
     * Copies both selections and all settings from the view config; the node-related values come
     * from the untyped nodeFilters map with unchecked casts, so a wrong value type there fails
     * later when the field is used.
     */
    static FinancialSectionURL fromViewConfig(ClarkAppFrameViewConfig viewConfig, Map nodeFilters) {
        FinancialSectionURL result = new FinancialSectionURL();
        result.setFirstSelection(new DimensionSelection(viewConfig.getConsolidatable1(), viewConfig.getTimeLevel1(), viewConfig.getValuationLevel1(), viewConfig.getMonthRange1(), viewConfig.getTransactionCurrency1(), viewConfig.getDisplayCurrency1(), viewConfig.getLegalEntityPartner1()));
        result.setSecondSelection(new DimensionSelection(viewConfig.getConsolidatable2(), viewConfig.getTimeLevel2(), viewConfig.getValuationLevel2(), viewConfig.getMonthRange2(), viewConfig.getTransactionCurrency2(), viewConfig.getDisplayCurrency2(), viewConfig.getLegalEntityPartner2()));
        result.setViewType(viewConfig.getViewType());
        result.setFinancialViewConfig(viewConfig.getFinancialViewConfig());
        result.setTrafficLightConfiguration(viewConfig.getTrafficLightConfiguration());
        result.setDigitAndPeriodViewConfig(viewConfig.getDigitAndPeriodViewConfig());
        result.setHideElementsConfiguration(viewConfig.getHideElementsConfiguration());
        result.setPeriodicity(viewConfig.getPeriodicity());
        result.setAccountShowType(viewConfig.getAccountShowType());
        result.setLedgerGetType(viewConfig.getLedgerGetType());
        result.setExpandedNodes((Set<String>) nodeFilters.get("expandedNodes"));
        result.setInvertRates(viewConfig.isInvertRates());
        // Root visibility becomes false when the key is absent, so this field is never null on
        // this path.
        result.setRootNodeVisible(nodeFilters.containsKey(Explorer.EXPLORER_ROOT_VISIBLE) && (Boolean) nodeFilters.get(Explorer.EXPLORER_ROOT_VISIBLE));
        result.setRootNode((String) nodeFilters.get("rootNode"));
        result.setChildrenDimension((Map<String, String>) nodeFilters.get("childrenDimension"));
        result.setTraversableNodes((Set<String>) nodeFilters.get("traversableNodes"));
        return result;
    }

    /**
     * Decodes every layout into one object; an illegal URL yields an object with all fields null,
     * so a later updateViewConfig changes nothing.
     */
    static FinancialSectionURL fromInternalURL(InternalURL internalURL) {
        UrlVersion urlVersion = UrlVersion.detectVersion(internalURL);

        FinancialSectionURL result = new FinancialSectionURL();
        if(urlVersion == UrlVersion.ILLEGAL_URL) {
            return result;
        }
        // Legacy layout: each value has its own named parameter and any of them may be missing,
        // leaving that field null.
        if (urlVersion == UrlVersion.VERSION1) {
            // The consolidatable is stored as a list of ids along its path, resolved with
            // fallbacks by findConsolidatableNode.
            TreeDataNode consolidatable1 = internalURL.containsKey("consolidatable") ? FinancialSectionURL.findConsolidatableNode(internalURL, "consolidatable") : null;

            TimeLevelTreeDataNode timeLevel1 = internalURL.containsKey("timeLevel") ?
                    DimensionAccess.getInstance().getTimeLevel(internalURL.getLong("timeLevel")) : null;

            TreeDataNode valuationLevel1 = internalURL.containsKey("valuationLevel") ?
                    (DimensionAccess.getInstance().getValuationLevelTreeDataModel().
                            getValuationLevelOrFolder(internalURL.getLong("valuationLevel"))) : null;

            LegalEntityPartnerElementTreeDataNode legalEntityPartner1 = internalURL.containsKey("legalEntityPartner1") ?
                    DimensionAccess.getInstance().findLegalEntityPartner(internalURL.getLong("legalEntityPartner1")) : null;

            // The month range is parsed by the generic period factory and cast; a stored period of
            // another kind would fail the cast.
            MonthRange monthRange1 = internalURL.containsKey("monthRange") ?
                    (MonthRange) PeriodFactory.createPeriod(internalURL.getString("monthRange")) : null;
            DisplayCurrencyTreeDataNode displayCurrency1 = internalURL.containsKey("displayCurrency1") ?
                    CurrencyClientUtil.findDisplayCurrency(internalURL.getLong("displayCurrency1")) : null;
            TransactionCurrencyTreeDataNode transactionCurrency1 = internalURL.containsKey("transactionCurrency1") ?
                    CurrencyClientUtil.findTransactionCurrency(internalURL.getLong("transactionCurrency1")) : null;

            result.setFirstSelection(new FinancialSectionURL.DimensionSelection(consolidatable1, timeLevel1, valuationLevel1, monthRange1, transactionCurrency1, displayCurrency1, legalEntityPartner1));

            // Read second selection
            TreeDataNode consolidatable2 = internalURL.containsKey("compareConsolidatable") ? FinancialSectionURL.findConsolidatableNode(internalURL, "compareConsolidatable") : null;

            TimeLevelTreeDataNode timeLevel2 = internalURL.containsKey("compareTimeLevel") ?
                    DimensionAccess.getInstance().getTimeLevel(internalURL.getLong("compareTimeLevel")) : null;

            TreeDataNode valuationLevel2 = internalURL.containsKey("compareValuationLevel") ?
                    DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(internalURL.getLong("compareValuationLevel")) : null;

            LegalEntityPartnerElementTreeDataNode legalEntityPartner2 = internalURL.containsKey("legalEntityPartner2") ?
                    DimensionAccess.getInstance().findLegalEntityPartner(internalURL.getLong("legalEntityPartner2")) : null;

            MonthRange monthRange2 = internalURL.containsKey("compareMonthRange") ?
                    (MonthRange) PeriodFactory.createPeriod(internalURL.getString("compareMonthRange")) : null;

            DisplayCurrencyTreeDataNode displayCurrency2 = internalURL.containsKey("displayCurrency2") ?
                    CurrencyClientUtil.findDisplayCurrency(internalURL.getLong("displayCurrency2")) : null;
            TransactionCurrencyTreeDataNode transactionCurrency2 = internalURL.containsKey("transactionCurrency2") ?
                    CurrencyClientUtil.findTransactionCurrency(internalURL.getLong("transactionCurrency2")) : null;

            result.setSecondSelection(new FinancialSectionURL.DimensionSelection(consolidatable2, timeLevel2, valuationLevel2, monthRange2, transactionCurrency2, displayCurrency2, legalEntityPartner2));
            // Settings after the two selections are applied only when their parameter is present.
            if (internalURL.containsKey("viewType")) {
                result.setViewType(internalURL.getInteger("viewType"));
            }
            if (internalURL.containsKey("financialViewConfig")) {
                result.setFinancialViewConfig(new IdentifiableView(internalURL.getLong("financialViewConfig")));
            }
            if (internalURL.containsKey("periodicity")) {
                result.setPeriodicity(new Periodicity(internalURL.getString("periodicity")));
            }
            if (internalURL.containsKey("accountShowType")) {
                result.setAccountShowType(internalURL.getByte("accountShowType"));
            }
            if (internalURL.containsKey("invertRates")) {
                result.setInvertRates(internalURL.getBoolean("invertRates"));
            }
            if (internalURL.containsKey("ledgerGetType")) {
                result.setLedgerGetType(internalURL.getByte("ledgerGetType"));
            }
            if (internalURL.containsKey("hideElementsConfiguration")) {
                result.setHideElementsConfiguration(new HideElementsConfiguration(internalURL.getString("hideElementsConfiguration")));
            }
        } else if (urlVersion == UrlVersion.VERSION2) {
            // Oldest compact layout: both selections as dimension strings, and the "v" string with
            // at least ten parts, as checked by detectVersion.
            result.setFirstSelection(new DimensionSelection(internalURL.getString(DIMENSION1_PARAM)));
            result.setSecondSelection(new DimensionSelection(internalURL.getString(DIMENSION2_PARAM)));

            // Part 4 of this layout is not read; parts 2 and 3 are the red and green limits of the
            // traffic light.
            String[] v2Parts = internalURL.getString(VERSION2_PARAM).split(SEPARATOR);
            result.setViewType(Integer.valueOf(v2Parts[0]));
            result.setFinancialViewConfig(new IdentifiableView(Long.parseLong(v2Parts[1], CODIFICATION_BASIS)));
            // This layout has no digit and period settings, so that field stays null here.
            result.setTrafficLightFromParameters(v2Parts[2], v2Parts[3]);
            result.setHideElementsFromFlags(Integer.valueOf(v2Parts[5]));
            result.setPeriodicityFromUrl(v2Parts[6]);
            result.setAccountShowType(Byte.valueOf(v2Parts[7]));
            result.setInvertRates(Integer.valueOf(v2Parts[8]) == 1);
            result.setLedgerGetType(Byte.valueOf(v2Parts[9], CODIFICATION_BASIS));
            // Parts from index 10 on are optional: root visibility, root node, then any number of
            // expanded node ids.
            if (v2Parts.length > 10) {
                // the below parameters are optional
                result.setRootNodeVisible(Integer.valueOf(v2Parts[10]) == 1);
                // With exactly eleven parts the root node is absent and the expanded set becomes
                // empty, since the start index is capped at the array length.
                result.setRootNode(v2Parts.length > 11 ? v2Parts[11] : null);
                Set<String> expandedNodes = new HashSet<String>();
                expandedNodes.addAll(Arrays.asList(v2Parts).subList(Math.min(12, v2Parts.length), v2Parts.length));
                result.setExpandedNodes(expandedNodes);
            }
        } else if(urlVersion == UrlVersion.VERSION3) {
            // Middle compact layout under "v2"; part 8 is not read, and all parts up to index 15
            // must exist or indexing throws.
            result.setFirstSelection(new DimensionSelection(internalURL.getString(DIMENSION1_PARAM)));
            result.setSecondSelection(new DimensionSelection(internalURL.getString(DIMENSION2_PARAM)));

            String[] v3Parts = internalURL.getString(VERSION3_PARAM).split(SEPARATOR);
            result.setViewType(Integer.valueOf(v3Parts[0]));
            result.setFinancialViewConfig(new IdentifiableView(Long.parseLong(v3Parts[1], CODIFICATION_BASIS)));
            // Parts 2 to 4 go to the traffic light and parts 5 to 7 to the digit and period
            // config, each decoded by its own class.
            result.setTrafficLightConfiguration(TrafficLightConfiguration.createByUrlParamters(v3Parts[2], v3Parts[3], v3Parts[4]));
            result.setDigitAndPeriodViewConfig(DigitAndPeriodViewConfig.createByURLParameters(v3Parts[5], v3Parts[6], v3Parts[7]));
            result.setHideElementsFromFlags(Integer.valueOf(v3Parts[9]));
            result.setPeriodicityFromUrl(v3Parts[10]);
            result.setAccountShowType(Byte.valueOf(v3Parts[11]));
            result.setInvertRates(Integer.valueOf(v3Parts[12]) == 1);
            result.setLedgerGetType(Byte.valueOf(v3Parts[13], CODIFICATION_BASIS));
            result.setRootNodeVisible(Integer.valueOf(v3Parts[14]) == 1);
            result.setRootNode(v3Parts[15]);
            Set<String> expandedNodes = new HashSet<String>();
            // Everything after the root node is an expanded node id; duplicates collapse in the
            // set.
            expandedNodes.addAll(Arrays.asList(v3Parts).subList(16, v3Parts.length));
            result.setExpandedNodes(expandedNodes);
        } else {
            // VERSION4
            result.setFirstSelection(new DimensionSelection(internalURL.getString(DIMENSION1_PARAM)));
            result.setSecondSelection(new DimensionSelection(internalURL.getString(DIMENSION2_PARAM)));
            // Newest layout under "v3", the one buildV3Parameter writes: same as the previous
            // layout but without the unread part, so each index from 8 on is one lower.
            String[] v4Parts = internalURL.getString(VERSION4_PARAM).split(SEPARATOR);
            result.setViewType(Integer.valueOf(v4Parts[0]));
            result.setFinancialViewConfig(new IdentifiableView(Long.parseLong(v4Parts[1], CODIFICATION_BASIS)));
            result.setTrafficLightConfiguration(TrafficLightConfiguration.createByUrlParamters(v4Parts[2], v4Parts[3], v4Parts[4]));
            result.setDigitAndPeriodViewConfig(DigitAndPeriodViewConfig.createByURLParameters(v4Parts[5], v4Parts[6], v4Parts[7]));
            result.setHideElementsFromFlags(Integer.valueOf(v4Parts[8]));
            result.setPeriodicityFromUrl(v4Parts[9]);
            result.setAccountShowType(Byte.valueOf(v4Parts[10]));
            result.setInvertRates(Integer.valueOf(v4Parts[11]) == 1);
            result.setLedgerGetType(Byte.valueOf(v4Parts[12], CODIFICATION_BASIS));
            result.setRootNodeVisible(Integer.valueOf(v4Parts[13]) == 1);
            result.setRootNode(v4Parts[14]);
            Set<String> expandedNodes = new HashSet<String>();
            expandedNodes.addAll(Arrays.asList(v4Parts).subList(15, v4Parts.length));
            result.setExpandedNodes(expandedNodes);
        }
        
        // READ drilldown data
        if (internalURL.containsKey(FinancialSectionURL.DRILL_DOWN_PARAM)) {
            // Drill-down parts alternate node and child dimension, as written by drillDownString;
            // an odd part count makes the last pair read past the array end and throw.
            Map<String, String> drillDownMap = new HashMap<String, String>();
            String[] drillDownParts = internalURL.getString(FinancialSectionURL.DRILL_DOWN_PARAM).split(SEPARATOR);
            for (int i = 0; i < drillDownParts.length; i += 2) {
                drillDownMap.put(drillDownParts[i], drillDownParts[i+1]);
            }
            result.setChildrenDimension(drillDownMap);
        }
        
        // Traversable node ids are read as a plain set, in whatever order they were written.
        if (internalURL.containsKey(FinancialSectionURL.TRAVERSE_PARAM)) {
            Set<String> traversableNodes = new HashSet<String>();
            String[] traversableParts = internalURL.getString(FinancialSectionURL.TRAVERSE_PARAM).split(SEPARATOR);
            traversableNodes.addAll(Arrays.asList(traversableParts));
            result.setTraversableNodes(traversableNodes);
        }
        
        return result;
    }

    /**
     * Determines the consolidatableNode to set, using <code>consolidatablePath</code>
     * @param internalURL URL with OID of consolidatable
     * @param parameterConsolidatable name of the consolidatable parameter
     * @return Search can end in three final states:
     * <ol>
     * <li>The path can be found: the node will be returned.</li>
     * <li>The path cannot be found, a replacement is received: the replacement will be returned.</li>
     * <li>All elements of the path are deleted, but there is still the root node: the root node will be returned.</li>
     * </ol>
     */
    private static TreeDataNode findConsolidatableNode(InternalURL internalURL, String parameterConsolidatable) {
        // Tries the full stored path first, then shorter prefixes. For the path [1, 5, 9]: search
        // [1, 5, 9], else a representative of 9; if both fail, search [1, 5], else a
        // representative of 5; then [1]. An empty list skips the loop entirely.
        List<Long> consolidatablePath = internalURL.getLongList(parameterConsolidatable);
        TreeDataNode consolidatableNode = null;
        // If there are still nodes in the list and we have not found the node yet, we keep looking
        while (consolidatableNode == null && consolidatablePath.size() > 0) {
            consolidatableNode = DimensionAccess.getInstance().getAccountingAreaDataModel().getRoot().searchForNode(consolidatablePath);
            if (consolidatableNode == null) {
                // The representative search only uses the last id of the current prefix, so a node
                // moved elsewhere in the tree can still be found.
                consolidatableNode = DimensionAccess.getInstance().getAccountingAreaDataModel().getRoot().searchFirstRepresentant(consolidatablePath.get(
                        consolidatablePath.size()-1));
            }
            // we remove the lowermost element, so we can maybe find the parent
            consolidatablePath = consolidatablePath.subList(0, consolidatablePath.size()-1);
        }
        // Reached when every prefix failed or the stored list was empty; the root guarantees a
        // non-null result.
        if (consolidatableNode == null) {
            consolidatableNode = DimensionAccess.getInstance().getAccountingAreaDataModel().getRoot();
        }
        return consolidatableNode;
    }

    /**
     * Instances are created only through the two factories.
     */
    private FinancialSectionURL() {}

    /**
     * Writes only non-null fields, so values missing from the source keep what the view config and
     * filter settings held before.
     */
    public void updateViewConfig(ClarkAppFrameViewConfig viewConfig, Map<String, Object> nodeFilterFactorySettings) {
        // First Selection
        if (firstSelection != null) {
            if (firstSelection.consolidatable != null) {
                // The view config stores the consolidatable as its path from the root rather than
                // as the node itself.
                viewConfig.setConsolidatablePath1(firstSelection.consolidatable.getPathToRoot());
            }
            if (firstSelection.timeLevel != null) {
                viewConfig.setTimeLevel1(firstSelection.timeLevel);
            }
            if (firstSelection.valuationLevel != null) {
                viewConfig.setValuationLevel1(firstSelection.valuationLevel);
            }
            if (firstSelection.displayCurrency != null) {
                viewConfig.setDisplayCurrency1(firstSelection.displayCurrency);
            }
            if (firstSelection.transactionCurrency != null) {
                viewConfig.setTransactionCurrency1(firstSelection.transactionCurrency);
            }
            if (firstSelection.monthRange != null) {
                viewConfig.setMonthRange1(firstSelection.monthRange);
            }
            if (firstSelection.legalEntityPartner != null) {
                viewConfig.setLegalEntityPartner1(firstSelection.legalEntityPartner);
            }
        }
        //Second selection
        if (secondSelection != null) {
            if (secondSelection.consolidatable != null) {
                viewConfig.setConsolidatablePath2(secondSelection.consolidatable.getPathToRoot());
            }
            if (secondSelection.timeLevel != null) {
                viewConfig.setTimeLevel2(secondSelection.timeLevel);
            }
            if (secondSelection.valuationLevel != null) {
                viewConfig.setValuationLevel2(secondSelection.valuationLevel);
            }
            if (secondSelection.displayCurrency != null) {
                viewConfig.setDisplayCurrency2(secondSelection.displayCurrency);
            }
            if (secondSelection.transactionCurrency != null) {
                viewConfig.setTransactionCurrency2(secondSelection.transactionCurrency);
            }
            if (secondSelection.monthRange != null) {
                viewConfig.setMonthRange2(secondSelection.monthRange);
            }
            if (secondSelection.legalEntityPartner != null) {
                viewConfig.setLegalEntityPartner2(secondSelection.legalEntityPartner);
            }
        }
        if (viewType != null) {
            viewConfig.setViewType(viewType);
        }
        if (financialViewConfig != null) {
            viewConfig.setFinancialViewConfig(financialViewConfig);
        }
        if (trafficLightConfiguration != null) {
            viewConfig.setTrafficLightConfiguration(trafficLightConfiguration);
        }
        if (digitAndPeriodViewConfig != null) {
            viewConfig.setDigitAndPeriodViewConfig(digitAndPeriodViewConfig);
        }
        if (hideElementsConfiguration != null) {
            viewConfig.setHideElementsConfiguration(hideElementsConfiguration);
        }
        if (periodicity != null) {
            viewConfig.setPeriodicity(periodicity);
        }
        if (accountShowType != null) {
            viewConfig.setAccountShowType(accountShowType);
        }
        if (invertRates != null) {
            viewConfig.setInvertRates(invertRates);
        }
        if (ledgerGetType != null) {
            viewConfig.setLedgerGetType(ledgerGetType);
        }
        //rootNodeVisible (the following information goes into the node filter settings, not into the viewConfig)
        if (rootNodeVisible != null) {
            // Node tree values go into the filter settings map under the same keys fromViewConfig
            // reads them from, so a round trip keeps them.
            nodeFilterFactorySettings.put(Explorer.EXPLORER_ROOT_VISIBLE, rootNodeVisible);
        }

        //rootNode
        if (rootNode != null) {
            nodeFilterFactorySettings.put("rootNode", rootNode);
        }

        //expandedNodes
        if (expandedNodes != null) {
            nodeFilterFactorySettings.put("expandedNodes", expandedNodes);
        }

        //childrenDimension
        if (childrenDimension != null) {
            nodeFilterFactorySettings.put("childrenDimension", childrenDimension);
        }

        //traversableNodes
        if (traversableNodes != null) {
            nodeFilterFactorySettings.put("traversableNodes", traversableNodes);
        }
    }

    /**
     * Both selections and every field used by buildV3Parameter must be non-null here; an object
     * from fromViewConfig or a fully decoded compact URL meets this, while one from a legacy or
     * illegal URL may not.
     */
    public void updateInternalURL(InternalURL internalURL) {
        internalURL.put(DIMENSION1_PARAM, firstSelection.toUrl());
        internalURL.put(DIMENSION2_PARAM, secondSelection.toUrl());
        // The newest layout is always written, so detectVersion reports VERSION4 when reading this
        // URL back.
        internalURL.put(VERSION4_PARAM, buildV3Parameter());

        // WRITE drilldown data
        if (childrenDimension != null && childrenDimension.size() > 0) {
            // Empty drill-down or traversal data writes no parameter, which reads back as a null
            // field rather than an empty collection.
            internalURL.put(FinancialSectionURL.DRILL_DOWN_PARAM, drillDownString());
        }

        if (traversableNodes != null && traversableNodes.size() > 0) {
            internalURL.put(FinancialSectionURL.TRAVERSE_PARAM, traverseString());
        }
    }

    /**
     * Builds the "v3" string in the order the VERSION4 reader expects: view type, view config id,
     * traffic light, digit and period config, hide flags, periodicity, account show type, invert
     * flag, ledger type, root visibility, root node, then the sorted expanded nodes.
     */
    private String buildV3Parameter() {
        final StringBuilder result = new StringBuilder();
        result.append(viewType).append(SEPARATOR);
        result.append(Long.toString(financialViewConfig.getObjectID(), CODIFICATION_BASIS)).append(SEPARATOR);
        result.append(trafficLightConfiguration.toURLString(SEPARATOR)).append(SEPARATOR);
        result.append(digitAndPeriodViewConfig.toURLString(SEPARATOR)).append(SEPARATOR);
        // Written as a decimal bitmask, e.g. hidden accounts and formulas give 1 | 8 = 9.
        result.append(hideElementsFlags()).append(SEPARATOR);
        // The periodicity code is already base 36 digits read as a number, so formatting it in
        // base 36 restores the same digits, e.g. "14".
        result.append(Long.toString(periodicityCode(), CODIFICATION_BASIS)).append(SEPARATOR);
        result.append(accountShowType).append(SEPARATOR);
        result.append(invertRates ? 1 : 0).append(SEPARATOR);
        // Ledger type is written in base 36 and read back with the same radix, unlike account show
        // type, which stays decimal.
        result.append(Integer.toString(ledgerGetType, CODIFICATION_BASIS)).append(SEPARATOR);
        result.append(rootNodeVisible ? 1 : 0).append(SEPARATOR);
        // Without expanded nodes the string ends at the root node, and the reader then gets an
        // empty set.
        result.append(rootNode);
        if (expandedNodes.size() > 0) {
            result.append(SEPARATOR).append(expandedNodesString());
        }
        return result.toString();
    }

    private void setFirstSelection(DimensionSelection firstSelection) {
        this.firstSelection = firstSelection;
    }

    private void setSecondSelection(DimensionSelection secondSelection) {
        this.secondSelection = secondSelection;
    }

    private void setViewType(Integer viewType) {
        this.viewType = viewType;
    }

    private void setFinancialViewConfig(IdentifiableView financialViewConfig) {
        this.financialViewConfig = financialViewConfig;
    }

    private void setTrafficLightConfiguration(TrafficLightConfiguration trafficLightConfiguration) {
        this.trafficLightConfiguration = trafficLightConfiguration;
    }

    /**
     * Oldest layout only: the traffic light is rebuilt from the two limit strings with fixed
     * values for all its other settings.
     */
    private void setTrafficLightFromParameters(String limitRedString, String limitGreenString) {
        this.trafficLightConfiguration = TrafficLightConfiguration.create(false, true, true, 0, new Double(limitRedString), new Double(
                limitGreenString));
    }

    private void setDigitAndPeriodViewConfig(DigitAndPeriodViewConfig digitAndPeriodViewConfig) {
        this.digitAndPeriodViewConfig = digitAndPeriodViewConfig;
    }

    private void setHideElementsConfiguration(HideElementsConfiguration hideElementsConfiguration) {
        this.hideElementsConfiguration = hideElementsConfiguration;
    }

    /**
     * Each bit of the decimal mask turns on one hide option, bit 1 first and bit 512 last,
     * mirroring hideElementsFlags; e.g. 9 hides accounts and formulas only.
     */
    private void setHideElementsFromFlags(int hideElementsFlags) {
        hideElementsConfiguration = new HideElementsConfiguration(
                (hideElementsFlags & 1) > 0,
                (hideElementsFlags & 2) > 0,
                (hideElementsFlags & 4) > 0,
                (hideElementsFlags & 8) > 0,
                (hideElementsFlags & 16) > 0,
                (hideElementsFlags & 32) > 0,
                (hideElementsFlags & 64) > 0,
                (hideElementsFlags & 128) > 0,
                (hideElementsFlags & 256) > 0,
                (hideElementsFlags & 512) > 0);
    }

    /**
     * Packs the ten hide options into a mask using the same bit order as setHideElementsFromFlags,
     * so the two must change together.
     */
    private int hideElementsFlags() {
        int hideElementsFlags = 0;
        if (hideElementsConfiguration.isHideAccounts()) {
            hideElementsFlags |= 1;
        }
        if (hideElementsConfiguration.isHidePositions()) {
            hideElementsFlags |= 2;
        }
        if (hideElementsConfiguration.isHideCalculationSums()) {
            hideElementsFlags |= 4;
        }
        if (hideElementsConfiguration.isHideFormulas()) {
            hideElementsFlags |= 8;
        }
        if (hideElementsConfiguration.isHideCalculationSpecials()) {
            hideElementsFlags |= 16;
        }
        if (hideElementsConfiguration.isHideOrganisationElements()) {
            hideElementsFlags |= 32;
        }
        if (hideElementsConfiguration.isHideConsolidationSums()) {
            hideElementsFlags |= 64;
        }
        if (hideElementsConfiguration.isHideValuationLevels()) {
            hideElementsFlags |= 128;
        }
        if (hideElementsConfiguration.isHideLegalEntityPartners()) {
            hideElementsFlags |= 256;
        }
        if(hideElementsConfiguration.isHideTransactionTypes()) {
            hideElementsFlags |= 512;
        }
        return hideElementsFlags;
    }

    private void setPeriodicity(Periodicity periodicity) {
        this.periodicity = periodicity;
    }

    /**
     * The first character of the code is the periodicity type and the rest is the first month of
     * the deviating year; e.g. "14" gives type 1 and month 4, and "110" gives type 1 and month 10.
     */
    private void setPeriodicityFromUrl(String periodicityString) {
        // Parsing and formatting again leaves the digits as they are but normalises letters to
        // lower case.
        String periodicityAsString = Long.toString(Long.parseLong(periodicityString, CODIFICATION_BASIS), CODIFICATION_BASIS);
        // extract type period digit and deviant year
        periodicity = new Periodicity(DeviantYear.getDeviantYear(Integer.valueOf(periodicityAsString.substring(1))),
                Byte.valueOf(periodicityAsString.substring(0, 1)));
    }

    /**
     * Concatenates the decimal type and first month and reads the digits as base 36, e.g. type 1
     * and month 4 give "14", which is 40; only a one-digit type survives the reverse split in
     * setPeriodicityFromUrl.
     */
    private Long periodicityCode() {
        return Long.parseLong(Byte.toString(periodicity.getType()) + Integer.toString(periodicity.getDeviantYear().getFirstMonthOfCalenderYear()), CODIFICATION_BASIS);
    }

    private void setAccountShowType(Byte accountShowType) {
        this.accountShowType = accountShowType;
    }

    private void setLedgerGetType(Byte ledgerGetType) {
        this.ledgerGetType = ledgerGetType;
    }

    private void setExpandedNodes(Set<String> expandedNodes) {
        this.expandedNodes = expandedNodes;
    }

    private void setChildrenDimension(final Map<String, String> childrenDimension) {
        this.childrenDimension = childrenDimension;
    }
    
    private void setTraversableNodes(final Set<String> traversableNodes) {
        this.traversableNodes = traversableNodes;
    }

    private String expandedNodesString() {
        // Sorting the ids makes the same set always give the same URL string, whatever the set's
        // iteration order.
        List<String> eNodes = new ArrayList<String>(expandedNodes);
        Collections.sort(eNodes);
        return joinWithSeparator(eNodes);
    }

    private String drillDownString() {
        // Each map entry becomes "node_dimension"; after joining, setChildrenDimension's reader
        // splits them apart again pairwise.
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, String> entry : childrenDimension.entrySet()) {
            values.add(entry.getKey() + SEPARATOR + entry.getValue());
        }
        // Sorted so that equal maps produce equal URL strings.
        Collections.sort(values);
        return joinWithSeparator(values);
    }

    private String traverseString() {
        List<String> nodes = new ArrayList<String>(traversableNodes);
        Collections.sort(nodes);
        return joinWithSeparator(nodes);
    }

    /**
     * Puts the separator only between values, so one value gives no separator and an empty list
     * gives an empty string.
     */
    private String joinWithSeparator(List<String> values) {
        final StringBuilder result = new StringBuilder();
        final Iterator<String> it = values.iterator();
        while (it.hasNext()) {
            result.append(it.next());
            if (it.hasNext()) {
                result.append(SEPARATOR);
            }
        }
        return result.toString();
    }

    private void setInvertRates(Boolean invertRates) {
        this.invertRates = invertRates;
    }

    private void setRootNodeVisible(Boolean rootNodeVisible) {
        this.rootNodeVisible = rootNodeVisible;
    }

    private void setRootNode(String rootNode) {
        this.rootNode = rootNode;
    }

    /**
     * Layouts a URL may use; detectVersion picks one from which parameters are present.
     */
    private enum UrlVersion {
        VERSION1, VERSION2, VERSION3, VERSION4, ILLEGAL_URL;

        /**
         * Any URL without "d1" counts as the legacy layout, including one with no parameters at
         * all.
         */
        private static UrlVersion detectVersion(InternalURL internalURL) {
            if (!internalURL.containsKey(DIMENSION1_PARAM)) {
                return VERSION1;
            }
            String dimension1 = internalURL.getString(DIMENSION1_PARAM);
            String dimension2 = internalURL.getString(DIMENSION2_PARAM);
            // Both selection strings need at least six parts, the minimum parseFromUrl decodes,
            // before any compact layout is accepted.
            if (dimension1 == null || dimension2 == null || dimension1.split(SEPARATOR).length < 6 || dimension2.split(SEPARATOR).length < 6) {
                return ILLEGAL_URL;
            } else if(internalURL.containsKey(VERSION4_PARAM)) {
                return VERSION4;
            } else if (internalURL.containsKey(VERSION3_PARAM)) {
                return VERSION3;
            } else if (internalURL.containsKey(VERSION2_PARAM)) {
                String v2Param = internalURL.getString(VERSION2_PARAM);
                if (v2Param == null) {
                    return ILLEGAL_URL;
                }
                // The oldest layout needs at least ten parts, as its reader indexes up to part 9.
                if (v2Param.split(SEPARATOR).length >= 10) {
                    return VERSION2;
                } else {
                    return ILLEGAL_URL;
                }
            } else {
                return ILLEGAL_URL;
            }
        }
    }

    /**
     * One of the two compared selections: organisation element, time level, valuation level, month
     * range, currencies and legal entity partner.
     */
    private static class DimensionSelection {

        private TreeDataNode consolidatable;
        private IdentifiableView timeLevel;
        private IdentifiableView valuationLevel;
        private MonthRange monthRange;
        /**
         * Absent when no currency was resolved; toUrl then writes -1 in its place.
         */
        @Nullable
        private DisplayCurrencyTreeDataNode displayCurrency;
        @Nullable
        private TransactionCurrencyTreeDataNode transactionCurrency;
        private IdentifiableView legalEntityPartner;

        /**
         * Takes the transaction currency before the display currency, the reverse of the field
         * order.
         */
        private DimensionSelection(TreeDataNode consolidatable, IdentifiableView timeLevel, IdentifiableView valuationLevel, MonthRange monthRange, TransactionCurrencyTreeDataNode transactionCurrency, DisplayCurrencyTreeDataNode displayCurrency, IdentifiableView legalEntityPartner) {
            this.consolidatable = consolidatable;
            this.timeLevel = timeLevel;
            this.valuationLevel = valuationLevel;
            this.monthRange = monthRange;
            this.displayCurrency = displayCurrency;
            this.transactionCurrency = transactionCurrency;
            this.legalEntityPartner = legalEntityPartner;
        }

        /**
         * Leaves all fields null when the string is null or too short.
         */
        private DimensionSelection(String urlString) {
            parseFromUrl(urlString);
        }

        /**
         * Parts 0 to 3 are base 36 ids, parts 4 and 5 are the month range bounds, and parts 6 and
         * 7 are optional ids with defaults when missing.
         */
        private void parseFromUrl(String urlString) {
            if(urlString == null) {
                return;
            }
            String[] urlStringParts = urlString.split(SEPARATOR);
            if(urlStringParts.length < 6) {
                return;
            }
            // The organisation element is resolved by its own id here, not by a path as in the
            // legacy layout.
            consolidatable = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(Long.parseLong(urlStringParts[0], CODIFICATION_BASIS));
            timeLevel = DimensionAccess.getInstance().getTimeLevel(Long.parseLong(urlStringParts[1], CODIFICATION_BASIS));
            valuationLevel = DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(Long.parseLong(urlStringParts[2], CODIFICATION_BASIS));
            // Parsed before lookup, so a malformed id throws before any fallback is tried.
            long displayCurrencyOID = Long.parseLong(urlStringParts[3], CODIFICATION_BASIS);
            TreeDataNode displayOrGroupNode = DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(displayCurrencyOID);
            // An unknown display currency falls back to the one derived from the organisation
            // element's default transaction currency; if the element is not consolidatable, the
            // field stays null.
            if(displayOrGroupNode == null) {
                if(consolidatable instanceof ConsolidatableElementTreeDataNode) {
                    ConsolidatableElementTreeDataNode currentCons = (ConsolidatableElementTreeDataNode) consolidatable;
                    TransactionCurrencyTreeDataNode transactionCurrency = CurrencyClientUtil.findTransactionCurrency(currentCons.getDefaultTransactionCurrencyOID());
                    DisplayCurrencyTreeDataNode displayCurrency1 = CurrencyClientUtil.findDisplayCurrency(transactionCurrency.getDisplayCurrencyOID());
                    displayCurrency = displayCurrency1;
                }
            } else {
                displayCurrency = (DisplayCurrencyTreeDataNode) displayOrGroupNode;
            }
            // The month range takes two parts because formatMonthRange itself contains an
            // underscore.
            monthRange = parseMonthRange(urlStringParts[4], urlStringParts[5]);
            // Selections written with only six parts get the query legal entity partner as
            // default.
            if(urlStringParts.length > 6) {
                legalEntityPartner = DimensionAccess.getInstance().findLegalEntityPartner(Long.parseLong(urlStringParts[6], CODIFICATION_BASIS));
            } else {
                legalEntityPartner = DimensionAccess.getInstance().findQueryLegalEntityPartner();
            }

            // Without a part 7, the placeholder for all transaction currencies is used.
            if (urlStringParts.length > 7) {
                transactionCurrency = (TransactionCurrencyTreeDataNode) DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(Long.parseLong(urlStringParts[7], CODIFICATION_BASIS));
            } else {
                transactionCurrency = CurrencyClientUtil.findAllTransactionCurrenciesPlaceholder();
            }
        }

        /**
         * Writes the parts in the order parseFromUrl reads them; the organisation element, time
         * level, valuation level, month range and legal entity partner must be non-null.
         */
        public String toUrl() {
            StringBuilder result = new StringBuilder();
            result.append(Long.toString(consolidatable.getObjectID(), CODIFICATION_BASIS));
            result.append(SEPARATOR);

            result.append(Long.toString(timeLevel.getObjectID(), CODIFICATION_BASIS));
            result.append(SEPARATOR);

            result.append(Long.toString(valuationLevel.getObjectID(), CODIFICATION_BASIS));
            result.append(SEPARATOR);

            // A missing currency is written as -1, which base 36 formats as "-1".
            result.append(Long.toString( (displayCurrency != null) ? displayCurrency.getObjectID() : -1 , CODIFICATION_BASIS));
            result.append(SEPARATOR);

            result.append(formatMonthRange(monthRange));
            result.append(SEPARATOR);

            result.append(Long.toString(legalEntityPartner.getObjectID(), CODIFICATION_BASIS));
            result.append(SEPARATOR);

            result.append(Long.toString((transactionCurrency != null) ? transactionCurrency.getObjectID() : -1, CODIFICATION_BASIS));

            return result.toString();
        }

        /**
         * Treats the persistent month as year times 100 plus month, e.g. 202401 to 202412 gives
         * "2401_12", and 200003 to 200005 gives "03_05".
         */
        private String formatMonthRange(MonthRange monthRange) {
            // Each bound is written as the year offset from 2000 followed by a two-digit month.
            // The start year is left out when it is 2000, the end year when it equals the start year.

            int firstMonth = monthRange.getFirstMonth().toPersistent();
            int lastMonth = monthRange.getLastMonth().toPersistent();

            // construct first part of the range
            // get month as xx with leading zero and the year as offset from 2000
            String firstMonthString = (firstMonth % 100 < 10 ? "0" + firstMonth % 100 : String.valueOf(firstMonth % 100));
            // Years before 2000 give a negative offset, e.g. 1999 with month 12 becomes "-112",
            // which parseMonthRange reads back as 1999.
            String firstYearString = ((firstMonth / 100) - 2000 != 0 ? String.valueOf((firstMonth / 100) - 2000) : "");
            String start = firstYearString + firstMonthString;

            // construct end month string
            String endMonthString = (lastMonth % 100 < 10 ? "0" + lastMonth % 100 : String.valueOf(lastMonth % 100));
            // Comparing offsets is the same as comparing years, so the end year appears only when
            // the range crosses a year boundary.
            String endLastYearString = ((firstMonth / 100) - 2000 != (lastMonth / 100) - 2000 ? String.valueOf((lastMonth / 100) - 2000) : "");
            String end = endLastYearString + endMonthString;

            return start + "_" + end;
        }

        /**
         * Reverses formatMonthRange: the last two characters are the month and any prefix is the
         * year offset from 2000.
         */
        private MonthRange parseMonthRange(String startMonthString, String endMonthString) {
            int firstYear;
            int firstMonth = Integer.valueOf(startMonthString.substring(startMonthString.length() - 2));
            // A bare two-digit start means year 2000, e.g. "03" is March 2000.
            if (startMonthString.length() == 2) {
                firstYear = 2000;
            } else {
                firstYear = 2000 + Integer.valueOf(startMonthString.substring(0, startMonthString.length() - 2));
            }

            int lastYear;
            int lastMonth = Integer.valueOf(endMonthString.substring(endMonthString.length() - 2));
            // A bare two-digit end takes the start year, e.g. "2401" and "12" give January to
            // December 2024.
            if (endMonthString.length() == 2) {
                lastYear = firstYear;
            } else {
                lastYear = 2000 + Integer.valueOf(endMonthString.substring(0, endMonthString.length() - 2));
            }

            // Month values are passed as decoded and not checked here.
            return PeriodFactory.createMonthRange(Month.create(firstYear, firstMonth), Month.create(lastYear, lastMonth));
        }
    }
}
