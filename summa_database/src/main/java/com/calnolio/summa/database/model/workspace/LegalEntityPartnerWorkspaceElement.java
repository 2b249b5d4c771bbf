package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.workspace.rql.LegalEntityPartnerWorkspaceRQLCapable;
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
 * A workspace providing access to the partner management section.
 */
public class LegalEntityPartnerWorkspaceElement extends AbstractPermissionDependentWorkspace
		implements LegalEntityPartnerWorkspaceRQLCapable, DefaultObjectGraphMember {


	/**
	 * All instances share this description, and every partner section class built here uses it.
	 */
	private static Data sectionDescription = (Data) UITextBlock.DE("Zeigt die Verwaltung der Partner an.\n" +
			"Hier k\u00f6nnen Sie Partner anlegen, \u00e4ndern und l\u00f6schen.");

	private static int sequence = 0;


	/**
	 * No license flag is checked here. Both the permission and the partner dimension state of the
	 * current SummaRoot are read on every call. Enabling or disabling the dimension therefore
	 * applies to the next section class built.
	 */
	@Override
	public SectionClass getSectionClass() {
		// only enabled when the partner dimension is active
		return new ModelLocaleAdminSectionClass(
				"legalEntityPartnerSection_",
				getNameData(),
				sectionDescription,
				getSymbol(),
				"com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.partner.LegalEntityPartnerSectionGenerator",
				SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER),
				SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled(), getObjectID());
	}


	@NotNull
	@Override
	public Permission getPermission(boolean withStar) {
		// Same permission group as the visibility check in getSectionClass. withStar is passed on
		// unchanged.
		return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.LegalEntityPartnerPermissions(), withStar);
	}

	/**
	 * Instantiates a new workspace element
	 *
	 * @param nameData the nameData defining several names for this element as shown in the GUI
	 */
	public LegalEntityPartnerWorkspaceElement(NameData nameData) {
		// No handleDomainID call follows, unlike the data import, scripts, deviant year and
		// consolidation elements.
		super(nameData);
	}

	/**
	 * Log (XML) constructor.
	 */
	LegalEntityPartnerWorkspaceElement(LNElement logXMLRoot) {
		super(logXMLRoot);
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	public UIName getLegacyName() {
		// Fixed German name, the same whatever the current locale.
		return UIName.DE("Partner (DE:MZ)");
	}

	@Override
	public byte getWorkspaceType() {
		// Type code for this workspace. No other workspace class in this package returns the same
		// value.
		return 37;
	}


	/**
	 * Instantiates a new workspace element from constructor element when modifications of the database are recorded.
	 * Convenience constructor.
	 *
	 * @param logData the constructor data from the logging engine
	 */
	public LegalEntityPartnerWorkspaceElement(LogConstructorElement logData) {
		super(logData);
	}

	/**
	 * Instantiates a new element from snapshot data.
	 * Convenience constructor.
	 *
	 * @param snapshotData the snapshot data
	 */
	public LegalEntityPartnerWorkspaceElement(InstanceConstructorElement snapshotData) {
		super(snapshotData);
	}
}
