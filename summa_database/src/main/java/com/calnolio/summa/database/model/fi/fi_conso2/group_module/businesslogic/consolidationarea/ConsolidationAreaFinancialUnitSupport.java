/*
 * Holds the default consolidation unit of a consolidation area and stores it as an object ID in
 * XML. initDefaultConsolidationUnit builds the unit through GroupModuleFactory for the owning
 * area. getXMLElement writes the unit's ID under defaultFinancialUnitOID, and doHandleInitByXML
 * resolves it back through XMLRestoreContext, also accepting the attribute name
 * defaultConsolidationUnitOID. The default profit-center container is built from the owner's
 * book-balance setting and a view of the default unit.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.financialunitsupport.AbstractFinancialUnitSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.modelutil.SummaXMLSequences;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class ConsolidationAreaFinancialUnitSupport extends AbstractFinancialUnitSupport<PersistentConsolidationUnit> implements DefaultObjectGraphMember {

	public ConsolidationAreaFinancialUnitSupport(@NotNull PersistentConsolidationArea owner) {
		super(owner);
	}

	public ConsolidationAreaFinancialUnitSupport(@NotNull PersistentConsolidationArea owner, @NotNull LNElement xml) {
		super(owner, xml);
	}

	@Override
	protected PersistentConsolidationArea getOwner() {
		// The cast holds for instances built through the owner-taking constructors, which accept
		// only a PersistentConsolidationArea.
		return (PersistentConsolidationArea) super.getOwner();
	}

	public void initDefaultConsolidationUnit(@NotNull NameData nameData, @NotNull PersistentConsolidationDimensionElement dimensionElement) {
		// The new unit is created for this support's owner and the given dimension element, then
		// set as the financial unit.
		setFinancialUnit(GroupModuleFactory.createConsolidationUnit(nameData, getOwner(), dimensionElement), false);
	}

	@Override
	@NotNull
	public DefaultProfitCenterContainer createDefaultProfitCenterContainer(boolean withRetainedEarningsProfitCenter,
	                                                                       boolean withFinancialInstrumentsHfT) {
		return DefaultProfitCenterContainer.createForEnabledProfitCenter(this.getOwner().isBookBalanceProfitCenterSpecific(),
				this.getDefaultFinancialUnit().createIdentifiableView(),
				withFinancialInstrumentsHfT,
				withRetainedEarningsProfitCenter);
	}

	@Override
	public LNElement getXMLElement(String tagName) {
		final LNElement result = new LNElement(tagName);
		// Only the default unit's object ID is written, and always under defaultFinancialUnitOID,
		// whichever attribute name the element was originally read from.
		result.setAttribute("defaultFinancialUnitOID",
				XMLUtil.toString(this.getDefaultFinancialUnit().getObjectID()));
		return result;
	}

	@Override
	protected void doHandleInitByXML(LNElement xml) {
		PersistentConsolidationUnit defaultFinancialUnit;
		// defaultConsolidationUnitOID is checked first, so it wins when both attributes are
		// present. An element with neither attribute cannot be restored and fails with
		// IllegalStateException naming the owner class.
		if (XMLUtil.containsAttribute(xml, "defaultConsolidationUnitOID")) {
			defaultFinancialUnit = (PersistentConsolidationUnit) XMLRestoreContext.getIdentifiableThrowRuntimeException(xml, "defaultConsolidationUnitOID");
			this.setFinancialUnit(defaultFinancialUnit, false);
		} else if (XMLUtil.containsAttribute(xml, "defaultFinancialUnitOID")) {
			defaultFinancialUnit = (PersistentConsolidationUnit) XMLRestoreContext.getIdentifiableThrowRuntimeException(xml, "defaultFinancialUnitOID");
			this.setFinancialUnit(defaultFinancialUnit, false);
		} else {
			throw new IllegalStateException("snh: no object-id found for default financial-unit! owner-type was: " + this.getOwner().getClass().getName());
		}
	}

	@Override
	protected XMLImportFinalizer getWorkspaceFinalizer() {
		// The finalizer is looked up from the consolidation-area XML sequence at call time and is
		// not stored here.
		return SummaXMLSequences.ConsolidationAreaXMLSequence.currentFinalizer();
	}

	/**
	 * Persistence constructors hand the element straight to the superclass.
	 */
	public ConsolidationAreaFinancialUnitSupport(LogConstructorElement element) {
		super(element);
	}

	public ConsolidationAreaFinancialUnitSupport(InstanceConstructorElement element) {
		super(element);
	}
}
