/*
 * Represents the workspace that holds consolidation area elements. It tells the application frame
 * how to show that workspace: a German legacy label, a fixed workspace type code, a section
 * descriptor and a workspace permission. The description shown in the section is one static value
 * shared by every instance. The constructors only pass their input on to the superclass, so
 * creation and restoration follow the superclass rules.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaElementWorkspaceElementRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class ConsolidationAreaElementWorkspaceElement extends AbstractPermissionDependentWorkspace
	implements ConsolidationAreaElementWorkspaceElementRQLCapable, DefaultObjectGraphMember {

	/**
	 * Shared by all instances and starting as Text.NIL; both getSectionClass and getDescription
	 * read this same static value, so a change here shows up in every workspace of this type.
	 */
	private static Data description = Text.NIL;
	private static int revision = 0;

	/**
	 * Each constructor only forwards to the superclass: this one builds from name data, and the
	 * others restore from an XML element, a log constructor element or an instance constructor
	 * element.
	 */
	public ConsolidationAreaElementWorkspaceElement(NameData nameData) {
		super(nameData);
	}

	public ConsolidationAreaElementWorkspaceElement(LNElement aELement) {
		super(aELement);
	}

	@Override
	@NotNull
	public UIName getLegacyName() {
		return UIName.DE("Konzerne");
	}

	@Override
	public SectionClass getSectionClass() {
		// A new descriptor is built on every call, so the show-area permission of the current
		// security manager and the license's consolidation flag are read at call time and are
		// never cached on the instance.
		return new ModelLocaleAdminSectionClass(
			"_consolidatableElementHolderElement_",
			getNameData(),
			description,
			getSymbol(),
			"com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.ConsolidationAreaElementSectionGenerator",
			com.calnolio.permission.SecurityManager.current().hasPermission(
				SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA),
			LicenseController.getInstance().getLicense().isFIConsolidation_2_Enabled(),
			getObjectID()
		);
	}

	@Override
	public byte getWorkspaceType() {
		return 34;
	}

	@NotNull
	@Override
	public Permission getPermission(final boolean isServer) {
		// Passes a fresh permission group object and the server flag to PermissionUtil, which
		// works out the workspace permission.
		return PermissionUtil.getWorkspacePermissionFor(
			new SummaPermissions.ConsolidatonAreaPermissions(),
			isServer
		);
	}

	@NotNull
	public static Data getDescription() {
		return description;
	}

	public ConsolidationAreaElementWorkspaceElement(LogConstructorElement element) {
		super(element);
	}

	public ConsolidationAreaElementWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}
}
