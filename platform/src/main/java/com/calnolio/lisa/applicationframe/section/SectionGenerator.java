package com.calnolio.lisa.applicationframe.section;

/**
 * Builds the section a section class stands for. Found by the class name the section class names.
 */
public interface SectionGenerator {

	/**
	 * @throws InsufficientSectionAccessException when the current user may not open the section
	 */
	Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException;
}
