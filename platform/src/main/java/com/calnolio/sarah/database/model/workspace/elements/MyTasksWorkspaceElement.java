/*
 * Describes the per-user task list workspace. It extends AbstractWorkspaceElement rather than the
 * permission-dependent base, so it has no getPermission, and its section is always built with the
 * visibility flag set to true.
 */
package com.calnolio.sarah.database.model.workspace.elements;


import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The workspace listing the tasks assigned to the current user; open to every user.
 */
public class MyTasksWorkspaceElement extends AbstractWorkspaceElement implements DefaultObjectGraphMember {

	/**
	 * Key the section is registered under; it is the first argument of
	 * ModelLocaleAdminSectionClass.
	 */
	public static final String SECTION_KEY = "myTasksSection_";

	/** A new element with its default name. */
	public MyTasksWorkspaceElement() {
		// Uses the same German name that getLegacyName returns.
		super(UIName.DE("Meine Aufgaben"));
	}

	public MyTasksWorkspaceElement(@NotNull NameData name) {
		super(name);
	}

	/** Reads the element written by getLNXMLElement. */
	public MyTasksWorkspaceElement(@NotNull LNElement element) {
		super(element);
	}

	public MyTasksWorkspaceElement(LogConstructorElement element) {
		super(element);
	}

	public MyTasksWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public UIName getLegacyName() {
		return UIName.DE("Meine Aufgaben");
	}

	@Override
	public byte getWorkspaceType() {
		// Fixed type code for this class; the watch and apps workspaces use 53 and 55.
		return 52;
	}

	@Override
	public SectionClass getSectionClass() {
		// The visibility flag is the literal true, with no SecurityManager lookup, so every user
		// sees the section. An empty media document gives a null description.
		return new ModelLocaleAdminSectionClass(SECTION_KEY, getNameData(), getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()),
				getSymbol(), "com.calnolio.sarah.client.sections.task.MyTasksSectionGenerator", true, true, getObjectID());
	}
}
