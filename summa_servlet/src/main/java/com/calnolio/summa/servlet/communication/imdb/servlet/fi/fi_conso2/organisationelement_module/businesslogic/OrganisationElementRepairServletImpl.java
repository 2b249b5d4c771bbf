/*
 * Finds organisation elements whose hierarchy fails the checks in OrganisationElementRepairUtil,
 * optionally repairs them, and returns a table of what was found. executeWritingRepair runs the
 * search once and passes the same container list first to the repair pass and then to the report
 * builder, so the report lists the elements as found before repair. The repair pass calls
 * repairHardHierarchyType, with a type from determineHierarchyType, on group references flagged by
 * hasInvalidReferenceChildSupportWithoutChildSupport. Then, for every element,
 * applyReferenceStructure writes a forced reference structure into its panel data and writes the
 * old one back.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation.OrganisationElementRepairUtil;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementRepairServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.HierarchyType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.imdb.util.TimeStamp;

import org.jetbrains.annotations.NotNull;

public class OrganisationElementRepairServletImpl extends AbstractIMDBServlet implements OrganisationElementRepairServlet {

  /**
   * With repair false the method only reports; with repair true the report still shows every
   * container from the search, whether or not it was changed.
   */
  @NotNull
  public SimpleTableReport executeWritingRepair(boolean repair, PresentationType presentationType) {
    // search for elements with an invalid hierarchy
    List<OrganisationElementRepairUtil.ElementContainer> elementContainers = OrganisationElementRepairUtil.searchForInvalideHierarchy();

    // repair if requested
    if (repair) {
      fixConsolidationHierarchy(elementContainers,presentationType);
    }

    // create report
    SimpleTableReport report = new SimpleTableReport();

    // A fixed index column is followed by twelve data columns, and the addValue calls in the loop
    // below must match them in order and number.
    report.addFixedLeftColumn(Text.valueOf("Number"));
    report.addColumn((byte) 1,new Data[]{Text.valueOf("OID")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("Klasse")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("Objekt")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("original Kst.")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("referenzierte Units")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("berechnete Stornoanzahl")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("referenzierte Units (Storno)")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("'-' ist nicht leer")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("hat Units mehrfach referenziert")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("hat Units die nicht Mitglied des Originals sind ref.")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("ReferenceChildSupport ist null auf direkter Kostenstellengruppenreferenz")},false);
    report.addColumn((byte) 1,new Data[]{Text.valueOf("ReferenceChildSupport ist nicht null auf indirekter Kostenstellengruppenreferenz")},false);

    for (OrganisationElementRepairUtil.ElementContainer elem : elementContainers) {
      OrganisationElement orgEle = elem.getElement();

      SimpleTableReport.Row row = report.addRow();
      row.addRowIndex();
      row.addValue(orgEle.getObjectID());
      row.addValue(orgEle.getClass().getSimpleName());
      // The object cell carries the name, the view symbol and an internal link built from the
      // object id.
      row.addValue(orgEle.getNameAsString(),orgEle.createIdentifiableView().getSymbol(),InternalURL.create(orgEle.getObjectID()).toString());
      // A count of zero is shown as an empty cell rather than 0. For example, an original count of
      // 5 and a storno count of 0 give 5 here and an empty storno-count cell.
      row.addValue(elem.getOriginalFinancialUnitCount() != 0 ? elem.getOriginalFinancialUnitCount() : "");
      row.addValue(elem.getFinancialUnitRefCount() != 0 ? elem.getFinancialUnitRefCount() : "");
      row.addValue(elem.getCalculatedStornoCount() != 0 ? elem.getCalculatedStornoCount() : "");
      row.addValue(elem.getStornoFinancialUnitRefCount() != 0 ? elem.getStornoFinancialUnitRefCount() : "");
      // Each boolean check becomes X when true and an empty cell otherwise.
      row.addValue(elem.isNotEmpty() ? "X" : "");
      row.addValue(elem.hasDuplicity() ? "X" : "");
      row.addValue(elem.hasInvalidateMembership() ? "X" : "");
      row.addValue(elem.hasInvalidReferenceChildSupportWithoutChildSupport() ? "X" : "");
      row.addValue(elem.hasInvalidReferenceChildSupportWithChildSupport() ? "X" : "");
    }

    // return report
    return report;
  }

  /**
   * Processes the containers in list order. An element of a type applyReferenceStructure does not
   * handle throws IllegalArgumentException and stops the loop, so earlier elements stay changed
   * and later ones are left untouched.
   */
  private void fixConsolidationHierarchy(List<OrganisationElementRepairUtil.ElementContainer> elementContainers,PresentationType presentationType) {
    Logger.debug(Text.valueOf("### start fixing consolidation hierarchy ###"));
    // This stamp is made before the loop and printed in the final log line, while each iteration
    // logs its own stamp taken when that element starts.
    TimeStamp commonStamp = new TimeStamp();

    for (int i = 0; i < elementContainers.size(); ++i) {
      TimeStamp stamp = new TimeStamp();
      OrganisationElementRepairUtil.ElementContainer container = elementContainers.get(i);
      OrganisationElement element = container.getElement();

      // identify all HIER elements which are affected by the issue with the affected hier-type
      if (container.hasInvalidReferenceChildSupportWithoutChildSupport()) {
        if (element instanceof ConsolidationUnitGroupReference) {
          PersistentConsolidationUnitGroupReference consoReference = (PersistentConsolidationUnitGroupReference) element;
          consoReference.repairHardHierarchyType(determineHierarchyType(consoReference));
        } else if (element instanceof PersistentBusinessUnitGroupReference) {
          PersistentBusinessUnitGroupReference businessReference = (PersistentBusinessUnitGroupReference) element;
          businessReference.repairHardHierarchyType(determineHierarchyType(businessReference));
        }
      }

      // repair the affected hier node by enforcing the affected presentation type
      applyReferenceStructure(element,presentationType);

      // The counter is one-based, so the third of ten elements logs (3/10).
      Logger.debug(TextBlock.safeValueOf(stamp + " - OID: " + element.getObjectID() + " repaired (" + (i+1) + "/" + elementContainers.size() + ")"));
    }

    Logger.debug(TextBlock.safeValueOf("### fixing complete - " + commonStamp + " ###"));
  }

  /**
   * Each of the four handled reference types gets the same two-step write. The current
   * referenceStructure entry is saved, the forced value is stored through setPanelData, and then
   * the saved value is stored back through a second setPanelData call, so the entry ends as it
   * began. Accounting area and business unit group references take the presentation type passed
   * in, whereas consolidation area and consolidation unit group references always get
   * PresentationType.NONE.
   */
  private void applyReferenceStructure(OrganisationElement orgEle,PresentationType fixedPresentationType) {
    if (orgEle instanceof PersistentAccountingAreaReference) {
      PersistentAccountingAreaReference accountingAreaReference = (PersistentAccountingAreaReference) orgEle;
      Map panelData = accountingAreaReference.getPanelData();
      PresentationType rd = (PresentationType) panelData.get("referenceStructure");
      panelData.put("referenceStructure",fixedPresentationType);
      accountingAreaReference.setPanelData(panelData);

      // The panel data is fetched again before restoring instead of reusing the first map, and if
      // the entry was absent, rd is null and null is what gets written back.
      Map panelData2 = accountingAreaReference.getPanelData();
      panelData2.put("referenceStructure",rd);
      accountingAreaReference.setPanelData(panelData2);

    } else if (orgEle instanceof PersistentBusinessUnitGroupReference) {
      PersistentBusinessUnitGroupReference businessReference = (PersistentBusinessUnitGroupReference) orgEle;
      Map panelData = businessReference.getPanelData();
      PresentationType rd = (PresentationType) panelData.get("referenceStructure");
      panelData.put("referenceStructure",fixedPresentationType);
      businessReference.setPanelData(panelData);

      Map panelData2 = businessReference.getPanelData();
      panelData2.put("referenceStructure",rd);
      businessReference.setPanelData(panelData2);

    } else if (orgEle instanceof PersistentConsolidationAreaReference) {
      PersistentConsolidationAreaReference consolidationAreaReference = (PersistentConsolidationAreaReference) orgEle;
      Map panelData = consolidationAreaReference.getPanelData();
      PresentationType rd = (PresentationType) panelData.get("referenceStructure");
      panelData.put("referenceStructure",PresentationType.NONE);
      consolidationAreaReference.setPanelData(panelData);

      Map panelData2 = consolidationAreaReference.getPanelData();
      panelData2.put("referenceStructure",rd);
      consolidationAreaReference.setPanelData(panelData2);

    } else if (orgEle instanceof PersistentConsolidationUnitGroupReference) {
      PersistentConsolidationUnitGroupReference consolidationUnitGroupReference = (PersistentConsolidationUnitGroupReference) orgEle;
      Map panelData = consolidationUnitGroupReference.getPanelData();
      PresentationType rd = (PresentationType) panelData.get("referenceStructure");
      panelData.put("referenceStructure",PresentationType.NONE);
      consolidationUnitGroupReference.setPanelData(panelData);

      Map panelData2 = consolidationUnitGroupReference.getPanelData();
      panelData2.put("referenceStructure",rd);
      consolidationUnitGroupReference.setPanelData(panelData2);

    } else {
      // should not happen
      throw new IllegalArgumentException("snh: " + (orgEle != null ? orgEle.getClass().getSimpleName() : null));
    }
  }

  /**
   * Returns NONE when the reference has no children, INDIVIDUAL as soon as any sortable child is a
   * FinancialUnitGroupIndividual, and PRIMARY otherwise. For example, one individual among other
   * children gives INDIVIDUAL, while children with no individual among them give PRIMARY.
   */
  private static <T_AREA extends ConsolidatableElement<T_AREA>, T_TARGET extends QuoteDependentReferenceTarget> HierarchyType determineHierarchyType(FinancialUnitGroupReference<T_AREA, T_TARGET> reference) {
    // Emptiness is tested through getChildIterator, while the scan below walks
    // getSortableChildren.
    if (!reference.getChildParentSupport().getChildIterator().hasNext()) {
      return HierarchyType.NONE;
    } else {
      Iterator childIterator = reference.getChildParentSupport().getSortableChildren().iterator();

      while(childIterator.hasNext()) {
        // Every child is cast to OrganisationElement before the type test.
        OrganisationElement e = (OrganisationElement)childIterator.next();
        if (e instanceof FinancialUnitGroupIndividual) {
          return HierarchyType.INDIVIDUAL;
        }
      }

      return HierarchyType.PRIMARY;
    }
  }
}
