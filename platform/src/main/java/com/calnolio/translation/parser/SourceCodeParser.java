package com.calnolio.translation.parser;

import com.calnolio.translation.SourceCodeOccurrence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Finds the strings to translate in source code: the German texts given to the UI text
 * factories ({@code UIText.DE("...")}, {@code UIName.DE("...")}, {@code UIText.textDE("...")},
 * {@code UITextBlock.textDE("...")}) in the Java files below the source folders, and the strings
 * the additional file parsers find in other files. Each string is found with its place:
 * module, class and line ("module:com.x.Y:12").
 * <p>
 * Files whose path relative to their source folder contains an excluded path are skipped, unless
 * it starts with one of the path prefixes (which reopen parts of excluded folders). Paths are
 * compared with backslashes as separators.
 */
public class SourceCodeParser {

	/** Reads files of a kind other than Java source for strings to translate. */
	public interface AdditionalFileParser {

		/** Whether this parser reads the file (e.g. by its extension). */
		boolean accepts(@NotNull Path file);

		/** Hands each string found in the file to the sink; location names the file. */
		void parse(@NotNull Path file, @NotNull String location, @NotNull Consumer<SourceCodeOccurrence> sink) throws IOException, JDOMException;
	}

	private static final Pattern UI_TEXT = Pattern.compile(
			"\\bUI(?:Text|Name|TextBlock)\\s*\\.\\s*(?:DE|textDE)\\s*\\(\\s*\"((?:[^\"\\\\\\r\\n]|\\\\.)*)\"");

	private final SourceCodeParserController controller;
	private final List<Path> sourceFolders = new ArrayList<>();
	private final Function<Path, String> moduleNameExtractor;
	private final String release;
	private final List<String> excludedPaths;
	private final List<String> pathPrefixes;
	private final Logger logger;
	private final List<AdditionalFileParser> additionalFileParsers = new ArrayList<>();

	/**
	 * @param basePaths           the source folders to read
	 * @param additionalPaths     further source folders read the same way (e.g. generated sources)
	 * @param moduleNameExtractor the module a file belongs to (null where none)
	 * @param release             the release the sources belong to, for the log
	 */
	public SourceCodeParser(@NotNull SourceCodeParserController controller, @NotNull List<Path> basePaths, @NotNull List<Path> additionalPaths,
			@NotNull Function<Path, String> moduleNameExtractor, @NotNull String release, @NotNull List<String> excludedPaths,
			@NotNull List<String> pathPrefixes, @NotNull Logger logger) {
		this.controller = controller;
		this.sourceFolders.addAll(basePaths);
		this.sourceFolders.addAll(additionalPaths);
		this.moduleNameExtractor = moduleNameExtractor;
		this.release = release;
		this.excludedPaths = List.copyOf(excludedPaths);
		this.pathPrefixes = List.copyOf(pathPrefixes);
		this.logger = logger;
	}

	public void addAdditionalFileParser(@NotNull AdditionalFileParser parser) {
		additionalFileParsers.add(parser);
	}

	/**
	 * Reads all files and tells the controller of each class and string, and at the end (also when
	 * cancelled) of all strings found.
	 *
	 * @throws IllegalArgumentException if a source folder is no folder
	 */
	public void parse() throws IOException, JDOMException {
		logger.info("Reading the strings to translate of release {} from {}", release, sourceFolders);
		Set<SourceCodeOccurrence> occurrences = new LinkedHashSet<>();
		Consumer<SourceCodeOccurrence> sink = occurrence -> {
			occurrences.add(occurrence);
			controller.nextString();
		};
		try {
			for (Path folder : sourceFolders) {
				if (!Files.isDirectory(folder)) {
					throw new IllegalArgumentException("no source folder: " + folder);
				}
				List<Path> files;
				try (Stream<Path> walk = Files.walk(folder)) {
					files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
				}
				for (Path file : files) {
					if (controller.isParsingCanceled()) {
						logger.info("Reading the strings to translate was cancelled");
						return;
					}
					String relative = folder.relativize(file).toString().replace('/', '\\');
					if (isExcluded(relative)) {
						continue;
					}
					parseFile(file, relative, sink);
				}
			}
		} finally {
			controller.finishedParsing(occurrences);
		}
	}

	private boolean isExcluded(String relativePath) {
		for (String prefix : pathPrefixes) {
			if (relativePath.startsWith(prefix)) {
				return false;
			}
		}
		for (String excluded : excludedPaths) {
			if (relativePath.contains(excluded)) {
				return true;
			}
		}
		return false;
	}

	private void parseFile(Path file, String relativePath, Consumer<SourceCodeOccurrence> sink) throws IOException, JDOMException {
		String module = moduleNameExtractor.apply(file);
		String prefix = module == null ? "" : module + ":";
		if (relativePath.endsWith(".java")) {
			String className = relativePath.substring(0, relativePath.length() - ".java".length()).replace('\\', '.');
			controller.nextClass(className);
			String source = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			Matcher matcher = UI_TEXT.matcher(source);
			while (matcher.find()) {
				String location = prefix + className + ":" + lineOf(source, matcher.start());
				sink.accept(new SourceCodeOccurrence(unescape(matcher.group(1)), location));
			}
			return;
		}
		for (AdditionalFileParser parser : additionalFileParsers) {
			if (parser.accepts(file)) {
				controller.nextClass(relativePath);
				parser.parse(file, prefix + relativePath, sink);
				return;
			}
		}
	}

	private static int lineOf(String source, int offset) {
		int line = 1;
		for (int i = 0; i < offset; i++) {
			if (source.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}

	/** The string a Java string literal's content stands for. */
	@NotNull
	static String unescape(@Nullable String literal) {
		if (literal == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(literal.length());
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			if (c != '\\' || i + 1 == literal.length()) {
				result.append(c);
				continue;
			}
			char next = literal.charAt(++i);
			switch (next) {
				case 'n': result.append('\n'); break;
				case 't': result.append('\t'); break;
				case 'r': result.append('\r'); break;
				case 'b': result.append('\b'); break;
				case 'f': result.append('\f'); break;
				case 'u':
					if (i + 4 < literal.length()) {
						result.append((char) Integer.parseInt(literal.substring(i + 1, i + 5), 16));
						i += 4;
					} else {
						result.append("\\u");
					}
					break;
				default: result.append(next);
			}
		}
		return result.toString();
	}
}
