package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.workspace.TransactionTypeWorkspaceElementRQLCapable;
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
 * A workspace providing access to the transaction types management section.
 */
public class TransactionTypeWorkspaceElement extends AbstractPermissionDependentWorkspace implements TransactionTypeWorkspaceElementRQLCapable,
		DefaultObjectGraphMember {

	/**
	 * All instances share this description, and every transaction type section class built here
	 * uses it.
	 */
	private static Data sectionDescription = (Data) UITextBlock.DE("Zeigt die Verwaltung der Bewegungsarten an.\nHier k\u00f6nnen Sie " +
			"Bewegungsarten anlegen, \u00e4ndern und l\u00f6schen.");

	private static int sequence = 0;


	@Override
	public SectionClass getSectionClass() {
		// Read again on every call. The active flag depends only on FIBasis, not on the user's
		// permission.
		boolean editingMode = LicenseController.getInstance().getLicense().isFIBasis();

		// Visibility comes from SHOW_TRANSACTION_TYPES. A user without it gets false for that flag
		// even under an FIBasis license.
		return new ModelLocaleAdminSectionClass(
				"transactionTypesSection_",
				getNameData(),
				sectionDescription,
				getSymbol(),
				"com.calnolio.summa.client.sections.transactiontype.sectiongenerator.TransactionTypeSectionGenerator",
				SecurityManager.current().hasPermission(SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES),
				editingMode,
				getObjectID());
	}


	@NotNull
	@Override
	public Permission getPermission(boolean withStar) {
		// Same permission group as the visibility check in getSectionClass. withStar is passed on
		// unchanged.
		return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.TransactionTypePermissions(), withStar);
	}

	/**
	 * Instantiates a new workspace element
	 *
	 * @param nameData the nameData defining several names for this element as shown in the GUI
	 */
	public TransactionTypeWorkspaceElement(NameData nameData) {
		// No handleDomainID call follows, unlike the data import, scripts, deviant year and
		// consolidation elements.
		super(nameData);
	}

	/**
	 * Log (XML) constructor.
	 */
	TransactionTypeWorkspaceElement(LNElement logXMLRoot) {
		super(logXMLRoot);
	}

	@NotNull
	public UIName getLegacyName() {
		// Fixed German name, the same whatever the current locale.
		return UIName.DE("Bewegungsarten");
	}

	public byte getWorkspaceType() {
		// Type code for this workspace. No other workspace class in this package returns the same
		// value.
		return 40;
	}

	/**
	 * Instantiates a new workspace element from constructor element when modifications of the database are recorded.
	 * Convenience constructor.
	 *
	 * @param logData the constructor data from the logging engine
	 */
	public TransactionTypeWorkspaceElement(LogConstructorElement logData) {
		super(logData);
	}

	/**
	 * Instantiates a new element from snapshot data.
	 * Convenience constructor.
	 *
	 * @param snapshotData the snapshot data
	 */
	public TransactionTypeWorkspaceElement(InstanceConstructorElement snapshotData) {
		super(snapshotData);
	}
}
