/*
 * Default methods that let a Translation act as a resource under its parent's
 * TranslationRQLManager. Read fills the locale, text, last change time and user. Update replaces
 * the translated text. Delete removes the translation from its parent source code string. The
 * manager is reached through the Translation's parent on every call, so these methods depend on
 * getCastedInstance() still returning a Translation with a parent.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.adam.database.model.translation.Translation;
import com.calnolio.adam.database.model.translation.rql._message._TranslationRQLCapable;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.summa.database.model.SummaRoot;

import ln.base_data.text.Name;
import ln.base_data.text.VarChar;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface TranslationRQLCapable extends RQLCapable<Translation, TranslationRQLManager> {

    /**
     * Not stored: walks from the Translation to its parent SourceCodeString on each call.
     */
    @Override
    default TranslationRQLManager getRQLManager() {
        return getCastedInstance().getParent().getTranslationRQLManager();
    }

    @Override
    default Resource getParentResource() {
        return getRQLManager();
    }

    /**
     * The locale resource is resolved from the UI language key through the current root's
     * LocaleRQLManager, and the last change time is sent as a LocalDateTime.
     */
    @Read
    default void readTranslation(_TranslationRQLCapable.Read obj) {
        final Translation translation = getCastedInstance();
        final String locale = translation.getUiLanguageKey();

        LocaleRQLCapable rqlCapable = SummaRoot.current().getLocaleRQLManager().getLocaleRQLCapable(locale);
        VarChar translatedText = VarChar.valueOf(translation.getTranslatedText());
        Name lastChangeUser = Name.valueOf(translation.getLastChangeUser());

        obj.setLocale(rqlCapable);
        obj.setTranslation(translatedText);
        obj.setLastChange(translation.getLastChangeDateTime().toLocalDateTime());
        obj.setLastChangeUserName(lastChangeUser);
    }

    /**
     * Needs only at least one translation permission, a lower bar than the administration
     * permission the managers require.
     */
    @Override
    default boolean hasStructureReadAccess() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
    }

    /**
     * An update that leaves out the translation writes VarChar.NIL's string value instead of
     * keeping the old text.
     */
    @Update
    default void updateTranslation(_TranslationRQLCapable.Update obj) throws ResourceException {
        VarChar translation = obj.getTranslation(VarChar.NIL);
        Translation translationObject = getCastedInstance();
        translationObject.setTranslatedText(translation.stringValue());
    }

    /**
     * removeDomainID runs last; the manager lookup and removeTranslation2 before it still reach
     * the Translation, its parent and its language key through getCastedInstance().
     */
    @Delete
    default void deleteResource() {
        delete();
        getRQLManager().removeTranslation2(this);
        removeDomainID();
    }

}
