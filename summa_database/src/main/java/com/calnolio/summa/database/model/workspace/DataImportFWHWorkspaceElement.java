package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Workspace element for the section built by ImportWarehouseSectionGenerator. Whether it is shown
 * depends on the SHOW permission of the import permission group. Whether it is active depends on
 * two license flags.
 */
public class DataImportFWHWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable, DefaultObjectGraphMember {

	/**
	 * All instances share this description, and every section class built by getSectionClass uses
	 * it.
	 */
	private static Data sectionDescription = (Data) UITextBlock.DE("Zeigt die Konfiguration der ETL-Prozesse, Zuordnungstabellen und Kontenrahmen an.\n" +
			"Hier k\u00f6nnen Sie Datenquellen f\u00fcr den Import aus Vorsystemen konfigurieren.");

	private static int sequence = 0;


	@Override
	public SectionClass getSectionClass() {

		// Both license flags are read again on every call and nothing is cached. A changed license
		// therefore applies the next time the section class is built.
		boolean editingMode = LicenseController.getInstance().getLicense().isFIBasis();
		boolean isPowerImportEnabledInLicence = LicenseController.getInstance().getLicense().isPowerImport();
		Symbol symbol = getSymbol();
		boolean permission = SecurityManager.current().hasPermission(SummaPermissions.ImportFWHPermissions.SHOW);
		// The active flag needs both licenses. FIBasis true with PowerImport false gives false,
		// and so does PowerImport true with FIBasis false. The permission flag is passed
		// separately and does not depend on the license.
		return new ModelLocaleAdminSectionClass(
				"importFinancialWarehouseSection_",
				getNameData(),
				sectionDescription,
				symbol,
				"com.calnolio.summa.client.sections.importwarehouse.sectiongenerator.ImportWarehouseSectionGenerator",
				permission,
				editingMode && isPowerImportEnabledInLicence,
				getObjectID());
	}


	@NotNull
	@Override
	public Permission getPermission(boolean withStar) {
		// withStar is passed through unchanged. This is the same permission group whose SHOW flag
		// getSectionClass checks.
		return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.ImportFWHPermissions(), withStar);
	}

	/**
	 * Instantiates a new workspace element
	 *
	 * @param nameData the nameData defining several names for this element as shown in the GUI
	 */
	DataImportFWHWorkspaceElement(NameData nameData) {
		super(nameData);
		// Runs after the superclass has been set up from the name data. The log and snapshot
		// constructors below do not call it.
		handleDomainID();
	}

	/**
	 * Log (XML) constructor.
	 */
	DataImportFWHWorkspaceElement(LNElement logXMLRoot) {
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
	 * @see Workspace
	 */
	@NotNull
	public UIName getLegacyName() {
		return UIName.DE("Daten in das CalnoLio.Financial Warehouse importieren");
	}

	public byte getWorkspaceType() {
		// Type code for this workspace. Each workspace class in this package returns its own
		// value.
		return 30;
	}


	/**
	 * Instantiates a new workspace element from constructor element when modifications of the database are recorded.
	 * Convenience constructor.
	 *
	 * @param logData the constructor data from the logging engine
	 */
	public DataImportFWHWorkspaceElement(LogConstructorElement logData) {
		super(logData);
	}

	/**
	 * Instantiates a new element from snapshot data.
	 * Convenience constructor.
	 *
	 * @param snapshotData the snapshot data
	 */
	public DataImportFWHWorkspaceElement(InstanceConstructorElement snapshotData) {
		super(snapshotData);
	}
}
