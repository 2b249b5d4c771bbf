package com.calnolio.adam.database.model.help;

import com.calnolio.adam.shared.HelpLanguageContainer;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPartBrowser;
import com.calnolio.lisa.doc.html.MediaPartPath;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.sarah.database.modelaccess.PersistenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ln.imdb.persistent.maps.PersistentMap;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@SuppressWarnings("serial")
@ln.imdb.Persistent
public class HelpTopicNodeObjectReplacementSupport extends ln.imdb.persistent.DefaultPersistentObject implements ln.imdb.snapshot.api.DefaultObjectGraphMember {
	/**
	 * Stores the replacement objects for every language key, keyed by the id of the
	 * replaced MediaDocumentObject.
	 */
	private ln.imdb.persistent.maps.PersistentMap<String, ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject>> replacementMap;

	/**
	 * Keeps a string representation (name from TranslationState) of the translation state,
	 * keyed by the id of the media document object.
	 */
	private ln.imdb.persistent.maps.PersistentMap<Integer,String> translationStateMap;

	public HelpTopicNodeObjectReplacementSupport(){
		super();
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		// Both maps are written through the change manager in the current transaction, not
		// assigned directly, so the change is part of that transaction.
		writeField(new ln.imdb.persistent.maps.PersistentHashMap(), replacementMapIndex, transaction);
		writeField(new ln.imdb.persistent.maps.PersistentHashMap(), translationStateMapIndex, transaction);
	}

