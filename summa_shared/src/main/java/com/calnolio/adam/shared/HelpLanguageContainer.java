/*
 * Holds one language's help content: a media document plus per-language and per-text-id
 * translation states, with who changed it last and when. The constructor copies both state maps
 * into the container's own HashMaps. Later reads go through two lookups that treat a missing entry
 * differently.
 */
package com.calnolio.adam.shared;

import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public final class HelpLanguageContainer implements Serializable {

    public enum TranslationState {
        VALID,
        MISSING,
        UNNECESSARY
    }

    private final String languageKey;
    /**
     * Entries are copied in by putAll, so later changes to the caller's map do not reach this one;
     * passing a null map throws in the constructor.
     */
    private final Map<String, TranslationState> textTranslationStates = new HashMap<>();
    private final Map<Integer, TranslationState> idTranslationStates = new HashMap<>();
    /**
     * Raw byte with no range check; it stays 0 until setState is called.
     */
    private byte state;

    private Name name;
    private boolean logContentChange;
    private UTC lastChangeTime;
    private long lastChangeUserOID;
    private String lastChangeUserName;

    private MediaDocument mediaDocument;


    public HelpLanguageContainer(String languageKey, Name name, MediaDocument mediaDocument,
                                 Map<String, TranslationState> textTranslationStates, Map<Integer, TranslationState> idTranslationStates) {
        this.languageKey = languageKey;
        this.name = name;
        this.mediaDocument = mediaDocument;
        this.logContentChange = false;
        this.textTranslationStates.putAll(textTranslationStates);
        this.idTranslationStates.putAll(idTranslationStates);
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getState() {
        return this.state;
    }

    /**
     * Sets time, user name and user OID together. Until the first call the time and name are null
     * and the OID is 0.
     */
    public void updateLastChangeNow(long oid, String fullName) {
        this.lastChangeTime = UTC.now();
        this.lastChangeUserName = fullName;
        this.lastChangeUserOID = oid;
    }

    public MediaDocument getMediaDocument() {
        return mediaDocument;
    }

    public void setMediaDocument(MediaDocument mediaDocument) {
        this.mediaDocument = mediaDocument;
    }

    public boolean isLogContentChange() {
        return logContentChange;
    }

    public void setLogContentChange(boolean logContentChange) {
        this.logContentChange = logContentChange;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public UTC getLastChangeUTC() {
        return lastChangeTime;
    }

    public long getLastChangeUserOID() {
        return lastChangeUserOID;
    }

    public String getLastChangeUserName() {
        return lastChangeUserName;
    }

    public Name getName() {
        return name;
    }

    /**
     * A language with no entry counts as VALID, so only languages recorded at construction can
     * report MISSING or UNNECESSARY.
     */
    @NotNull
    public TranslationState getTextTranslationState(String language) {
        return textTranslationStates.containsKey(language) ? textTranslationStates.get(language) : TranslationState.VALID;
    }

    /**
     * Unlike the language lookup, this returns null for an id with no entry; the int is boxed to
     * an Integer key.
     */
    public TranslationState getTranslationState(int textId) {
        return idTranslationStates.get(textId);
    }

}
