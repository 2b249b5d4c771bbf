package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.database.model.workspace.rql.TimeLevelWorkspaceRQLElement;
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
 * A workspace providing access to the time levels management section.
 */
public class TimeLevelWorkspaceElement extends AbstractPermissionDependentWorkspace implements TimeLevelWorkspaceRQLElement,
		DefaultObjectGraphMember {

	/**
	 * All instances share this description, and every time level section class built here uses it.
	 */
	private static Data sectionDescription = (Data) UITextBlock.DE("Zeigt die Verwaltung der Datenebenen an.\nHier k\u00f6nnen Sie " +
			"neue Plan-Datenebenen anlegen, \u00e4ndern, l\u00f6schen und mit den Ist-Zahlen synchronisieren. Dar\u00fcber hinaus k\u00f6nnen Sie einzelne " +
			"Buchungsmonate im Ist sowie ganze Plan-Datenebenen schlie\u00dfen, so dass diese gegen \u00c4nderungen gesch\u00fctzt sind.");

	private static int sequence = 0;


	@Override
	public SectionClass getSectionClass() {
		// Read again on every call. The active flag depends only on FIBasis, not on the user's
		// permission.
		boolean editingMode = LicenseController.getInstance().getLicense().isFIBasis();

		// Visibility comes from SHOW_TIME_LEVELS. A user without it gets false for that flag even
		// under an FIBasis license.
		return new ModelLocaleAdminSectionClass(
				"timeLevelSection_",
				getNameData(),
				sectionDescription,
				getSymbol(),
				"com.calnolio.summa.client.sections.timelevel.sectiongenerator.TimeLevelSectionGenerator",
				SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS),
				editingMode,
				getObjectID());
	}


	@NotNull
	@Override
	public Permission getPermission(boolean withStar) {
		// Same permission group as the visibility check in getSectionClass. withStar is passed on
		// unchanged.
		return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.TimeLevelPermissions(), withStar);
	}

	/**
	 * Instantiates a new workspace element
	 *
	 * @param nameData the nameData defining several names for this element as shown in the GUI
	 */
	public TimeLevelWorkspaceElement(NameData nameData) {
		// No handleDomainID call follows, unlike the data import, scripts, deviant year and
		// consolidation elements.
		super(nameData);
	}

	/**
	 * Log (XML) constructor.
	 */
	TimeLevelWorkspaceElement(LNElement logXMLRoot) {
		super(logXMLRoot);
	}

	@NotNull
	public UIName getLegacyName() {
		// Fixed German name, the same whatever the current locale.
		return UIName.DE("Datenebenen");
	}

	public byte getWorkspaceType() {
		// Type code for this workspace. No other workspace class in this package returns the same
		// value.
		return 38;
	}

	/**
	 * Instantiates a new workspace element from constructor element when modifications of the database are recorded.
	 * Convenience constructor.
	 *
	 * @param logData the constructor data from the logging engine
	 */
	public TimeLevelWorkspaceElement(LogConstructorElement logData) {
		super(logData);
	}

	/**
	 * Instantiates a new element from snapshot data.
	 * Convenience constructor.
	 *
	 * @param snapshotData the snapshot data
	 */
	public TimeLevelWorkspaceElement(InstanceConstructorElement snapshotData) {
		super(snapshotData);
	}
}