	/**
	 * Returns true if there is a replacement for MediaDocumentObject object in language key language,
	 * false otherwise.
	 * 
	 * @param objectID The unique id of the MediaDocumentObject that gets replaced in the MediaDocument.
	 * @param languageKey The language key for which the replacement should be considered.
	 * @return True if there is an appropriate replacement, false otherwise.
	 */
	boolean hasReplacement(int objectID, String languageKey) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		// The && keeps the inner lookup from running when the language has no map yet.
		return ((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).containsKey(languageKey)
			&&((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).get(languageKey).containsKey(objectID);
	}

	/**
	 * Gets the replacement for MediaDocumentObject object in language key language.
	 * 
	 * @param objectID The unique id of the MediaDocumentObject that gets replaced in the MediaDocument.
	 * @param languageKey The language key of the replacement that should be received.
	 * @return A MediaDocumentObject created from the stored replacement.
	 */
	MediaDocumentObject getReplacement(int objectID, String languageKey) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		// Expects hasReplacement(objectID, languageKey) to be true. The lookup is not guarded
		// against a missing language or id.
		return ((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).get(languageKey).get(objectID)
			.createMediaDocumentObject(false);
	}

	/**
	 * Sets the replacement for MediaDocumentObject object in language key language.
	 * An existing replacement is deleted first.
	 * 
	 * @param objectID The unique id of the MediaDocumentObject that gets replaced in the MediaDocument.
	 * @param languageKey The language key for which the replacement is set.
	 * @param replacement The replacement MediaDocumentObject or null, if no replacement is given.
	 */
	void setReplacement(int objectID, String languageKey, MediaDocumentObject replacement, long time) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject> replacementMapElement=((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).get(languageKey);
		// An existing replacement is removed and deleted before anything else, so a null
		// replacement simply clears it and a new one never leaves the old stored object behind.
		if (replacementMapElement!=null&&replacementMapElement.containsKey(objectID)) {
			replacementMapElement.remove(objectID).delete();
		}

		if (replacement==null) {
			return;
		}

		// The inner map for a language is created only when there is something to store, so
		// clearing with null never adds an empty language entry.
		if (replacementMapElement==null) {
			replacementMapElement=new ln.imdb.persistent.maps.PersistentHashMap();
			((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).put(languageKey, replacementMapElement);
		}
		// The id and time are stored with the persistent form of the replacement.
		replacementMapElement.put(objectID, PersistentMediaDocument.toPersistent(objectID, replacement, time));
	}

	void removeReplacements(java.util.Set<Integer> objectIDs) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		// This runs through every language, so the ids lose their replacements everywhere. Ids
		// that have no replacement are skipped, and an empty set changes nothing.
		for (ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject> map:((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).values()) {
			for (int objectID:objectIDs) {
				com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject obj=map.remove(objectID);
				if (obj!=null) obj.delete();
			}
		}
	}

	/**
	 * Returns true if the MediaDocumentObject object needs a replacement in lnguage key language.<br>
	 * This is the same as (!hasReplacement(object.getObjectID(), languageKey) && needsTranslation(object)).
	 * 
	 * @param object The MediaDocumentObject which should be examined.
	 * @param languageKey The language key for which the replacement should be considered.
	 * @return True if there is no appropriate replacement and the object requires translation, 
	 * false otherwise.
	 */
	boolean needsReplacement(MediaDocumentObject object, String languageKey) {
		//if it has a replacement, don't check further
		return !hasReplacement(object.getObjectID(), languageKey)
				//also don't replace if no translation is necessary
				&&needsTranslation(object);
	}

	/**
	 * Returns a map that holds the translation state of all MediaDocument objects in the
	 * MediaDocument.
	 * 
	 * @param document The MediaDocument that is used to browse through the objects.
	 * @param languageKey The given HelpLanguage for which the translation state is computed.
	 * @return A map that identifies all translation states of the MediaDocument objects for the
	 * specified HelpLanguage.
	 */
	Map<Integer, HelpLanguageContainer.TranslationState> computeTranslationStates(
		MediaDocument document, final String languageKey) {

		final Map<Integer, HelpLanguageContainer.TranslationState> resultMap = new HashMap<Integer, HelpLanguageContainer.TranslationState>();
		document.browse(new MediaPartBrowser() {
			public byte check(MediaPartPath path) {
				if (path.getLast() instanceof ObjectContent) {
					MediaDocumentObject object = ((ObjectContent) path.getLast()).getMediaDocumentObject();
					// Precedence is replacement, then translation need, then neither. So an object
					// with a replacement is VALID even if its stored state is UNNECESSARY. For
					// example, ids 4 (replaced), 5 (plain object) and 6 (symbol, nothing stored)
					// give VALID, MISSING and UNNECESSARY.
					if (hasReplacement(object.getObjectID(), languageKey)) {
						resultMap.put(object.getObjectID(), HelpLanguageContainer.TranslationState.VALID);
					} else if (needsTranslation(object)) {
						resultMap.put(object.getObjectID(), HelpLanguageContainer.TranslationState.MISSING);
					} else {
						resultMap.put(object.getObjectID(), HelpLanguageContainer.TranslationState.UNNECESSARY);
					}
				}
				// The same value is returned for every path, whether or not it holds an
				// ObjectContent.
				return 1;
			}


		});
		return resultMap;
	}

	/**
	 * Sets the translation state for MediaDocumentObject id objectID to the translation state
	 * state.
	 * 
	 * @param objectID The id of the MediaDocumentObject for which the new translation state is set.
	 * @param state The new translation state of object objectID.
	 */
	void setTranslationState(int objectID, HelpLanguageContainer.TranslationState state) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		// Only UNNECESSARY and MISSING can be stored; VALID or any other state throws. VALID is
		// never stored here, since computeTranslationStates derives it from an existing
		// replacement.
		if (state==HelpLanguageContainer.TranslationState.UNNECESSARY) {
			((PersistentMap<Integer, String>) readField(translationStateMapIndex, transaction)).put(objectID, state.name());
			// remove the replacements for objectID in all languages
			removeReplacements(java.util.Collections.singleton(objectID));
		} else if (state==HelpLanguageContainer.TranslationState.MISSING) {
			((PersistentMap<Integer, String>) readField(translationStateMapIndex, transaction)).put(objectID, state.name());
		} else throw new IllegalArgumentException("Illegal TranslationState: "+state);
	}

	void copyFrom(HelpTopicNodeObjectReplacementSupport other, long time) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		((PersistentMap<Integer, String>) readField(translationStateMapIndex, transaction)).clear();
		((PersistentMap<Integer, String>) readField(translationStateMapIndex, transaction)).putAll((PersistentMap<Integer, String>) other.readField(translationStateMapIndex, transaction));
		deleteAllReplacements();
		((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).clear();
		for (Entry<String, ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject>> otherEntry:((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) other.readField(replacementMapIndex, transaction)).entrySet()) {
			ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject> map=new ln.imdb.persistent.maps.PersistentHashMap();
			((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).put(otherEntry.getKey(), map);
			for (Entry<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject> otherObjectEntry:otherEntry.getValue().entrySet()) {
				// Each replacement is copied with createCopy(time), so the two supports never
				// share stored replacement objects. Translation states are plain strings and are
				// copied as they are.
				map.put(otherObjectEntry.getKey(), otherObjectEntry.getValue().createCopy(time));
			}
		}
	}

	void deleteAllReplacements() {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		// Deletes every stored replacement object in every language.
		for (ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject> map:((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).values()) {
			for (com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject mObj:map.values()) {
				mObj.delete();
			}
		}
	}

	LNElement createXMLElement(String elementName) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		LNElement element = new LNElement(elementName);

		LNElement replacementMapElement;
		LNElement replacementElement;

		//write replacement map
		for (Entry<String, ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject>> entry:((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).entrySet()) {
			replacementMapElement=new LNElement("ObjectReplacements");
			replacementMapElement.setAttribute("languageKey", XMLUtil.toString(entry.getKey()));
			for (Entry<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject> replaceEntry:entry.getValue().entrySet()) {
				replacementElement=new LNElement("ObjectReplacement");
				// replacementOID holds the id of the replaced document object, which is the key of
				// the inner map, not an id of the replacement itself.
				replacementElement.setAttribute("replacementOID", XMLUtil.toString(replaceEntry.getKey().intValue()));
				// The class name is written so readXML can rebuild the right MyObject subclass
				// through PersistenceManager.newInstance.
				replacementElement.setAttribute(PersistenceManager.ATTRIBUTE_JAVA_CLASS_NAME, replaceEntry.getValue().getClass().getName());
				replaceEntry.getValue().fillXMLElement(replacementElement);
				replacementMapElement.addChild(replacementElement);
			}
			element.addChild(replacementMapElement);
		}

		//write translation state map
		LNElement stateElement;
		for (Entry<Integer, String> entry: ((PersistentMap<Integer, String>) readField(translationStateMapIndex, transaction)).entrySet()) {
			stateElement = new LNElement("TranslationState");
			stateElement.setAttribute("mediaDocumentObjectID", XMLUtil.toString(entry.getKey().intValue()));
			stateElement.setAttribute("state", XMLUtil.toString(entry.getValue()));
			element.addChild(stateElement);
		}

		return element;
	}

	void readXML(LNElement parentElement) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		if (parentElement != null) {
			//read replacement map
			for (LNElement replacementMapElement:(List<LNElement>) parentElement.getChildren("ObjectReplacements")) {
				String languageName=XMLUtil.getString(replacementMapElement, "languageKey");
				ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject> map=new ln.imdb.persistent.maps.PersistentHashMap();
				for (LNElement replacementElement:(List<LNElement>) replacementMapElement.getChildren("ObjectReplacement")) {
					int replacementID=XMLUtil.getInteger(replacementElement, "replacementOID");
					com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject mObj=(com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject)PersistenceManager.newInstance(replacementElement);
					map.put(replacementID, mObj);
				}
				((PersistentMap<String, PersistentMap<Integer, PersistentMediaDocument.MyObject>>) readField(replacementMapIndex, transaction)).put(languageName, map);
			}

			//read translation state map
			for (LNElement stateElement:(List<LNElement>) parentElement.getChildren("TranslationState")) {
				((PersistentMap<Integer, String>) readField(translationStateMapIndex, transaction)).put(XMLUtil.getInteger(stateElement, "mediaDocumentObjectID"),
					XMLUtil.getString(stateElement, "state"));
			}
		}
	}

	/**
	 * Checks if the MediaDocumentObject needs translation. If a translation state is stored
	 * for the object, that state is used, otherwise it is determined by the object's class.
	 * 
	 * @param object The MediaDocumentObject for which a flag should be determined if it needs
	 * translation.
	 * 
	 * @return true if the object needs translation, false otherwise.
	 */
	private boolean needsTranslation(MediaDocumentObject object) {
		ln.imdb.txn.Transaction transaction=ln.imdb.txn.Transaction.current();
		if (((PersistentMap<Integer, String>) readField(translationStateMapIndex, transaction)).containsKey(object.getObjectID())) {
			// A stored state overrides the class rule, so a symbol marked MISSING still needs
			// translation and any other object marked UNNECESSARY does not. The stored string must
			// be an exact TranslationState constant name, because Enum.valueOf throws
			// IllegalArgumentException otherwise, and readXML stores the state attribute
			// unchecked.
			HelpLanguageContainer.TranslationState state=HelpLanguageContainer.TranslationState.
				valueOf(((PersistentMap<Integer, String>) readField(translationStateMapIndex, transaction)).get(object.getObjectID()));
			return state==HelpLanguageContainer.TranslationState.MISSING;
		}
		return requiresTranslation(object.getClass());
	}

	/**
	 * Shows whether MediaDocumentObjects of the given class require translation.<br>
	 * Used by {@link #needsTranslation(MediaDocumentObject)} when no translation state is stored.
	 * 
	 * @param cls The class of the MediaDocumentObject to be examined.
	 * @return <code>true</code>, iff the class is not a MediaDocumentSymbol.
	 */
	private boolean requiresTranslation(Class<? extends MediaDocumentObject> cls) {
		// MediaDocumentSymbols usually don't need translation
		return !MediaDocumentSymbol.class.isAssignableFrom(cls);
	}

	@Override()
	public Object _ln_getFieldValue(int _ln_idx) {
		switch (_ln_idx) {
			case 0 /*replacementMapIndex*/: return this.replacementMap;
			case 1 /*translationStateMapIndex*/: return this.translationStateMap;
			default: throw new IllegalStateException("wrong index: " + _ln_idx);
		}
	}

	@Override()
	public void _ln_setFieldValue(int _ln_idx, Object _ln_arg) {
		switch (_ln_idx) {
			case 0 /*replacementMapIndex*/: this.replacementMap = (ln.imdb.persistent.maps.PersistentMap<String, ln.imdb.persistent.maps.PersistentMap<Integer, com.calnolio.identifiable.database.model.util.PersistentMediaDocument.MyObject>>) _ln_arg;return;
			case 1 /*translationStateMapIndex*/: this.translationStateMap = (ln.imdb.persistent.maps.PersistentMap<Integer,String>) _ln_arg;return;
			default: throw new IllegalStateException("wrong index: " + _ln_idx);
		}
	}

	@Override()
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override()
	public String _ln_getFieldName(int _ln_idx) {
		switch (_ln_idx) {
			case 0 /*replacementMapIndex*/: return "replacementMap";
			case 1 /*translationStateMapIndex*/: return "translationStateMap";
			default: throw new IllegalStateException("wrong index: " + _ln_idx);
		}
	}

	@Override()
	public boolean _ln_isSwappedField(int _ln_idx) {
		switch (_ln_idx) {
			case 0 /*replacementMapIndex*/: return false;
			case 1 /*translationStateMapIndex*/: return false;
			default: throw new IllegalStateException("wrong index: " + _ln_idx);
		}
	}

	private Object readField(int _ln_idx, ln.imdb.txn.Transaction _ln_transaction) {
			return (Object) _ln_getChangeManager(_ln_transaction).getFieldValue(this, _ln_idx+0, _ln_transaction);
	}

	private void writeField(Object _ln_value, int _ln_idx, ln.imdb.txn.Transaction _ln_transaction) {
			_ln_getChangeManager(_ln_transaction).setFieldValue(this, _ln_idx+0, _ln_value, _ln_transaction);
	}

	private Object readSwappedField(int _ln_idx, ln.imdb.txn.Transaction _ln_transaction) {
			// Swapped data is addressed after the superclass's fields, so the index is offset by
			// super._ln_getFieldCount().
			return _ln_transaction.readSwapData(this, _ln_idx+super._ln_getFieldCount());
	}

	private void writeSwappedField(Object _ln_value, int _ln_idx, ln.imdb.txn.Transaction _ln_transaction) {
			_ln_transaction.writeSwapData(this, _ln_idx+super._ln_getFieldCount(), (ln.base_data.Data) _ln_value);
	}

	/**
	 * These indices must match the switch cases in the _ln_ accessors. _ln_getFieldCount returns
	 * 2, which equals reservedIndex.
	 */
	static private int replacementMapIndex = 0;
	static private int translationStateMapIndex = 1;
	static private int reservedIndex = 2;

	/* FOR PERSISTENCE FRAMEWORK */
	public HelpTopicNodeObjectReplacementSupport(ln.imdb.persistent.LogConstructorElement logElement) {
		super(logElement);
	}

	public HelpTopicNodeObjectReplacementSupport(ln.imdb.snapshot.api.InstanceConstructorElement instanceConstructorElement) {
		super(instanceConstructorElement);
	}

	private static IllegalArgumentException unwrapException(IllegalArgumentException e) {
		return e;
	}
}
