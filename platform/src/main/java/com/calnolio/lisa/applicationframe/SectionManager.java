package com.calnolio.lisa.applicationframe;

import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.beans.VetoableChangeFacade;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the sections of a container by key and knows which one is shown. Listeners may veto a change of the shown
 * section (property {@link #CURRENT_SECTION}), e.g. while the current one has unsaved changes.
 */
public class SectionManager {

	public static final String CURRENT_SECTION = "currentSection";

	private final Map<String, Section> sections = new LinkedHashMap<>();
	private final VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);
	private final VetoableChangeFacade vetoableChangeFacade = new VetoableChangeFacade(vetoableChangeSupport);
	private Section currentSection;

	public void addSection(@NotNull Section section) {
		sections.put(section.getKey(), section);
	}

	@Nullable
	public Section getSection(String key) {
		return sections.get(key);
	}

	private final Map<String, com.calnolio.lisa.applicationframe.section.SectionClass> sectionClasses = new LinkedHashMap<>();

	/** Remembers what kind of section the key opens (e.g. the tree section of a workspace element). */
	public void registerSectionClass(@NotNull com.calnolio.lisa.applicationframe.section.SectionClass sectionClass) {
		sectionClasses.put(sectionClass.getKey(), sectionClass);
	}

	/** The kind of section the key opens; null if none was registered for it. */
	@Nullable
	public com.calnolio.lisa.applicationframe.section.SectionClass getSectionClass(@NotNull String key) {
		return sectionClasses.get(key);
	}

	/** Shows the section of a key in the container, building it where needed; false if it knows none of the key. */
	@Nullable
	private Predicate<String> sectionOpener;

	/** Lets the container show the sections loaded (see {@link #loadSection}), as if the user had opened them. */
	public void setSectionOpener(@Nullable Predicate<String> sectionOpener) {
		this.sectionOpener = sectionOpener;
	}

	@Nullable
	public Section getCurrentSection() {
		return currentSection;
	}

	/** Shows the given section (null: none, e.g. a folder's panel); it is registered if it was not yet. */
	public void setCurrentSection(@Nullable Section section) {
		if (section != null) {
			sections.putIfAbsent(section.getKey(), section);
		}
		currentSection = section;
	}

	@NotNull
	public VetoableChangeFacade getVetoableChangeFacade() {
		return vetoableChangeFacade;
	}

	/**
	 * Makes the section of the key the shown one (selecting it when asked), unless a listener vetoes the change; where
	 * the container opens sections, it shows it (and builds it if it isn't yet).
	 *
	 * @return whether the section is shown now
	 * @throws InsufficientSectionAccessException if no section of the key is available to the user
	 */
	public boolean loadSection(@NotNull String key, boolean select) throws InsufficientSectionAccessException {
		Section section = sections.get(key);
		if (section == null && sectionOpener == null) {
			throw new InsufficientSectionAccessException(key);
		}
		if (section != null && section == currentSection) {
			return true;
		}
		try {
			if (section != null) {
				vetoableChangeSupport.fireVetoableChange(CURRENT_SECTION, currentSection, section);
			}
		} catch (PropertyVetoException e) {
			return false;
		}
		if (sectionOpener != null) {
			if (!sectionOpener.test(key) || currentSection == null || currentSection != sections.get(key)) {
				throw new InsufficientSectionAccessException(key);
			}
			return true;
		}
		Section previous = currentSection;
		currentSection = section;
		if (select) {
			if (previous != null) {
				previous.deselected();
			}
			section.selected();
		}
		return true;
	}
}
