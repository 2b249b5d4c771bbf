package com.calnolio.lisa.help;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The top topic of a book of a help project; its root type tells how the book is shown (e.g. 1 a
 * normal book, 3 the tips of the day).
 */
public class HelpTopicRootImpl extends HelpTopicImpl {

	private final byte rootType;

	public HelpTopicRootImpl(byte rootType, long objectID, int rowFormatID, int iconID, @Nullable HelpID helpID, @Nullable DateTime lastChange,
			boolean hidden, @NotNull Map<String, String> textByLanguage, boolean sortAlphabetically) {
		super(objectID, rowFormatID, iconID, helpID, lastChange, hidden, textByLanguage, sortAlphabetically);
		this.rootType = rootType;
	}

	public byte getRootType() {
		return rootType;
	}

	@Override
	void write(@NotNull DataOutputStream out, @NotNull List<String> languages) throws IOException {
		out.writeByte(rootType);
		super.write(out, languages);
	}
}
