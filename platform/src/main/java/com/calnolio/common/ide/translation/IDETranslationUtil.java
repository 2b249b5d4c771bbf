/*
 * Supplies a parser hook that pulls translatable texts out of assistant program files. The
 * returned parser accepts a file by its name's ending. It reads the file into a program without
 * license checking and walks every node of the project tree. For each description node whose
 * display text isn't empty, it passes one occurrence to the sink. A file format error is rethrown
 * as an IOException, so callers deal with only one kind of failure.
 */
package com.calnolio.common.ide.translation;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.io.IDEFileFormatException;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDESerializationUtil;
import com.calnolio.common.ide.nodes.documentation.IDEDescriptionNode;
import com.calnolio.translation.SourceCodeOccurrence;
import com.calnolio.translation.parser.SourceCodeParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.function.Consumer;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public final class IDETranslationUtil {

	/**
	 * Only static members; no instances are made.
	 */
	private IDETranslationUtil() {
	}

	/**
	 * A parser for the program files of assistants (".lnprg", ".lnapp"): the texts of their
	 * description nodes are strings to translate.
	 */
	@NotNull
	public static SourceCodeParser.AdditionalFileParser createAssistantFileSourceCodeParser() {
		return new SourceCodeParser.AdditionalFileParser() {
			@Override
			public boolean accepts(@NotNull Path file) {
				String name = file.getFileName().toString();
				// The match is case-sensitive, so "A.LNPRG" is not accepted.
				return name.endsWith(".lnprg") || name.endsWith(".lnapp");
			}

			@Override
			public void parse(@NotNull Path file, @NotNull String location, @NotNull Consumer<SourceCodeOccurrence> sink) throws IOException {
				IDEProgram program;
				// Try-with-resources closes the stream before the tree is walked; only the program
				// in memory is used after that.
				try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
					program = IDESerializationUtil.readExecutableWithoutLicenseChecking(in);
				} catch (IDEFileFormatException e) {
					throw new IOException("'" + file + "' can't be read: " + e.getMessage(), e);
				}
				Iterator<IDENode<?>> nodes = IDENode.getTreeIterator(program.getProjectNode());
				while (nodes.hasNext()) {
					IDENode<?> node = nodes.next();
					if (node instanceof IDEDescriptionNode) {
						String text = DisplayDataFormatContextManager.toDisplayString(((IDEDescriptionNode) node).getDescription());
						if (!text.isEmpty()) {
							// The location gets the node key's name appended, e.g. "file:key", so
							// each text points back to its file and node.
							sink.accept(new SourceCodeOccurrence(text, location + ":" + node.getKey().getName()));
						}
					}
				}
			}
		};
	}
}
