package com.calnolio.lisa.help;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calnolio.lisa.io.ZippedOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A help file: its languages and its books (roots with their topic trees). The meta info entry
 * holds the structure; each topic's content is a separate entry per language (see
 * {@link #getContentEntryName(long)} and {@link HelpManager#enhanceEntryName}).
 */
public class HelpProject {

	public static final String META_INFO_ENTRY_NAME = "metainfo";

	private final List<String> languages;
	private final List<HelpTopicRootImpl> roots = new ArrayList<>();

	public HelpProject(@NotNull List<String> languages) {
		this.languages = List.copyOf(languages);
	}

	@NotNull
	public List<String> getLanguages() {
		return languages;
	}

	public void addRoot(@NotNull HelpTopicRootImpl root) {
		roots.add(root);
	}

	@NotNull
	public List<HelpTopicRootImpl> getRoots() {
		return Collections.unmodifiableList(roots);
	}

	/** The entry name of a topic's content, before language and version are added. */
	@NotNull
	public static String getContentEntryName(long topicID) {
		return "topic_" + topicID;
	}

	/** Writes the meta info entry: version, languages, then every root's topic tree. */
	public void saveMetaInfo(@NotNull ZippedOutputStream zip, byte version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeByte(version);
			out.writeInt(languages.size());
			for (String language : languages) {
				out.writeUTF(language);
			}
			out.writeInt(roots.size());
			for (HelpTopicRootImpl root : roots) {
				root.write(out, languages);
			}
		}
		zip.putEntry(HelpManager.enhanceEntryName(META_INFO_ENTRY_NAME, "", version), bytes.toByteArray());
	}
}
