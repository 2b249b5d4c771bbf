/*
 * Describes the apps workspace as a permission-dependent element of the workspace tree. Each
 * constructor either names the element or restores it from an XML element, a log entry or an
 * instance snapshot, and all of them pass straight to the superclass. getSectionClass builds the
 * client section description from the name, media document, symbol and object ID kept by the
 * superclass. It sets the visibility flag by asking the current SecurityManager whether
 * getPermission(false) is held.
 */
package com.calnolio.sarah.database.model.workspace.elements;

import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;

import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The workspace with the model's blueprints and apps.
 */
public class AppsWorkspaceElement extends AbstractPermissionDependentWorkspace implements DefaultObjectGraphMember {

	/**
	 * Key the section is registered under; it is the first argument of
	 * ModelLocaleAdminSectionClass.
	 */
	public static final String SECTION_KEY = "appsSection_";

	/** A new element with its default name. */
	public AppsWorkspaceElement() {
		// Same German name that getLegacyName returns, so a new element starts out with its legacy
		// name.
		super(UIName.DE("Apps"));
	}

	public AppsWorkspaceElement(@NotNull NameData name) {
		super(name);
	}

	/** Reads the element written by getLNXMLElement. */
	public AppsWorkspaceElement(@NotNull LNElement element) {
		super(element);
	}

	public AppsWorkspaceElement(LogConstructorElement element) {
		super(element);
	}

	public AppsWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public UIName getLegacyName() {
		return UIName.DE("Apps");
	}

	@Override
	public byte getWorkspaceType() {
		// Fixed type code for this class; the task and watch workspaces return 52 and 53.
		return 55;
	}

	@Override
	public SectionClass getSectionClass() {
		// An empty media document gives a null description, otherwise its text becomes a German UI
		// name. The generator is named by a string, so the compiler won't catch a renamed class.
		// The read permission is checked anew on every call, in the current security context.
		return new ModelLocaleAdminSectionClass(SECTION_KEY, getNameData(), getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()),
				getSymbol(), "com.calnolio.sarah.client.sections.apps.AppsSectionGenerator", com.calnolio.permission.SecurityManager.current().hasPermission(getPermission(false)), true, getObjectID());
	}

	/** The permission to see (write: false) or to change (write: true) the workspace. */
	@NotNull
	@Override
	public Permission getPermission(boolean write) {
		return write ? SarahPermissions.AppsPermissions.MODIFY_APPS : SarahPermissions.AppsPermissions.SHOW_APPS;
	}
}
