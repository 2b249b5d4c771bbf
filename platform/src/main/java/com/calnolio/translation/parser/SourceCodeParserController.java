package com.calnolio.translation.parser;

import com.calnolio.translation.SourceCodeOccurrence;

import java.util.Set;

/**
 * Follows a run of a {@link SourceCodeParser} (called from the parser's thread) and may cancel it.
 */
public interface SourceCodeParserController {

	/** The parser starts reading the class (or other file) with the name. */
	void nextClass(String className);

	/** The parser found another string to translate. */
	void nextString();

	/** The parser read all files (or was cancelled); the strings found. */
	void finishedParsing(Set<SourceCodeOccurrence> occurrences);

	/** Whether the parser should stop before the next file. */
	boolean isParsingCanceled();
}
