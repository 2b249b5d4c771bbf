/*
 * Lists and resolves ledger groups as REST resources, one per general ledger. Reading walks every
 * general ledger workspace, skips statistic books and ledgers without section read access, and
 * writes a freshly built AccountHierarchyGroup for each remaining ledger. Child lookup resolves a
 * path segment through the financial position model manager and lifts a sub ledger to its general
 * ledger, so both address the same group. Groups are not stored; each request wraps the ledger
 * anew.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message._FinancialPositionModelGroupRQLManager;

import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

public final class FinancialPositionModelGroupRQLManager
	extends AbstractDynamicRQLResourceManager<FinancialPositionModel>
	implements LicenseModuleCheckerCapable, FinancialPositionModelStructureWritePermissionable, DefaultObjectGraphMember {

	public static String ID = FinancialPositionModelGroupRQLManager.class.getSimpleName();
	private static int zeroIndex = 0;
	
	public FinancialPositionModelGroupRQLManager() {
		super("QM");
	}

	public void checkLicenseModule() {
		final LicenseModule sectionHierarchy = LicenseModule.FI_BASIS;
		// Access requires the FI_BASIS module in the current license; without it an
		// IllegalUserActionException is raised with the module's technical name filled into the
		// message.
		if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(sectionHierarchy)) {
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um die Gruppierungen der Hauptbücher inkl. der Nebenbücher verwenden zu können!")
					.param("%1", (Data) sectionHierarchy.getTechnicalName()).build());
		}

	}

	@Read
	public void read(_FinancialPositionModelGroupRQLManager.Read message) {

		/* Fetch all General ledgers. */
		SummaRoot.current().getWorkspaceManager().getAllWorkspaces(GeneralLedger.class).stream()
			.filter(ledger -> !ledger.isStatisticBook())
			.filter(FinancialPositionModelRQLCapable::hasSectionReadAccess)
			.forEach(ledgerWriter(message));
	}

	/**
	 * Each call of the returned consumer sets one group on the message and writes it, so one row
	 * is emitted per accepted ledger, in stream order.
	 */
	private Consumer<GeneralLedger> ledgerWriter(_FinancialPositionModelGroupRQLManager.Read message) {
		return ledger -> {
			message.setFinancialPositionModelGroupRQLCapable(new AccountHierarchyGroup(ledger));
			message.write();
		};
	}

	/**
	 * Returns the static ID, which is the simple class name of this manager.
	 */
	public String getIdentificationName() {

		return ID;
	}

	@Child
	public FinancialPositionModelGroupRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
		FinancialPositionModel ledger = (FinancialPositionModel) SummaRoot.current().getRestFinancialPositionModelManager().readResource(pathSegment, this);
	    // A segment naming a sub ledger yields the group of its general ledger, which matches the
	    // group's own path segment, since that segment encodes the general ledger's domain ID.
	    if (ledger instanceof SubLedger) {
			ledger = ((SubLedger) ledger).getGeneralLedger();
		}
		return new AccountHierarchyGroup((GeneralLedger) ledger);
	}

	public FinancialPositionModelGroupRQLManager(final LogConstructorElement element) {
		super(element);
	}

	public FinancialPositionModelGroupRQLManager(final InstanceConstructorElement element) {
		super(element);
	}
}
