/*
 * A workspace element that opens a section listing the tasks assigned to a user chosen in that
 * section. It sets no type or section behaviour of its own beyond the type code and section class
 * built here, and its name and other data come from AbstractWorkspaceElement.
 */
package com.calnolio.sarah.database.model.task;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractWorkspaceElement;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The workspace listing the tasks assigned to a user chosen in its section; open to every user.
 */
public class TasksOfUsersModel extends AbstractWorkspaceElement implements DefaultObjectGraphMember {

	/**
	 * Passed as the key of the section class built by getSectionClass.
	 */
	public static final String SECTION_KEY = "tasksOfUsersSection_";

	public TasksOfUsersModel(@NotNull NameData name) {
		super(name);
	}

	/** Reads the element written by getLNXMLElement. */
	public TasksOfUsersModel(@NotNull LNElement element) {
		super(element);
	}

	public TasksOfUsersModel(LogConstructorElement element) {
		super(element);
	}

	public TasksOfUsersModel(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public UIName getLegacyName() {
		return UIName.DE("Aufgaben anderer Benutzer");
	}

	@Override
	public byte getWorkspaceType() {
		// The fixed type code returned for every instance of this element.
		return 54;
	}

	@Override
	public SectionClass getSectionClass() {
		// The media document's text becomes the section's description, and null is passed when the
		// document is empty. The section is identified by this element's object ID.
		return new ModelLocaleAdminSectionClass(SECTION_KEY, getNameData(), getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()),
				getSymbol(), "com.calnolio.sarah.client.sections.task.TasksOfUsersSectionGenerator", true, true, getObjectID());
	}
}
