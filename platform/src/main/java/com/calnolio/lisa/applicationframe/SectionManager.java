package com.calnolio.lisa.applicationframe;

import com.calnolio.lisa.applicationframe.section.Section;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the sections of a container by key and knows which one is shown.
 */
public class SectionManager {

	private final Map<String, Section> sections = new LinkedHashMap<>();
	private Section currentSection;

	public void addSection(@NotNull Section section) {
		sections.put(section.getKey(), section);
	}

	@Nullable
	public Section getSection(String key) {
		return sections.get(key);
	}

	@Nullable
	public Section getCurrentSection() {
		return currentSection;
	}

	/** Shows the given section; it is registered if it was not yet. */
	public void setCurrentSection(@NotNull Section section) {
		sections.putIfAbsent(section.getKey(), section);
		currentSection = section;
	}
}
