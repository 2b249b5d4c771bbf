package com.calnolio.adam.database.model.translation;

import com.calnolio.adam.database.model.translation.rql.TranslationRQLCapable;
import com.calnolio.adam.shared.TranslationContainer;
import com.calnolio.identifiable.database.model.AbstractDomainIdentifiable;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.user.database.model.UserModel;

import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.UTC;
import ln.imdb.Persistent;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class Translation extends AbstractDomainIdentifiable implements TranslationRQLCapable, DefaultObjectGraphMember {

    private SourceCodeString parent;

    private String uiLanguageKey;

    private String translatedText;
    // Epoch milliseconds; use getLastChangeDateTime() wherever possible.

    private long persistentLastChangeDateTime;
    // May be null; prefer getLastChangeUser().
    private String lastChangeUser;


    /**
     * Only the language key is taken from the container. Text, user and timestamp stay unset until
     * setTranslatedText or withParent fills them.
     */
    Translation(final TranslationContainer pContainer,
                final SourceCodeString pParent) {
        this.uiLanguageKey = pContainer.getUILanguageKey();
        this.parent = pParent;
        handleDomainID();
    }

    /**
     * The base class reads its own part of the element before the translation fields are loaded.
     */
    Translation(final LNElement pElement, final SourceCodeString pParent) {
        super(pElement);
        this.parent = pParent;
        loadFromXml(pElement);
        handleDomainID();
    }


    /**
     * Set the text for this translation.
     * Changes the last change date and user!
     *
     * @param pNewText The new text for this translation
     */
    public void setTranslatedText(final String pNewText) {
        this.translatedText = pNewText;
        // Every text change stamps the session user and the current time, so both always describe
        // the latest edit.
        this.lastChangeUser = UserModel.currentUser().getSessionUser().getName();
        this.persistentLastChangeDateTime = UTC.now().toEpochMillis();
    }

    /**
     * @return The UTC time when this translation was last changed
     */
    @NotNull
    public UTC getLastChangeDateTime() {
        return TimeUtil.legacyLongToUTC(persistentLastChangeDateTime);
    }

    public SourceCodeString getParent() {
        return parent;
    }

    /**
     * @return Null if the lastChangeUser is null (Which it can be!)
     */
    public String getLastChangeUser() {
        return lastChangeUser;
    }

    /**
     * @return The text of this translation
     */
    public String getTranslatedText() {
        return translatedText;
    }

    /**
     * @return The uiLanguageKey of this translation
     */
    public String getUiLanguageKey() {
        return uiLanguageKey;
    }

    /**
     * @return Does the logged in user have the translation permission for the UILanguage that this translation refers to?
     */
    public boolean hasStructureWriteAccess() {
        // Permission is checked per UI language key, not per translation.
        return com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.createLanguageTranslationPermission(uiLanguageKey));
    }


    /**
     * Create a container out of this translation
     *
     * @return The TranslationContainer that has the same content as this
     */
    TranslationContainer toContainer() {
        return new TranslationContainer(uiLanguageKey, translatedText, getLastChangeDateTime(), lastChangeUser);
    }

    /**
     * @param pNewParent The SourceCode of this translation
     * @return A new Translation instance with the same content as this one but a different parent
     */
    Translation withParent(final SourceCodeString pNewParent) {
        // Fields are copied directly rather than through setTranslatedText. That keeps the
        // original editor and timestamp instead of stamping the current user.
        final Translation translation = new Translation(TranslationContainer.getDefaultContainer(this.uiLanguageKey), pNewParent);
        translation.translatedText = this.translatedText;
        translation.persistentLastChangeDateTime = this.persistentLastChangeDateTime;
        translation.lastChangeUser = this.lastChangeUser;
        return translation;
    }


    /**
     * @return copy of this translation as an XML element
     */
    LNElement toXmlElement() {
        final LNElement lElement = super.getXMLElement("Translation");
        lElement.setAttribute("uiLanguageKey", XMLUtil.toString(this.uiLanguageKey));
        lElement.setAttribute("translatedText", XMLUtil.toString(this.translatedText));
        // The attribute name "lastChangeDayTime" must match loadFromXml exactly, or reloaded
        // translations lose their timestamp.
        lElement.setAttribute("lastChangeDayTime", XMLUtil.toString(this.persistentLastChangeDateTime));
        lElement.setAttribute("lastChangeUser", XMLUtil.toString(this.lastChangeUser));


        return lElement;
    }


    /**
     * Load the contents of this translation from an XML element.
     *
     * @param pElement Expects a 'Translation' tag
     */
    private void loadFromXml(final LNElement pElement) {
        uiLanguageKey = XMLUtil.getString(pElement, "uiLanguageKey");
        translatedText = XMLUtil.getString(pElement, "translatedText");
        persistentLastChangeDateTime = XMLUtil.getLong(pElement, "lastChangeDayTime");
        // The user defaults to null when the attribute is absent, so getLastChangeUser can return
        // null.
        lastChangeUser = XMLUtil.getString(pElement, "lastChangeUser", null);
        // Stored text is normalized on load, so the in-memory text may differ from the XML.
        this.translatedText = SourceCodeStringManager.normalizeText(this.translatedText);
    }
}
