/*
 * Describes the workspace where attributes are managed, guarded by the attribute show and modify
 * permissions. Its constructors only name or restore the element through the superclass.
 * getSectionClass asks the current SecurityManager for the read permission to decide whether the
 * section is visible.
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
 * The workspace where the model's attributes are managed.
 */
public class AttributesWorkspaceElement extends AbstractPermissionDependentWorkspace implements DefaultObjectGraphMember {

	/**
	 * Key the section is registered under; it is the first argument of
	 * ModelLocaleAdminSectionClass.
	 */
	public static final String SECTION_KEY = "attributesSection_";

	/**
	 * There is no no-argument constructor, so a name must always be supplied.
	 */
	public AttributesWorkspaceElement(@NotNull NameData name) {
		super(name);
	}

	/** Reads the element written by getLNXMLElement. */
	public AttributesWorkspaceElement(@NotNull LNElement element) {
		super(element);
	}

	public AttributesWorkspaceElement(LogConstructorElement element) {
		super(element);
	}

	public AttributesWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public UIName getLegacyName() {
		// The name is the German singular "Attribute", not the workspace's display name.
		return UIName.DE("Attribute");
	}

	@Override
	public SectionClass getSectionClass() {
		// A null description stands for an empty media document. The generator class lives in a
		// different package tree from the sarah sections and is named by a string, so renames
		// aren't checked by the compiler. getWorkspaceType is not overridden here, so its value
		// comes from the superclass.
		return new ModelLocaleAdminSectionClass(SECTION_KEY, getNameData(), getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()),
				getSymbol(), "com.calnolio.summa.client.sections.accountview.sectiongenerator.AttributeModelSectionGenerator", com.calnolio.permission.SecurityManager.current().hasPermission(getPermission(false)), true, getObjectID());
	}

	/** The permission to see (write: false) or to change (write: true) the workspace. */
	@NotNull
	@Override
	public Permission getPermission(boolean write) {
		return write ? SarahPermissions.AttributePermissions.ModifyAttributes : SarahPermissions.AttributePermissions.ShowAttributes;
	}
}
