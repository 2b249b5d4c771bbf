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
 * The workspace listing the tasks assigned to users other than the current one; open to every user.
 */
public class UsersTasksWorkspaceElement extends AbstractWorkspaceElement implements DefaultObjectGraphMember {

	public static final String SECTION_KEY = "usersTasksSection_";

	/** A new element with its default name. */
	public UsersTasksWorkspaceElement() {
		super(UIName.DE("Aufgaben anderer Benutzer"));
	}

	public UsersTasksWorkspaceElement(@NotNull NameData name) {
		super(name);
	}

	/** Reads the element written by getLNXMLElement. */
	public UsersTasksWorkspaceElement(@NotNull LNElement element) {
		super(element);
	}

	public UsersTasksWorkspaceElement(LogConstructorElement element) {
		super(element);
	}

	public UsersTasksWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public UIName getLegacyName() {
		return UIName.DE("Aufgaben anderer Benutzer");
	}

	@Override
	public byte getWorkspaceType() {
		return 54;
	}

	@Override
	public SectionClass getSectionClass() {
		return new ModelLocaleAdminSectionClass(SECTION_KEY, getNameData(), getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()),
				getSymbol(), "com.calnolio.sarah.client.sections.task.UsersTasksSectionGenerator", true, true, getObjectID());
	}
}
