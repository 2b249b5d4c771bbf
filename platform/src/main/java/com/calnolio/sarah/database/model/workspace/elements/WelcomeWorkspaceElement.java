/*
 * Describes the start workspace. It is a plain AbstractWorkspaceElement with no permission, so
 * getSectionClass always passes true as the visibility flag.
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
 * The start workspace shown after login; open to every user.
 */
public class WelcomeWorkspaceElement extends AbstractWorkspaceElement implements DefaultObjectGraphMember {

	/**
	 * Unlike the other section keys here, this one has no trailing underscore.
	 */
	public static final String SECTION_KEY = "welcomeSection";

	/**
	 * There is no no-argument constructor, so a name must be supplied.
	 */
	public WelcomeWorkspaceElement(@NotNull NameData name) {
		super(name);
	}

	/** Reads the element written by getLNXMLElement. */
	public WelcomeWorkspaceElement(@NotNull LNElement element) {
		super(element);
	}

	public WelcomeWorkspaceElement(LogConstructorElement element) {
		super(element);
	}

	public WelcomeWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public UIName getLegacyName() {
		// The legacy name is the German "Start".
		return UIName.DE("Start");
	}

	@Override
	public SectionClass getSectionClass() {
		// A null description stands for an empty media document. getWorkspaceType is not
		// overridden, so its value comes from the superclass.
		return new ModelLocaleAdminSectionClass(SECTION_KEY, getNameData(), getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()),
				getSymbol(), "com.calnolio.sarah.client.sections.welcome.WelcomeSectionGenerator", true, true, getObjectID());
	}
}
