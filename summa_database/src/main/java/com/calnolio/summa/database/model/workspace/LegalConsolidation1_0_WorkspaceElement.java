package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace providing access to the consolidation circle management section.
 */
public class LegalConsolidation1_0_WorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable,
		DefaultObjectGraphMember {

	/**
	 * All instances share this description, and every consolidation circle section uses it.
	 */
	private static Data sectionDescription = (Data) UITextBlock.DE("Zeigt die Verwaltung der Konsolidierungskreise an.\n" +
			"Hier k\u00f6nnen Sie Konsolidierungskreise sowie Konfigurationen f\u00fcr die assistentengesteuerte Konsolidierung anlegen," +
			" \u00e4ndern und l\u00f6schen.");

	private static int sequence = 0;


	@Override
	public SectionClass getSectionClass() {
		// Read again on every call, not cached.
		boolean editingMode = LicenseController.getInstance().getLicense().isFIBasis();

		// FIBasis must be present, plus at least one of FC1 or FC2. FIBasis with FC2 alone gives
		// true. FC1 and FC2 without FIBasis give false. FIBasis with neither gives false.
		boolean activeForLicence = editingMode
				&& (ConsolidatableElementServerUtil.isFC1Enabled() || ConsolidatableElementServerUtil.isFC2Enabled());

		// Visibility comes from SHOW_LEGAL_CONSOLIDATIONS, separate from the license result. A
		// permitted user can still get a section class whose active flag is false.
		return new ModelLocaleAdminSectionClass(
				"consolidationCircleSection_",
				getNameData(),
				sectionDescription,
				getSymbol(),
				"com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.sectiongenerator.ConsolidationCircleSectionGenerator",
				SecurityManager.current().hasPermission(SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS),
				activeForLicence,
				getObjectID());
	}


	@NotNull
	@Override
	public Permission getPermission(boolean withStar) {
		// Same permission group as the visibility check in getSectionClass. withStar is passed on
		// unchanged.
		return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.LegalConsolidationPermissions(), withStar);
	}

	/**
	 * Instantiates a new workspace element
	 *
	 * @param nameData the nameData defining several names for this element as shown in the GUI
	 */
	LegalConsolidation1_0_WorkspaceElement(NameData nameData) {
		super(nameData);
		// Called after super(...), so it works on an element already built from the name data. The
		// log and snapshot constructors do not call it.
		handleDomainID();
	}

	/**
	 * Log (XML) constructor.
	 */
	LegalConsolidation1_0_WorkspaceElement(LNElement logXMLRoot) {
		super(logXMLRoot);
		// Same order as the name data constructor: superclass set-up from the XML first, then this
		// call.
		handleDomainID();
	}

	/*
	This method is a default name for convenience. If this element contains user localized names,
	return the name for the current application locale. Otherwise just an English name is sufficient.
	There is no obligation to treat this method as a constant, dependent on the application locale.
	 */
	/**
	 * Gets a default name, the name used when loading old databases (when there could be only one name per element).
	 *
	 * @return a default name of this element, language dependent
	 * @see com.calnolio.sarah.database.model.workspace.Workspace
	 */
	@NotNull
	public UIName getLegacyName() {
		return UIName.DE("Konsolidierungskreise");
	}

	public byte getWorkspaceType() {
		// Type code for this workspace. No other workspace class in this package returns the same
		// value.
		return 33;
	}


	/**
	 * Instantiates a new workspace element from constructor element when modifications of the database are recorded.
	 * Convenience constructor.
	 *
	 * @param logData the constructor data from the logging engine
	 */
	public LegalConsolidation1_0_WorkspaceElement(LogConstructorElement logData) {
		super(logData);
	}

	/**
	 * Instantiates a new element from snapshot data.
	 * Convenience constructor.
	 *
	 * @param snapshotData the snapshot data
	 */
	public LegalConsolidation1_0_WorkspaceElement(InstanceConstructorElement snapshotData) {
		super(snapshotData);
	}
}
