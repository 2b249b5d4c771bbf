/*
 * Holds the master set of dimension selections, an optional comparative set, a comparison type,
 * and the reference parent taken from a multidim node. The constructor replaces currency
 * placeholders in both sets with concrete currencies. Those currencies come from the
 * consolidatable's default transaction currency and are added into the given DimObjects, so the
 * caller's objects change. The constructor then records whether the node's view dimension agrees
 * with the master set. The comment actions read both sets to fill comment containers, and
 * getDimensionOIDsWrapper turns them into one or two DimensionOIDsWrapper entries that share the
 * same reference parent.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.DimensionOIDsWrapper;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.container.comment.ComparisonType;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_util.Util;

public final class DimObjectsWrapper implements Serializable {

   private final DimObjects masterDimObjects;
   private final DimObjects comparativeDimObjects;
   private final ComparisonType comparisonType;
   private final TreeDataNode referenceParent;
   private final boolean rowAndColumnDimensionsEqual;


   public DimObjectsWrapper(DimObjects masterDimObjects, DimObjects comparativeDimObjects, ComparisonType comparisonType, MultiDimNode node) {
      this.masterDimObjects = masterDimObjects;
      this.comparativeDimObjects = comparativeDimObjects;
      this.comparisonType = comparisonType;
      // A null node gives a null reference parent, and matchesViewNode then reports true.
      this.referenceParent = node == null ? null : node.getReferenceParent();
      // Placeholder resolution runs first because it adds entries to the DimObjects before the
      // flag below is computed from the master set.
      initCurrencyPlaceholders();
      this.rowAndColumnDimensionsEqual = matchesViewNode(node);
   }


   /**
    * Single-set form: there is no comparative set and comparisonType is null, so isDeltaAbsolute
    * returns false and getDimensionOIDsWrapper yields a single entry.
    */
   public DimObjectsWrapper(DimObjects dimObjects, MultiDimNode node) {
      this(dimObjects, null, null, node);
   }


   public boolean areRowAndColumnDimensionsEqual() {
      return rowAndColumnDimensionsEqual;
   }


   public TreeDataNode getReferenceParent() {
      return referenceParent;
   }


   public DimObjects getMasterDimObjects() {
      return masterDimObjects;
   }


   public DimObjects getComparativeDimObjects() {
      return comparativeDimObjects;
   }


   public boolean existsComparativeDimObjects() {
      return this.comparativeDimObjects != null;
   }


   public boolean isDeltaAbsolute() {
      return comparisonType == ComparisonType.ABSOLUTE;
   }


   public ComparisonType getComparisonType() {
      return comparisonType;
   }


   public List<DimensionOIDsWrapper> getDimensionOIDsWrapper() {
      // The master entry always comes first; the comparative entry is appended second only when
      // that set exists. Both entries get the same referenceParent.
      List<DimensionOIDsWrapper> wrapper = new ArrayList<DimensionOIDsWrapper>(2);
      wrapper.add(new DimensionOIDsWrapper(this.masterDimObjects, referenceParent));
      if (existsComparativeDimObjects()) {
         wrapper.add(new DimensionOIDsWrapper(this.comparativeDimObjects, referenceParent));
      }
      return wrapper;
   }


   /**
    * Get {@link IdentifiableView} of the value holder for which this {@link DimObjectsWrapper} is relevant.
    *
    * @return the {@link IdentifiableView} of the value holder for which this {@link DimObjectsWrapper} is relevant.
    */
   public IdentifiableView getMasterValueHolder() {
      // The cast assumes the ValueHolders entry is an IdentifiableViewDimNode. A missing entry
      // fails with NullPointerException.
      return ((IdentifiableViewDimNode)masterDimObjects.getObject(Dimension.ValueHolders)).getIdentifiableView();
   }


   /**
    * Produces a "[DimObjects]" section for a single set, or "[Master DimObjects]" followed by
    * "[Comparative DimObjects]" when a comparative set exists.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      if(existsComparativeDimObjects()) {
         sb.append("[Master DimObjects]").append("\n");
         sb.append("=======================================");
         appendDimObjects(sb, this.masterDimObjects);
         sb.append("[Comparative DimObjects]").append("\n");
         sb.append("=======================================");
         appendDimObjects(sb, this.comparativeDimObjects);
      }
      else {
         sb.append("[DimObjects]").append("\n");
         sb.append("=====================================");
         appendDimObjects(sb, this.masterDimObjects);
      }
      return sb.toString();
   }


   /**
    * Returns true for a null node, when the master set has no entry for the view node's dimension,
    * or when that dimension is neither LegalEntityPartner nor Consolidatables. Only for those two
    * dimensions is the view node compared with the master entry. For example, with view dimension
    * Consolidatables and a master set holding a different element, the result is false.
    */
   private boolean matchesViewNode(MultiDimNode node) {

      if(node == null) {
         return true;
      }

      DimNode viewNode = node.getViewNode();
      Dimension dimension = viewNode.getDimension();

      DimObject dimObject = masterDimObjects.getObject(dimension);

      if(dimObject == null) {
         return true;
      }

      final boolean onlyTopLevelElelemtsCanHaveChildren = dimension == Dimension.LegalEntityPartner
            || dimension == Dimension.Consolidatables;

      return !onlyTopLevelElelemtsCanHaveChildren
            ? true
            : Util.equals(viewNode, dimObject);
   }


   /**
    * Every one of the eight dimensions read here must be present with the cast type. Otherwise
    * this throws NullPointerException or ClassCastException, and so does toString.
    */
   private void appendDimObjects(StringBuilder sb, DimObjects dimObjects) {

      IdentifiableView valueHolder = ((IdentifiableViewDimNode)dimObjects.getObject(Dimension.ValueHolders)).getIdentifiableView();
      sb.append("ValueHolder: ").append(valueHolder.getName()).append("\n");

      Period period = ((PeriodDimObject) dimObjects.getObject(Dimension.Periods)).getPeriod();
      sb.append("Period: ").append(period.getShortName()).append("\n");

      IdentifiableView valuationLevel = ((IdentifiableViewDimNode)dimObjects.getObject(Dimension.ValuationLevels)).getIdentifiableView();
      sb.append("valuationLevel: ").append(valuationLevel.getName()).append("\n");

      IdentifiableView timeLevel = ((IdentifiableViewDimNode)dimObjects.getObject(Dimension.TimeLevels)).getIdentifiableView();
      sb.append("timeLevel: ").append(timeLevel.getName()).append("\n");

      IdentifiableView consolidatable = ((IdentifiableViewDimNode)dimObjects.getObject(Dimension.Consolidatables)).getIdentifiableView();
      sb.append("consolidatable: ").append(consolidatable.getName()).append("\n");

      IdentifiableView partner = ((IdentifiableViewDimNode)dimObjects.getObject(Dimension.LegalEntityPartner)).getIdentifiableView();
      sb.append("partner: ").append(partner.getName()).append("\n");

      DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode = ((DisplayCurrencyTreeDataNode) ((IdentifiableViewDimNode) dimObjects.getObject(Dimension.DisplayCurrencies)).getIdentifiableView());
      sb.append("display currency: ").append(displayCurrencyTreeDataNode.getName()).append("\n");

      TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode = ((TransactionCurrencyTreeDataNode) ((IdentifiableViewDimNode) dimObjects.getObject(Dimension.TransactionCurrencies)).getIdentifiableView());
      sb.append("transaction currency: ").append(transactionCurrencyTreeDataNode.getName()).append("\n");
   }


   private void initCurrencyPlaceholders() {
      // The master set is always resolved; the comparative set is resolved only when it exists.
      resolveDisplayCurrency(masterDimObjects);
      resolveTransactionCurrency(masterDimObjects);
      if(this.comparativeDimObjects != null) {
         resolveDisplayCurrency(this.comparativeDimObjects);
         resolveTransactionCurrency(this.comparativeDimObjects);
      }
   }


   /**
    * Chain of lookups: the consolidatable's default transaction currency OID gives a transaction
    * currency, and that currency's display currency OID gives the display currency that is added
    * to dimObjects.
    */
   private void resolveDisplayCurrency(DimObjects dimObjects) {
      DisplayCurrencyTreeDataNode currencyIV = (DisplayCurrencyTreeDataNode) DimObjects.getDimObject(dimObjects, Dimension.DisplayCurrencies);
      // An absent display-currency entry or a concrete currency leaves dimObjects untouched.
      if(currencyIV != null && currencyIV.isDefaultDisplayCurrencyPlaceHolder() == true) {
         // When the placeholder is present, the Consolidatables entry must be an
         // OrganisationElementTreeDataNode, or the cast fails.
         OrganisationElementTreeDataNode elementIV = (OrganisationElementTreeDataNode) DimObjects.getDimObject(dimObjects, Dimension.Consolidatables);
         dimObjects.add(CurrencyClientUtil.findDisplayCurrency(CurrencyClientUtil.findTransactionCurrency(elementIV.getDefaultTransactionCurrencyOID()).getDisplayCurrencyOID()));
      }
   }


   private void resolveTransactionCurrency(DimObjects dimObjects) {
      // Same pattern for the transaction currency: a placeholder is resolved from the
      // consolidatable's default transaction currency OID, and anything else is left as is.
      TransactionCurrencyTreeDataNode currencyIV = (TransactionCurrencyTreeDataNode) DimObjects.getDimObject(dimObjects, Dimension.TransactionCurrencies);
      if(currencyIV != null && currencyIV.isDefaultTransactionCurrencyPlaceHolder() == true) {
         OrganisationElementTreeDataNode elementIV = (OrganisationElementTreeDataNode) DimObjects.getDimObject(dimObjects, Dimension.Consolidatables);
         dimObjects.add(CurrencyClientUtil.findTransactionCurrency(elementIV.getDefaultTransactionCurrencyOID()));
      }
   }
}
