package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoriesWorkspaceRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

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
 * Workspace element for the section built by JournalSectionGenerator. Visibility follows
 * SHOW_JOURNAL of the booking permission group, and activity follows the FIBasis license flag.
 */
public class JournalWorkspaceElement extends AbstractPermissionDependentWorkspace
		implements PostingDirectoriesWorkspaceRQLCapable, DefaultObjectGraphMember {

	/**
	 * Public and shared by all instances. Every journal section class built here uses this text.
	 */
	public static Data JOURNAL_SECTION_DESCRIPTION =
			(Data) UIText.DE("Zeigt das Journal mit s\u00E4mtlichen Buchungen bzw. Planungsformularen eines Buchungskreises in einer Datenebene an.");

	private static int sequence = 0;


	/**
	 * Instantiates a new workspace element.
	 *
	 * @param nameData the nameData defining several names for this element as shown in the GUI
	 */
	public JournalWorkspaceElement(NameData nameData) {
		// Unlike the data import or scripts elements, neither this constructor nor the XML one
		// calls handleDomainID.
		super(nameData);
	}

	/**
	 * Log (XML) constructor.
	 */
	JournalWorkspaceElement(LNElement logXMLRoot) {
		super(logXMLRoot);
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public UIName getLegacyName() {
		return UIName.DE("Belege");
	}

	@Override
	public byte getWorkspaceType() {
		// Type code for this workspace. No other workspace class in this package returns the same
		// value.
		return 26;
	}

	@Override
	public SectionClass getSectionClass() {
		// Read again on every call, so a license change applies to the next section class built.
		final boolean editingMode = LicenseController.getInstance().getLicense().isFIBasis();
		return new ModelLocaleAdminSectionClass("journal", getNameData(), JOURNAL_SECTION_DESCRIPTION, getSymbol(),
				"com.calnolio.summa.client.sections.journal.sectiongenerator.JournalSectionGenerator",
				SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL),
				editingMode, getObjectID());
	}

	/**
	 * Instantiates a new workspace element from constructor element when modifications of the database are recorded.
	 * Convenience constructor.
	 *
	 * @param logData the constructor data from the logging engine
	 */
	public JournalWorkspaceElement(LogConstructorElement logData) {
		super(logData);
	}

	/**
	 * Instantiates a new element from snapshot data.
	 * Convenience constructor.
	 *
	 * @param snapshotData the snapshot data
	 */
	public JournalWorkspaceElement(InstanceConstructorElement snapshotData) {
		super(snapshotData);
	}

	@NotNull
	@Override
	public Permission getPermission(boolean withStar) {
		// SHOW_JOURNAL, checked in getSectionClass, belongs to this same BookingPermissions group.
		// withStar is passed on unchanged.
		return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.BookingPermissions(), withStar);
	}
}
