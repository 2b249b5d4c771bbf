/*
 * Holds one topic of a help tree with its attributes, per-language texts and child topics. write
 * emits the topic's fields in a fixed order, then recursively its children depth-first, so that
 * order is the layout of a topic record.
 */
package com.calnolio.lisa.help;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A topic of a help project as written into its meta info: the topic's node, look, help ID, last
 * change, whether it is hidden (or empty), its text per language and its child topics.
 */
public class HelpTopicImpl {

	private final long objectID;
	private final int rowFormatID;
	private final int iconID;
	@Nullable
	private final HelpID helpID;
	@NotNull
	private final DateTime lastChange;
	private final boolean hidden;
	@NotNull
	private final Map<String, String> textByLanguage;
	private final boolean sortAlphabetically;
	private final List<HelpTopicImpl> children = new ArrayList<>();

	public HelpTopicImpl(long objectID, int rowFormatID, int iconID, @Nullable HelpID helpID, @Nullable DateTime lastChange, boolean hidden,
			@NotNull Map<String, String> textByLanguage, boolean sortAlphabetically) {
		this.objectID = objectID;
		this.rowFormatID = rowFormatID;
		this.iconID = iconID;
		this.helpID = helpID;
		// A null last change is kept as DateTime.NIL, so write never meets null and writes it as
		// an empty string.
		this.lastChange = lastChange == null ? DateTime.NIL : lastChange;
		this.hidden = hidden;
		// Copied, so later changes to the caller's map do not alter the topic.
		this.textByLanguage = new HashMap<>(textByLanguage);
		this.sortAlphabetically = sortAlphabetically;
	}

	public void addChild(@NotNull HelpTopicImpl child) {
		children.add(child);
	}

	@NotNull
	public List<HelpTopicImpl> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public long getObjectID() {
		return objectID;
	}

	@Nullable
	public HelpID getHelpID() {
		return helpID;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Nullable
	public String getText(@NotNull String language) {
		return textByLanguage.get(language);
	}

	/** Writes this topic and, depth-first, its children. */
	void write(@NotNull DataOutputStream out, @NotNull List<String> languages) throws IOException {
		out.writeLong(objectID);
		out.writeInt(rowFormatID);
		out.writeInt(iconID);
		// writeUTF cannot take null, so a missing help ID is written as an empty string.
		out.writeUTF(helpID == null ? "" : helpID.getID());
		out.writeUTF(lastChange.isNIL() ? "" : lastChange.toString());
		out.writeBoolean(hidden);
		out.writeBoolean(sortAlphabetically);
		// One text per language, in the order of the given list, so the texts line up with the
		// languages. For example, languages [de, en] with only a de text write that text and then
		// "". writeUTF throws UTFDataFormatException if a text encodes to more than 65535 bytes.
		for (String language : languages) {
			String text = textByLanguage.get(language);
			out.writeUTF(text == null ? "" : text);
		}
		// The child count precedes the children so the nested records can be told apart; each
		// child writes the same layout.
		out.writeInt(children.size());
		for (HelpTopicImpl child : children) {
			child.write(out, languages);
		}
	}
}
