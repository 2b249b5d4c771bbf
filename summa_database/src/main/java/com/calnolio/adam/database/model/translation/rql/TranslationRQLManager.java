/*
 * Manages the translations of one source code string entry, held in parentEntry, as a child
 * resource collection. Create writes a translation into the parent's translation map under the
 * locale's language tag and returns the Translation read back from that map. Read streams all map
 * values, child lookup resolves one translation, and removeTranslation2 drops one by its UI
 * language key. The _ln_ accessors expose parentEntry to the persistence layer as field index 2,
 * after the two fields the superclass owns. License and permission checks match those of the entry
 * manager.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.adam.database.model.translation.Translation;
import com.calnolio.adam.database.model.translation.rql._message._TranslationRQLManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslationException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;

import java.util.Collection;
import java.util.EnumSet;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.string.WrongCharacterException;
import ln.imdb.txn.Transaction;

import lombok.SneakyThrows;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.CreateException;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

import org.jetbrains.annotations.NotNull;

public final class TranslationRQLManager extends AbstractDynamicRQLResourceManager<Translation> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    /**
     * Segment string handed to the superclass by the entry-based constructor.
     */
    public static String SEGMENT_STRING = "O";
    public static String ID = "TranslationRQLManager";

    /**
     * Every operation goes through this entry; it is set by the constructor or by
     * _ln_setFieldValue at index 2.
     */
    private TranslationEntryRQLCapable parentEntry;

    private static int defaultIndex = 0;
    private static int defaultStep = 1;

    public TranslationRQLManager(TranslationEntryRQLCapable parent$) {
        super(SEGMENT_STRING);
        this.parentEntry = parent$;
    }

    @Override
    @SneakyThrows
    public void checkLicenseModule() {
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Übersetzungseinträge verwenden zu können!")
                            .param("%1", LicenseModule.LN_BASIS.getTechnicalName())
                            .build());
        }
    }

    @Override
    public String getIdentificationName() {
        return ID;
    }

    /**
     * The owning entry is the parent, so this collection sits beneath one source code string.
     */
    @Override
    public @NotNull Resource getParentResource() {
        return parentEntry;
    }

    /**
     * The translation defaults to VarChar.NIL when absent, but a locale is required. Its language
     * tag becomes the map key: a locale tagged de-DE stores and then reads back the key de-DE.
     * WrongCharacterException from the text is rethrown as CreateException. If nothing is found
     * under that key afterwards, creation fails with IllegalStateException instead of returning
     * null.
     */
    @Create
    @SneakyThrows
    public TranslationRQLCapable createTranslationRestCapable(@NotNull _TranslationRQLManager.Create obj) throws ResourceException, MediaDocumentTranslationException {
        VarChar translation = obj.getTranslation(VarChar.NIL);
        LocaleRQLCapable locale = obj.getLocale();

        if (locale == null) {
            throw new IllegalUserActionException(UIText.DE("Bitte geben Sie den Schlüssel des Eintrags an!"));
        }

        String localeUid = locale.getLanguageTag().getLanguageTag().stringValue();
        SourceCodeString sourceCodeString = parentEntry.getCastedInstance();
        try {
            sourceCodeString.setTranslatedText(sourceCodeString.getOriginalText(), localeUid, translation.stringValue());
        } catch (WrongCharacterException e) {
            throw new CreateException(e);
        }
        Translation _translation = sourceCodeString.getTranslationMap().get(localeUid);

        if (_translation == null) {
            throw new IllegalStateException("could not create Translation object.");
        }
        return _translation;
    }

    /**
     * One Read message is reused for all translations of the parent entry, set and written once
     * per map value.
     */
    @Read
    public void readTranslationRestCapable(_TranslationRQLManager.Read obj) {
        SourceCodeString sourceCodeString = parentEntry.getCastedInstance();
        sourceCodeString.getTranslationMap().values().forEach(translationWriter(obj));
    }

    /**
     * Resolves the segment through readResource; a result that is not a TranslationRQLCapable
     * fails the cast.
     */
    @Child
    public TranslationRQLCapable getChild(URIPathSegment segment) throws OperationException {
        return (TranslationRQLCapable) this.readResource(segment, this);
    }

    @Override
    public boolean hasStructureReadAccess() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION);
    }

    @Override
    public boolean hasStructureWriteAccess() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION);
    }

    /**
     * Called from TranslationRQLCapable.deleteResource; removes from the parent entry by the
     * Translation's UI language key.
     */
    void removeTranslation2(TranslationRQLCapable translation) {
        SourceCodeString sourceCodeString = parentEntry.getCastedInstance();
        Translation _translation = translation.getCastedInstance();
        String localeUid = _translation.getUiLanguageKey();
        sourceCodeString.removeTranslation(localeUid);
    }

    /**
     * Package-private accessor that reads the parent entry's translation map values at each call.
     */
    Collection<Translation> translations() {
        SourceCodeString sourceCodeString = parentEntry.getCastedInstance();
        return sourceCodeString.getTranslationMap().values();
    }

    /**
     * Sets each Translation on the shared Read message immediately before writing it.
     */
    private Consumer<Translation> translationWriter(_TranslationRQLManager.Read read) {
        return translation -> {
            read.setTranslationRQLCapable(translation);
            read.write();
        };
    }

    /**
     * Indices 0 and 1 belong to the superclass, and index 2 maps to parentEntry. For example, fkt$
     * 2 gives switch value 0 and returns parentEntry, while fkt$ 3 falls through to
     * IllegalStateException.
     */
    @Override
    public Object _ln_getFieldValue(int fkt$) {
        if (fkt$ < 2) return super._ln_getFieldValue(fkt$);
        switch (fkt$ - 2) {
            case 0: return parentEntry;
        }
        throw new IllegalStateException("wrong index: " + fkt$);
    }

    /**
     * Uses the same index layout as the getter; the value for index 2 must be a
     * TranslationEntryRQLCapable or the cast fails.
     */
    @Override
    public void _ln_setFieldValue(int fkt$, Object obj$) {
        if (fkt$ < 2) {
            super._ln_setFieldValue(fkt$,obj$);
            return;
        }
        switch (fkt$ - 2) {
            case 0: parentEntry = (TranslationEntryRQLCapable) obj$;
                return;
      default:
                throw new IllegalStateException("wrong index: " + fkt$);
        }
    }

    /**
     * Two inherited fields plus parentEntry.
     */
    @Override
    public int _ln_getFieldCount() {
        return 3;
    }

    /**
     * The persisted name of parentEntry is "parent", not its Java field name.
     */
    @Override
    public String _ln_getFieldName(int fkt$) {
        if (fkt$ < 2) return super._ln_getFieldName(fkt$);
        switch (fkt$ - 2) {
            case 0: return "parent";
        }
        throw new IllegalStateException("wrong index: " + fkt$);
    }

    /**
     * parentEntry is never kept as swapped data.
     */
    @Override
    public boolean _ln_isSwappedField(int fkt$) {
        if (fkt$ < 2) return super._ln_isSwappedField(fkt$);
        switch (fkt$ - 2) {
            case 0: return false;
        }
        throw new IllegalStateException("wrong index: " + fkt$);
    }

    private Object readField(int fieldKey$,Transaction txn$) { return this._ln_getChangeManager(txn$).getFieldValue(this, fieldKey$ + 2,txn$); }
    private void writeField(Object fieldData$,int fieldKey$,Transaction txn$) { this._ln_getChangeManager(txn$).setFieldValue(this, fieldKey$ + 2, fieldData$,txn$); }
    private Object readSwapField(int fieldKey$,Transaction txn$) { return txn$.readSwapData(this, fieldKey$ + super._ln_getFieldCount()); }
    private void writeSwapField(Object fieldData$,int fieldKey$,Transaction txn$) { txn$.writeSwapData(this, fieldKey$ + super._ln_getFieldCount(), (Data) fieldData$); }

    /**
     * Superclass-driven constructors; they leave parentEntry unset until _ln_setFieldValue fills
     * index 2.
     */
    public TranslationRQLManager(LogConstructorElement element) {
        super(element);
    }

    public TranslationRQLManager(InstanceConstructorElement element) {
        super(element);
    }

}
