package com.calnolio.adam.database.model.translation;

import com.calnolio.adam.database.model.help.HelpTopicNode;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the source code strings (keyed by their normalized original text) and the release keys
 * they can occur in.
 */
public class SourceCodeStringManager extends DefaultIdentifiable implements DefaultObjectGraphMember {
	private static final String FORMAT_VERSION = "1.0";

	public SourceCodeStringManager(long objectID) {
		super(objectID, (NameData) Name.valueOf("SourceCodeStringManager"));
		Transaction txn = Transaction.current();
		writeField(new PersistentHashMap<String, SourceCodeString>(), stringMapIndex, txn);
		writeField(new PersistentArrayList<ReleaseKey>(), releaseKeyListIndex, txn);
	}

	/** Unifies the line breaks to "\n"; null stays null. */
	@Nullable
	public static String normalizeText(@Nullable String text) {
		return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** The form an original text is stored and looked up in: line breaks unified. */
	@Nullable
	public static String normalizeOriginalText(@Nullable String text) {
		return normalizeText(text);
	}

	/** Read-only view of the strings by original text. */
	@NotNull
	public Map<String, SourceCodeString> getSourceCodeStringMap() {
		return Collections.unmodifiableMap(stringMap());
	}

	/** The string with this original text, or null. */
	@Nullable
	public SourceCodeString getSourceCodeString(@Nullable String originalText) {
		return originalText == null ? null : stringMap().get(normalizeOriginalText(originalText));
	}

	/** The string with this original text; it is created when there is none yet. */
	@NotNull
	public SourceCodeString getOrCreateSourceCodeString(@NotNull String originalText) {
		String key = normalizeOriginalText(originalText);
		SourceCodeString string = stringMap().get(key);
		if (string == null) {
			string = new SourceCodeString(key);
			stringMap().put(key, string);
			string.schedulePutEvent();
		}
		return string;
	}

	/** Adds the string to the help topic's strings (creating it where needed) and returns it. */
	@NotNull
	public SourceCodeString addHelpTopicString(@NotNull String originalText, @NotNull HelpTopicNode topic) {
		SourceCodeString string = getOrCreateSourceCodeString(originalText);
		string.addHelpTopic(topic);
		return string;
	}

	/** Removes the string with this original text and kills it; returns whether there was one. */
	public boolean removeSourceCodeStrings(@Nullable String originalText) {
		SourceCodeString string = originalText == null ? null : stringMap().remove(normalizeOriginalText(originalText));
		if (string == null) {
			return false;
		}
		string.scheduleRemoveEvent();
		string.kill();
		return true;
	}

	/** A killed help topic no longer counts as an occurrence of any string. */
	public void helpTopicKilled(@NotNull HelpTopicNode topic) {
		for (SourceCodeString string : new ArrayList<>(stringMap().values())) {
			string.removeHelpTopic(topic);
		}
	}

	/** Read-only view of the release keys in the order they were added. */
	@NotNull
	public List<ReleaseKey> getReleaseKeys() {
		return CollectionUtil.unmodifiableList(releaseKeyList());
	}

	/** Adds the key unless one with the same name is there already. */
	public void addReleaseKey(@NotNull ReleaseKey releaseKey) {
		for (ReleaseKey key : releaseKeyList()) {
			if (key.getReleaseKeyName().equals(releaseKey.getReleaseKeyName())) {
				throw new IllegalArgumentException("release key exists already: " + releaseKey);
			}
		}
		releaseKeyList().add(releaseKey);
	}

	/** Removes the key from the manager and from every string, then kills it. */
	public void removeReleaseKey(@NotNull ReleaseKey releaseKey) {
		if (!releaseKeyList().remove(releaseKey)) {
			return;
		}
		for (SourceCodeString string : stringMap().values()) {
			string.removeReleaseKey(releaseKey);
		}
		releaseKey.kill();
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
	}

	/** Writes the release keys first, then the strings (which refer to the keys by name). */
	public void exportXML(XMLFileWriter xml) {
		xml.setVersionID(FORMAT_VERSION);
		LNElement root = xml.getRootElement();
		for (ReleaseKey key : releaseKeyList()) {
			LNElement element = new LNElement("ReleaseKey");
			element.setAttribute("name", XMLUtil.toString(key.getReleaseKeyName().stringValue()));
			root.addChild(element);
		}
		for (SourceCodeString string : stringMap().values()) {
			root.addChild(string.toLNElement());
		}
	}

	/** Reads what exportXML wrote; entries already present with the same key are replaced. */
	public void importXML(XMLFileReader xml) {
		if (!FORMAT_VERSION.equals(xml.getVersionID())) {
			throw new IllegalArgumentException("unsupported versionID = " + xml.getVersionID());
		}
		LNElement root = xml.getRootElement();
		for (Object o : root.getChildren("ReleaseKey")) {
			String name = XMLUtil.getString((LNElement) o, "name");
			boolean known = releaseKeyList().stream().anyMatch(k -> k.getReleaseKeyName().stringValue().equals(name));
			if (!known) {
				releaseKeyList().add(new ReleaseKey(name));
			}
		}
		for (Object o : root.getChildren("SourceCodeString")) {
			SourceCodeString string = new SourceCodeString((LNElement) o);
			stringMap().put(string.getOriginalText(), string);
		}
	}

	@SuppressWarnings("unchecked")
	private PersistentMap<String, SourceCodeString> stringMap() {
		return (PersistentMap<String, SourceCodeString>) readField(stringMapIndex, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentList<ReleaseKey> releaseKeyList() {
		return (PersistentList<ReleaseKey>) readField(releaseKeyListIndex, Transaction.current());
	}

	public SourceCodeStringManager(LogConstructorElement element) {
		super(element);
	}

	public SourceCodeStringManager(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: fields after the 3 of DefaultIdentifiable
	private PersistentMap<String, SourceCodeString> stringMap;
	private PersistentList<ReleaseKey> releaseKeyList;
	private static final int stringMapIndex = 0;
	private static final int releaseKeyListIndex = 1;

	@Override
	public Object _ln_getFieldValue(int field) {
		if (field < 3) {
			return super._ln_getFieldValue(field);
		}
		switch (field - 3) {
			case 0:
				return stringMap;
			case 1:
				return releaseKeyList;
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int field, Object value) {
		if (field < 3) {
			super._ln_setFieldValue(field, value);
			return;
		}
		switch (field - 3) {
			case 0:
				stringMap = (PersistentMap<String, SourceCodeString>) value;
				break;
			case 1:
				releaseKeyList = (PersistentList<ReleaseKey>) value;
				break;
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 5;
	}

	@Override
	public String _ln_getFieldName(int field) {
		if (field < 3) {
			return super._ln_getFieldName(field);
		}
		switch (field - 3) {
			case 0:
				return "stringMap";
			case 1:
				return "releaseKeyList";
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int field) {
		if (field < 3) {
			return super._ln_isSwappedField(field);
		}
		if (field - 3 < 2) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	private Object readField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
	}

	private void writeField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
	}
}
