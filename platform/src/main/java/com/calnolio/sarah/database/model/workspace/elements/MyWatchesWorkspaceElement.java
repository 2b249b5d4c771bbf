/*
 * Describes the per-user watch list workspace. Like the task workspace, it extends
 * AbstractWorkspaceElement without a permission, so its section is always built with the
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
 * The workspace listing the elements the current user watches; open to every user.
 */
public class MyWatchesWorkspaceElement extends AbstractWorkspaceElement implements DefaultObjectGraphMember {

	/**
	 * Key the section is registered under; it is the first argument of
	 * ModelLocaleAdminSectionClass.
	 */
	public static final String SECTION_KEY = "myWatchesSection_";

	/** A new element with its default name. */
	public MyWatchesWorkspaceElement() {
		// Uses the same German name that getLegacyName returns.
		super(UIName.DE("Meine Beobachtungen"));
	}

	public MyWatchesWorkspaceElement(@NotNull NameData name) {
		super(name);
	}

	/** Reads the element written by getLNXMLElement. */
	public MyWatchesWorkspaceElement(@NotNull LNElement element) {
		super(element);
	}

	public MyWatchesWorkspaceElement(LogConstructorElement element) {
		super(element);
	}

	public MyWatchesWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public UIName getLegacyName() {
		return UIName.DE("Meine Beobachtungen");
	}

	@Override
	public byte getWorkspaceType() {
		// Fixed type code for this class; the task workspace uses 52 and the apps workspace uses
		// 55.
		return 53;
	}

	@Override
	public SectionClass getSectionClass() {
		// The visibility flag is the literal true, so no permission is looked up. It shares the
		// task package of its generator with the task workspace. An empty media document gives a
		// null description.
		return new ModelLocaleAdminSectionClass(SECTION_KEY, getNameData(), getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()),
				getSymbol(), "com.calnolio.sarah.client.sections.task.MyWatchesSectionGenerator", true, true, getObjectID());
	}
}
