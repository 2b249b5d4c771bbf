package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace providing access to the deviant fiscal years and periodicities management section.
 */
public class DeviantYearWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable, DefaultObjectGraphMember {

	/**
	 * All instances share this description, and every section class built here uses it.
	 */
	private static Data sectionDescription = (Data) UIText.DE("Zeigt die Verwaltung der abweichenden Wirtschaftsjahre und einstellbaren Periodizit\u00e4ten an.");

	private static int sequence = 0;


	@Override
	public SectionClass getSectionClass() {
		// Read again on every call. The active flag depends only on the FIBasis license flag, not
		// on the user's permission.
		boolean editingMode = LicenseController.getInstance().getLicense().isFIBasis();

		// Visibility comes from the periodicity show permission. A user without it gets false for
		// that flag even under an FIBasis license.
		return new ModelLocaleAdminSectionClass(
				"deviantYearSection_",
				getNameData(),
				sectionDescription,
				getSymbol(),
				"com.calnolio.summa.client.sections.accountview.sectiongenerator.PeriodModelSectionGenerator",
				SecurityManager.current().hasPermission(SarahPermissions.PeriodicityPermissions.ShowPeriodicitiesPermission),
				editingMode,
				getObjectID());
	}


	@NotNull
	@Override
	public Permission getPermission(boolean withStar) {
		// Same periodicity permission group as the visibility check in getSectionClass. withStar
		// is passed on unchanged.
		return PermissionUtil.getWorkspacePermissionFor(new SarahPermissions.PeriodicityPermissions(), withStar);
	}

	/**
	 * Instantiates a new workspace element
	 *
	 * @param nameData the nameData defining several names for this element as shown in the GUI
	 */
	DeviantYearWorkspaceElement(NameData nameData) {
		super(nameData);
		// Called after super(...), so it works on an element already built from the name data. The
		// log and snapshot constructors do not call it.
		handleDomainID();
	}

	/**
	 * Log (XML) constructor.
	 */
	DeviantYearWorkspaceElement(LNElement logXMLRoot) {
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
		return UIName.DE("Wirtschaftsjahre");
	}

	public byte getWorkspaceType() {
		// Type code for this workspace. No other workspace class in this package returns the same
		// value.
		return 44;
	}


	/**
	 * Instantiates a new workspace element from constructor element when modifications of the database are recorded.
	 * Convenience constructor.
	 *
	 * @param logData the constructor data from the logging engine
	 */
	public DeviantYearWorkspaceElement(LogConstructorElement logData) {
		super(logData);
	}

	/**
	 * Instantiates a new element from snapshot data.
	 * Convenience constructor.
	 *
	 * @param snapshotData the snapshot data
	 */
	public DeviantYearWorkspaceElement(InstanceConstructorElement snapshotData) {
		super(snapshotData);
	}
}
