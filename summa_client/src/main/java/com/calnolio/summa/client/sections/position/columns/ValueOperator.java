/*
 * Turns a row node plus a financial view context into a value. It completes a DimObjects set from
 * the node and the context, splits the requested period between the actual time level and the
 * selected one, builds up to two AccountValueKeys, and joins the ValueArrays that the ValueManager
 * singleton returns for them. buildDimensions must run before computeValueElement; getValue does
 * both in that order. Conflicting dimension choices are not rejected. They mark the set illegal,
 * and the final value is then replaced by a clone built with 0L.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValueFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.serveraccess.IsEmptyRequestValueManager;
import com.calnolio.summa.client.serveraccess.ValueManager;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.AccountValueKey.ParameterHolder;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.IsEmptyRequest;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.DimObjects.TimeLevelPeriodWrapper;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_util.ArrayUtil;
import ln.base_util.Util;

public class ValueOperator {

  private ValueManager valueManager;
  private FinancialViewConfigContext viewConfigContext;

  public ValueOperator(FinancialViewConfigContext context) {
    this.valueManager = ValueManager.getInstance();
    viewConfigContext = context;
  }

  /**
   * dims is filled in place in three steps. First, each dimension the node specifies is added, or
   * merged if present. Second, the Consolidatables entry may be merged with the context's choice.
   * Third, every still-missing dimension comes from the context. ValueHolders and TransactionTypes
   * are read after the first step, so the context can derive the other dimensions from them.
   */
  public void buildDimensions(MultiDimNode node, DimObjects dims, ValueFinancialViewColumnConfigContext vvCC) {
    for (SummaKeys.Constants.Dimension dim : Dimension.values()) {
      if (node.isSpecified(dim)) {
        if (dims.contains(dim)) {
          mergeDimensionObjects(dims, node.getDimensionNode(dim), dims.getObject(dim));
        }
        else {
          dims.add(node.getDimensionNode(dim));
        }
      }
    }

    DimObject valueHolderDimObj = dims.getObject(SummaKeys.Constants.Dimension.ValueHolders);
    DimObject transactionTypeDimObj = dims.getObject(SummaKeys.Constants.Dimension.TransactionTypes);
    // The context's consolidatable is only merged in for a multi-dimension row layout that uses a
    // second-dimension grid.
    if (dims.contains(Dimension.Consolidatables) &&
        !viewConfigContext.getFinancialViewConfig().isSingleDimensionRowUsing() &&
        vvCC.isUsingSecondDimGrid()) {
      DimObject contextDimObject = viewConfigContext.getContextDimension(Dimension.Consolidatables, valueHolderDimObj, transactionTypeDimObj,
          vvCC);
      mergeDimensionObjects(dims, dims.getObject(SummaKeys.Constants.Dimension.Consolidatables), contextDimObject);
    }

    for (SummaKeys.Constants.Dimension missing : dims.getMissingDimensions()) {
      dims.add(viewConfigContext.getContextDimension(missing, valueHolderDimObj, transactionTypeDimObj, vvCC));
    }
  }

  /**
   * Because buildDimensions mutates dims, a DimObjects that already holds entries will have the
   * node's dimensions merged into them rather than added.
   */
  public ValueElement getValue(MultiDimNode node, DimObjects dims, ValueFinancialViewColumnConfigContext vvCC) {
    buildDimensions(node, dims, vvCC);
    return computeValueElement(dims);
  }

  /**
   * Delegates unchanged to the IsEmptyRequestValueManager singleton. Any answer flows through that
   * manager, not through a return value here.
   */
  public void isEmpty(IsEmptyRequest params) {
    IsEmptyRequestValueManager.getInstance().isEmpty(params);
  }

  /**
   * Index 0 receives a range under the actual time level and index 1 a range under the selected
   * time level, and either may stay null. Example for a non-actual level: a level covering Jan–Dec
   * and a requested period Oct–Mar give index 1 = Jan–Mar (the intersection) and index 0 =
   * Oct–Dec, the months before it, taken from the actual level.
   */
  public TimeLevelPeriodWrapper[] calculateActualAndPlanningPart(DimObject timeLevDO, PeriodDimObject perDO) {
    TimeLevelPeriodWrapper[] result = new TimeLevelPeriodWrapper[2];
    TimeLevelTreeDataNode timeLev = (TimeLevelTreeDataNode) timeLevDO;
    Period period = perDO.getPeriod();
    TimeLevelTreeDataNode actualTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
    Period createMonthRange;
    Period actualPart;
    Period planningPart;
    if (timeLev.isActualTimeLevel()) {
      // the selected time level is the actual time level
      actualPart = actualTimeLevel.getTimeLevelMonthRange();
      createMonthRange = null;
      // For the actual level, only the overlap with its own month range is used. createMonthRange
      // stays null, so index 1 is never set in this branch.
      Period actualTimeLevMonthRange = actualPart.getInterSection(period);
      if (actualTimeLevMonthRange == null) {
        if (period.getLastMonth().before(actualTimeLevel.getTimeLevelMonthRange().getFirstMonth())) {
          // the wanted period lies before the actual data
          actualTimeLevMonthRange = null;
        } else {
          // A period that lies wholly after the actual data falls back to the period created from
          // the actual range's last month with argument 1.
          actualTimeLevMonthRange = actualPart.getLastMonth().createPeriod(1);
        }
      }
      if (actualTimeLevMonthRange != null) {
        result[0] = new TimeLevelPeriodWrapper(actualTimeLevel.getObjectID(), actualTimeLevMonthRange);
      }
    } else {
      // the selected time level is not the actual one, so split into actual and planning part
      actualPart = timeLev.getTimeLevelMonthRange();
      createMonthRange = actualPart.getInterSection(period);
      // Without an overlap, index 1 stays empty, and only the months the actual level covers are
      // requested under it.
      if (createMonthRange == null) {
        // the selected time level does not cover the wanted period
        planningPart = actualTimeLevel.getTimeLevelMonthRange().getInterSection(period);
        if (planningPart != null) {
          result[0] = new TimeLevelPeriodWrapper(actualTimeLevel.getObjectID(), planningPart);
        }
      } else {

        // Months of the request that precede the selected level's range are filled from the actual
        // level. Months after the range are not requested.
        if (period.getFirstMonth().before(createMonthRange.getFirstMonth())) {
          planningPart = PeriodFactory.createMonthRange(period.getFirstMonth(),
                                                        createMonthRange.getFirstMonth().createMonth(-1));
          if (planningPart != null) {
            result[0] = new TimeLevelPeriodWrapper(actualTimeLevel.getObjectID(), planningPart);
          }

        }

      }
    }

    if (createMonthRange != null) {
      result[1] = new TimeLevelPeriodWrapper(timeLev.getObjectID(), createMonthRange);
    }

    return result;
  }

  /**
   * Every dimension read below is cast to a concrete type and dereferenced, so buildDimensions
   * must have supplied all of them. A missing one fails with an exception rather than giving an
   * undefined value.
   */
  private ValueElement computeValueElement(DimObjects dims) {
    IdentifiableViewDimNode dimObj = (IdentifiableViewDimNode) dims.getObject(SummaKeys.Constants.Dimension.TimeLevels);
    IdentifiableViewDimNode valuationLevelViewDO = (IdentifiableViewDimNode) dims.getObject(SummaKeys.Constants.Dimension.ValuationLevels);
    TransactionTypeDimObject transactionTypeDO = (TransactionTypeDimObject) dims.getObject(SummaKeys.Constants.Dimension.TransactionTypes);

    DisplayCurrencyTreeDataNode displayCurrencyViewDO = (DisplayCurrencyTreeDataNode) ((IdentifiableViewDimNode) dims.getObject(SummaKeys.Constants.Dimension.DisplayCurrencies)).getIdentifiableView();
    TransactionCurrencyTreeDataNode transactionCurrencyViewDO = (TransactionCurrencyTreeDataNode) ((IdentifiableViewDimNode) dims
        .getObject(SummaKeys.Constants.Dimension.TransactionCurrencies)).getIdentifiableView();

    IdentifiableViewDimNode valueHolderDimObj = (IdentifiableViewDimNode) dims.getObject(SummaKeys.Constants.Dimension.ValueHolders);
    IdentifiableViewDimNode orgElementDimObj = (IdentifiableViewDimNode) dims.getObject(SummaKeys.Constants.Dimension.Consolidatables);
    IdentifiableViewDimNode legalPartnerDimObj = (IdentifiableViewDimNode) dims.getObject(SummaKeys.Constants.Dimension.LegalEntityPartner);
    PeriodDimObject periodDimObj = (PeriodDimObject) dims.getObject(SummaKeys.Constants.Dimension.Periods);
    GetTypeDimObject getTypeDO = (GetTypeDimObject) dims.getObject(SummaKeys.Constants.Dimension.GetTypes);
    TimeLevelPeriodWrapper[] timeLevPerWrapArray = calculateActualAndPlanningPart(dimObj, periodDimObj);
    AccountValueKey[] accValueKeys = new AccountValueKey[2];
    IdentifiableView valueHolderView = valueHolderDimObj.getIdentifiableView();
    IdentifiableView orgElementView = orgElementDimObj.getIdentifiableView();
    IdentifiableView valuationLevelView = valuationLevelViewDO.getIdentifiableView();
    DisplayCurrencyTreeDataNode dispCurView = displayCurrencyViewDO;
    TransactionCurrencyTreeDataNode tranCurView = transactionCurrencyViewDO;
    IdentifiableView legalPartnerView = legalPartnerDimObj.getIdentifiableView();

    // Placeholder currencies resolve through the consolidatable's default transaction currency.
    // The display currency is the one linked to that transaction currency.
    if (dispCurView.isDefaultDisplayCurrencyPlaceHolder()) {
      dispCurView = CurrencyClientUtil
          .findDisplayCurrency(CurrencyClientUtil.findTransactionCurrency(((OrganisationElementTreeDataNode) orgElementDimObj)
              .getDefaultTransactionCurrencyOID()).getDisplayCurrencyOID());
    }
    if (tranCurView.isDefaultTransactionCurrencyPlaceHolder()) {
      tranCurView = CurrencyClientUtil.findTransactionCurrency(((OrganisationElementTreeDataNode) orgElementDimObj)
          .getDefaultTransactionCurrencyOID());
    }

    ParameterHolder parameterHolder = new ParameterHolder();
    parameterHolder.setValueHolderOID(valueHolderView.getObjectID());
    parameterHolder.setConsolidatableOID(orgElementView.getObjectID());
    parameterHolder.setValuationLevelOID(valuationLevelView.getObjectID());
    parameterHolder.setTransactionCurrencyOID(tranCurView.getObjectID());
    parameterHolder.setDisplayCurrencyOID(dispCurView.getObjectID());
    parameterHolder.setLegalEntityPartnerValueProviderOID(legalPartnerView.getObjectID());
    parameterHolder.setTransactionTypeOIDs(transactionTypeDO.getTransactionTypeOIDs());
    // The single ParameterHolder is mutated between the two create calls. Each key is built right
    // after its time level OID is set, so the first key keeps the fixed OID and the second gets
    // the selected level's OID.
    if (timeLevPerWrapArray[0] != null) {
      parameterHolder.setTimeLevelOID(1201L);
      accValueKeys[0] = AccountValueKey.create(parameterHolder);
    }
    if (timeLevPerWrapArray[1] != null) {
      parameterHolder.setTimeLevelOID(dimObj.getIdentifiableView().getObjectID());
      accValueKeys[1] = AccountValueKey.create(parameterHolder);
    }

    // The actual-level key and range go in as the actual part, and the selected-level key and
    // range as the planning part. A null wrapper passes a null range, which combineValueParts
    // treats as absent.
    ValueElement ve = combineValueParts(accValueKeys[0], timeLevPerWrapArray[0] != null ? timeLevPerWrapArray[0].getPeriod() : null,
                                        accValueKeys[1], timeLevPerWrapArray[1] != null ? timeLevPerWrapArray[1].getPeriod() : null, getTypeDO);

    // An illegal merge still fetches values, which keeps the RECEIVING and UNDEFINED results
    // intact. Only a real value is replaced by a clone with 0L.
    if (dims.isIllegalCombination()) {
      return ve.getClone(0L); // TODO make constant;
    }
    return ve;

  }

  /**
   * UNDEFINED is returned only when both ranges are null. If any needed ValueArray is not yet
   * available from the ValueManager, RECEIVING is returned at once, so a partly filled element is
   * never returned.
   */
  private ValueElement combineValueParts(AccountValueKey actualPartKey, Period actualPart, AccountValueKey planningPartKey, Period planningPart,
                                         DimObject getTypeDO) {
    // Both parts empty
    if (actualPart == null && planningPart == null) {
      return ValueElement.UNDEFINED;
    }

    DefaultValueArrayElement va = new DefaultValueArrayElement((GetTypeDimObject) getTypeDO);

    // Planning part
    if (planningPart != null) {
      // The planning part is fetched first, so its overlap check can absorb the actual range
      // before that range's own fetch.
      ValueArray planningPartValue = valueManager.getValue(planningPartKey);
      if (planningPartValue == null) {
        return ValueElement.RECEIVING;
      }

      // Check for overlapping of actual and planning part
      if (planningPartValue.includesActualTimeLevelValues() && actualPart != null) {
        // Join actual and planning part
        planningPart = planningPart.getJoin(actualPart);
        // Once the join has been made, the actual key is never looked up.
        actualPart = null;
      }

      va.addPlanningPart(planningPartValue, planningPart);
    }

    // Actual part
    if (actualPart != null) {
      ValueArray actualValue = valueManager.getValue(actualPartKey);
      if (actualValue == null) {
        return ValueElement.RECEIVING;
      }
      va.addActualPart(actualValue, actualPart);
    }

    return va;
  }

  /**
   * Consolidatables and LegalEntityPartner merge by tree position, TransactionTypes by OID
   * inclusion, and ValuationLevels by equality or group membership. Each branch passes one of the
   * two objects to dims.replace. Any other dimension, or any pair the rules cannot relate, marks
   * dims illegal.
   */
  private void mergeDimensionObjects(DimObjects dims, DimObject oldDO, DimObject newDO) {
    if (oldDO.getDimension() == SummaKeys.Constants.Dimension.Consolidatables) {
      OrganisationElementTreeDataNode oldOrgElement = (OrganisationElementTreeDataNode) ((IdentifiableViewDimNode) oldDO).getIdentifiableView();
      OrganisationElementTreeDataNode newOrgElement = (OrganisationElementTreeDataNode) ((IdentifiableViewDimNode) newDO).getIdentifiableView();
      if (isAncestorOf(oldOrgElement, newOrgElement)) {
        dims.replace(oldDO);
      } else if (isAncestorOf(newOrgElement, oldOrgElement)) {
        dims.replace(newDO);
      } else {
        dims.markIllegal();
      }
    }
    else if (oldDO.getDimension() == SummaKeys.Constants.Dimension.TransactionTypes) {
      if (includesAllTransactionTypes((TransactionTypeDimObject) newDO, (TransactionTypeDimObject) oldDO)) {
        dims.replace(oldDO);
      } else if (includesAllTransactionTypes((TransactionTypeDimObject) oldDO, (TransactionTypeDimObject) newDO)) {
        dims.replace(newDO);
      } else {
        dims.markIllegal();
      }

    }
    else if (oldDO.getDimension() == SummaKeys.Constants.Dimension.ValuationLevels) {
      // Equal valuation levels keep the old object.
      if (Util.equals(oldDO, newDO)) {
        dims.replace(oldDO);
      } else if (isGroupContaining((ValuationLevelTreeDataNode) oldDO, (ValuationLevelTreeDataNode) newDO)) {
        dims.replace(newDO);
      } else if (isGroupContaining((ValuationLevelTreeDataNode) newDO, (ValuationLevelTreeDataNode) oldDO)) {
        dims.replace(oldDO);
      } else {
        dims.markIllegal();
      }
    }
    else if (oldDO.getDimension() == SummaKeys.Constants.Dimension.LegalEntityPartner) {
      TreeDataNode oldLegalPartner = (TreeDataNode) ((IdentifiableViewDimNode) oldDO).getIdentifiableView();
      TreeDataNode newLegalPartner = (TreeDataNode) ((IdentifiableViewDimNode) newDO).getIdentifiableView();
      if (isAncestorOf(oldLegalPartner, newLegalPartner)) {
        dims.replace(oldDO);
      } else if (isAncestorOf(newLegalPartner, oldLegalPartner)) {
        dims.replace(newDO);
      } else {
        dims.markIllegal();
      }
    } else {
      // A node re-specifying any dimension other than these four always yields an illegal
      // combination.
      dims.markIllegal();
    }
  }

  /**
   * Walks upward from the first argument, so the method returns true when the second node is the
   * first node itself or one of its ancestors. It also returns true through the subtotal rule
   * checked at each step.
   */
  private boolean isAncestorOf(TreeDataNode oldOrgElement, TreeDataNode newOrgElement) {
    TreeDataNode actualOrgElement = oldOrgElement;
    while (actualOrgElement != null) {
      if (actualOrgElement.equals(newOrgElement)) {
        return true;
      }
      // a subtotal node also covers the non-subtotal siblings placed before it
      if (Util.equals(newOrgElement.getDelegateClass(),
                      "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationSubTotal")
          && !Util
              .equals(actualOrgElement.getDelegateClass(),
                      "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationSubTotal")) {
        // Example: the parent's children are [A, B, S], with S a subtotal. While checking S
        // against the chain of A, A's index 0 is below S's index 2, so the method returns true.
        TreeDataNode parent = newOrgElement.getParent();
        OrganisationElementTreeDataNode parentNode = (OrganisationElementTreeDataNode) parent;
        int valueHolderIndex = parentNode.getIndexOfChild(newOrgElement);
        int consoldatableIndex = parentNode.getIndexOfChild(actualOrgElement);
        // getIndexOfChild returns -1 for a chain node that is not a sibling of the subtotal, and
        // that node is skipped.
        if (consoldatableIndex != -1 && consoldatableIndex < valueHolderIndex) {
          return true;
        }
      }
      actualOrgElement = actualOrgElement.getParent();
    }
    return false;
  }

  /**
   * True only when the first level is a group, the second is a delta level, and the group's
   * assigned levels contain it. Two groups or two plain levels are never related here.
   */
  private boolean isGroupContaining(ValuationLevelTreeDataNode oldVLevel, ValuationLevelTreeDataNode newVLevel) {
    if ((Object) oldVLevel instanceof ValuationLevelGroupTreeDataNode &&
        newVLevel.isValuationLevelDelta() && ((ValuationLevelGroupTreeDataNode) (Object) oldVLevel).getAssignedValuationLevels().contains(newVLevel)) {
      return true;
    }
    return false;
  }

  /**
   * The allTypes marker contains everything. Otherwise every inner OID must appear in the outer
   * array, so an empty inner array yields true.
   */
  private boolean includesAllTransactionTypes(TransactionTypeDimObject outer, TransactionTypeDimObject inner) {
    if (((Object) outer).equals(TransactionTypeDimObject.allTypes)) {
      return true;
    }

    long[] outerTypeOids = outer.getTransactionTypeOIDs();
    long[] innerTypeOids = inner.getTransactionTypeOIDs();
    for (long innerOid : innerTypeOids) {
      if (!ArrayUtil.contains(outerTypeOids, innerOid)) {
        return false;
      }
    }
    return true;
  }

}
