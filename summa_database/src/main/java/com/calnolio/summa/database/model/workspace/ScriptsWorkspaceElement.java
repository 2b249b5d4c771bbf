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
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Workspace element for the section built by ScriptSectionGenerator. Visibility follows
 * SHOW_SCRIPTS, and activity follows the PowerImport license flag.
 */
public class ScriptsWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable,
		DefaultObjectGraphMember {

	/**
	 * All instances share this description, and every script section class built here uses it.
	 */
	private static Data sectionDescription = (Data) UITextBlock.DE("Zeigt die Verwaltung der Skripte an.\n" +
			"Hier k\u00f6nnen Sie Skripte zur Verarbeitung von Daten konfigurieren und ausf\u00fchren.");

	private static int sequence = 0;


	@Override
	public SectionClass getSectionClass() {
		// FIBasis is not checked here, unlike the data import element, which needs both flags. A
		// PowerImport license without FIBasis still gives an active flag of true.
		boolean isPowerImportEnable = LicenseController.getInstance().getLicense().isPowerImport();
		return new ModelLocaleAdminSectionClass(
				"scriptSection_",
				getNameData(),
				sectionDescription,
				getSymbol(),
				"com.calnolio.summa.client.sections.script.sectiongenerator.ScriptSectionGenerator",
				SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.SHOW_SCRIPTS),
				isPowerImportEnable,
				getObjectID());
	}


	@NotNull
	@Override
	public Permission getPermission(boolean withStar) {
		// Same permission group as the SHOW_SCRIPTS check in getSectionClass. withStar is passed
		// on unchanged.
		return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.ScriptPermissions(), withStar);
	}

	/**
	 * Instantiates a new workspace element
	 *
	 * @param nameData the nameData defining several names for this element as shown in the GUI
	 */
	ScriptsWorkspaceElement(NameData nameData) {
		super(nameData);
		// Called after super(...), so it works on an element already built from the name data. The
		// log and snapshot constructors do not call it.
		handleDomainID();
	}

	/**
	 * Log (XML) constructor.
	 */
	ScriptsWorkspaceElement(LNElement logXMLRoot) {
		super(logXMLRoot);
		// Same order as the name data constructor: superclass set-up from the XML first, then this
		// call.
		handleDomainID();
	}


	@NotNull
	public UIName getLegacyName() {
		return UIName.DE("Skripte");
	}



	public byte getWorkspaceType() {
		// Type code for this workspace. No other workspace class in this package returns the same
		// value.
		return 32;
	}


	/**
	 * Instantiates a new workspace element from constructor element when modifications of the database are recorded.
	 * Convenience constructor.
	 *
	 * @param logData the constructor data from the logging engine
	 */
	public ScriptsWorkspaceElement(LogConstructorElement logData) {
		super(logData);
	}

	/**
	 * Instantiates a new element from snapshot data.
	 * Convenience constructor.
	 *
	 * @param snapshotData the snapshot data
	 */
	public ScriptsWorkspaceElement(InstanceConstructorElement snapshotData) {
		super(snapshotData);
	}
}
