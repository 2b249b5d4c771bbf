/*
 * Manages the default business unit of an accounting area: setting it after checks, exposing it to
 * tree nodes and profit center containers, and writing and reading it as XML. When the default is
 * the area's only unit, it is written embedded as a "defaultProfitCenter" child. Otherwise only
 * its object id is written, as the "defaultBalanceProfitCenterOID" attribute. doHandleInitByXML
 * reads both forms. Clearing the default is refused while the business unit iterator yields more
 * than one distinct unit, or while any time level's journal for this area holds form business
 * events that need a cost center.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.form.FormBusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.financialunitsupport.AbstractFinancialUnitSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.modelutil.SummaXMLSequences;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountingAreaFinancialUnitSupport extends AbstractFinancialUnitSupport<PersistentBusinessUnit> implements DefaultObjectGraphMember {

	// --- fields

	private static int staticInstanceCount = 0;




	// --- constructors

	public AccountingAreaFinancialUnitSupport(@NotNull PersistentAccountingArea owner) {
		super(owner);
	}

	public AccountingAreaFinancialUnitSupport(@NotNull PersistentAccountingArea owner, @NotNull LNElement xml) {
		super(owner, xml);
	}

	


	// --- instance methods

	@Override
	public @Nullable PersistentBusinessUnit getDefaultFinancialUnit() {
		return super.getDefaultFinancialUnit();
	}

	public void fillTreeDataNode(@NotNull FinancialAreaTreeDataNode n) {
		PersistentBusinessUnit defaultProfitCenter = getDefaultFinancialUnit();
		// The tree node gets the default's id only when other business units exist, so an area
		// holding just its default unit shows none.
		if (defaultProfitCenter == null || isOnlyDefaultUnit()) {
			return;
		}

		n.setDefaultProfitCenterOID(defaultProfitCenter.getObjectID());
	}	

	@Override
	public void setFinancialUnit(PersistentBusinessUnit newDefaultUnit, boolean force) {
		PersistentBusinessUnit oldPC = getDefaultFinancialUnit();
		// Setting the current unit again, or null when there is already none, returns before any
		// check runs.
		if (Util.equals(oldPC, newDefaultUnit)) {
			return;
		}

		if (newDefaultUnit == null) {
			// The units are collected into a set, so duplicates count once; with two or more
			// distinct units, clearing the default fails with a NullPointerException.
			if (IteratorUtil.buildSet(getOwner().getBusinessUnitIterator()).size() > 1) {
				throw new NullPointerException("DefaultPC cannot be set to null!");
			}
		}

		if (newDefaultUnit == null) {
			// Even with at most one unit left, clearing is blocked by journal events that still
			// need a cost center.
			checkCanRemoveLastCostCenter();
		}

		// A non-null unit must belong to this area, otherwise an IllegalUserActionException naming
		// the unit and the area is thrown.
		if (newDefaultUnit != null && !newDefaultUnit.getFinancialArea().equals(getOwner())) {
			throw new IllegalUserActionException(UIText.textDE("Die Kostenstelle '%1' gehört nicht diesem Buchungskreis (%2) an.").param("%1", newDefaultUnit.getName()).param("%2", getOwner().getName()) .build());
		}
		// The inherited setter is reached only after every check above has passed.
		super.setFinancialUnit(newDefaultUnit, force);
	}

	@Override
	public @NotNull DefaultProfitCenterContainer createDefaultProfitCenterContainer(boolean withNameCheck, boolean profitCenterEditable) {
		// There are three cases: no default, a default that is the only unit and so is shown
		// disabled, or a default among other units that is shown enabled together with the owner's
		// book-balance flag and the editable setting.
		PersistentBusinessUnit defaultProfitCenter = getDefaultFinancialUnit();
		if (defaultProfitCenter == null) {
			return DefaultProfitCenterContainer.createForNoProfitCenter(withNameCheck);
		} else if (isOnlyDefaultUnit()) {
			return DefaultProfitCenterContainer.createForDisabledProfitCenter(defaultProfitCenter.createIdentifiableView(), withNameCheck);
		} else {
			return DefaultProfitCenterContainer.createForEnabledProfitCenter(getOwner().isBookBalanceProfitCenterSpecific(), defaultProfitCenter.createIdentifiableView(), profitCenterEditable, withNameCheck);
		}
	}

	@Override
	protected PersistentAccountingArea getOwner() {
		return (PersistentAccountingArea) super.getOwner();
	}


	// --- package internal

	// True if a default unit exists and the owner has no further business units
	boolean isOnlyDefaultUnit() {
		// When no default exists this is false, whatever the iterator holds.
		return getDefaultFinancialUnit() != null && !getOwner().getBusinessUnitIterator().hasNext();
	}


	private void checkCanRemoveLastCostCenter() {
		// compute offending events

		List<FormBusinessEvent> offendingEvents = new ArrayList<FormBusinessEvent>();
		// Every time level from getTimeLevelIterator(false) is scanned, along with this area's
		// journal in it; only form business events that report needing at least one cost center
		// are collected.
		for (Iterator<TimeLevel> timeLevels = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false); timeLevels.hasNext();) {
			TimeLevel timeLevel = timeLevels.next();
			for (Iterator<? extends BusinessEvent> events = timeLevel.getJournal(getOwner()).getBusinessEvents(); events.hasNext();) {
				BusinessEvent currentEvent = events.next();
				if (currentEvent instanceof FormBusinessEvent) {
					FormBusinessEvent currentFormBusinessEvent = (FormBusinessEvent) currentEvent;
					if (currentFormBusinessEvent.needsAtLeastOneCostCenter()) {
						offendingEvents.add(currentFormBusinessEvent);
					}
				}
			}
		}


		if (!offendingEvents.isEmpty()) {
			// construct exception text

			final UITextBlockGlobalBuilder t = UITextBlockGlobalBuilder.create();
			t.append(UIText.DE("Die letzte Kostenstelle kann nicht gelöscht werden, da noch Kostenstellenformulare existieren:"));

			// At most ten events are listed. For example, 13 offending events give ten lines
			// followed by "und 3 weitere", while 11 give ten lines followed by "und ein weiteres".
			for (int i = 0; i < Math.min(10, offendingEvents.size()); ++i) {
				FormBusinessEvent event = offendingEvents.get(i);
				t.append("\n - ") .append(event.getNameData()) .append(" (") .append(event.getJournal().toString()) .append(")");
			}
			if (offendingEvents.size() > 10) {
				t.append("\n ... ").append(UIText.iif(offendingEvents.size() - 10 == 1).thenDE("und ein weiteres").otherwise("und %1 weitere").param("%1", offendingEvents.size() - 10).build());
			}

			// throw what is needed

			throw new IllegalUserActionException(t.toUITextBlock());
		}	
	}


	@Override
	protected void doHandleInitByXML(LNElement e) {
		PersistentAccountingArea ba = getOwner();

		// This is the embedded form: the default unit is rebuilt from the child element and
		// attached to this area.
		if (e.getChild("defaultProfitCenter") != null) {
			LNElement defaultProfitCenterElement = e.getChild("defaultProfitCenter");
			if (defaultProfitCenterElement != null) {
				PersistentBusinessUnit defaultPC = new PersistentBusinessUnit(defaultProfitCenterElement);
				// The parent is set before the unit is registered as the area's default.
				defaultPC.getChildParentSupport().setParent(ba);
				ba.setDefaultBusinessUnit(defaultPC);

				// References are not notified here; they learn of the default as an added child
				// only when the organisation element sequence's finalizer runs.
				SummaXMLSequences.OrganisationElementXMLSequence.currentFinalizer().addFinalizer(new XMLImportIdentifiableFinalizer<Identifiable>(ba) {

					@Override
					protected void run(Identifiable targetEntity) {

						for (OrganisationElementReference tempRefBase : ((PersistentAccountingArea) targetEntity).getReferences()) {
							AccountingAreaReference ref = (AccountingAreaReference) tempRefBase;
							ref.targetChildAdd((AccountingAreaElement) ba.getDefaultProfitCenter());
						}						
					}
				});
			}	
		}
		else {
			// This is the id form: the default is looked up by object id from the restore context.
			// If neither the child nor the attribute is present, the default stays as it is.
			if (XMLUtil.containsAttribute(e, "defaultBalanceProfitCenterOID")) {	
				ba.setDefaultBusinessUnit(
						(BusinessUnit) XMLRestoreContext.getIdentifiableThrowRuntimeException(
								XMLRestoreContext.getObjectID(e, "defaultBalanceProfitCenterOID")));
			}
		}
	}

	@Override
	public LNElement getXMLElement(String tagName) {
		LNElement result = new LNElement(tagName);
		PersistentBusinessUnit defaultPC = getDefaultFinancialUnit();
		// isOnlyDefaultUnit being true guarantees that defaultPC is non-null here, and in that
		// case the id attribute is never written.
		if (isOnlyDefaultUnit()) {
			result.addChild(defaultPC.getLNXMLElement("defaultProfitCenter"));
			return result;
		}

		// With no default, the returned element is empty.
		if (defaultPC != null) { 
			result.setAttribute("defaultBalanceProfitCenterOID",
					XMLUtil.toString(defaultPC.getObjectID()));
		}

		return result;
	}

	@Override
	protected XMLImportFinalizer getWorkspaceFinalizer() {
		// Workspace-level finalizers come from the accounting area sequence, unlike the
		// organisation element sequence used during the embedded import.
		return SummaXMLSequences.AccountingAreaXMLSequence.currentFinalizer();
	}

	// --- standard IMDB file constructors
	public AccountingAreaFinancialUnitSupport(LogConstructorElement e) {
		// These two constructors rebuild the object from the IMDB log or snapshot, without an
		// owner argument.
		super(e);
	}

	public AccountingAreaFinancialUnitSupport(InstanceConstructorElement e) {
		super(e);
	}

}
