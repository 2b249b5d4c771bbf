/*
 * Serves the source code strings kept by the current SummaRoot's SourceCodeStringManager as a
 * resource collection. Read writes every stored string to the response. Create looks one up or
 * makes it by key, child lookup resolves a single entry from a path segment, and removeEntry
 * deletes by original text. The manager keeps no entries itself: each operation fetches the
 * manager from SummaRoot.current() at call time. Both read and write access need the translation
 * administration permission, and checkLicenseModule demands the LN_BASIS license.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.adam.database.model.translation.SourceCodeStringManager;
import com.calnolio.adam.database.model.translation.rql._message._TranslationEntryRQLManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.EnumSet;
import java.util.function.Consumer;

import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import lombok.SneakyThrows;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public final class TranslationEntryRQLManager extends AbstractDynamicRQLResourceManager<SourceCodeString> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    /**
     * Segment string handed to the superclass by the no-argument constructor.
     */
    public static String SEGMENT_STRING = "NF";
    /**
     * Returned by getIdentificationName.
     */
    public static String ID = "TranslationEntryRQLManager";

    static private int entryCounter = 0;

    public TranslationEntryRQLManager() {
        super(SEGMENT_STRING);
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
     * Streams every value of the source code string map through one Read message, one write per
     * entry; an empty map writes nothing.
     */
    @Read
    public void readTranslationEntry(_TranslationEntryRQLManager.Read obj) {
        this.sourceCodeStringManager().getSourceCodeStringMap().values().forEach(translationEntryWriter(obj));
    }

    /**
     * A null or NIL key is rejected before any lookup. Because of getOrCreate, a repeated key
     * returns the existing string instead of a duplicate, and its translation-necessary flag is
     * still overwritten by this request. The returned SourceCodeString itself serves as the
     * TranslationEntryRQLCapable.
     */
    @Create
    @SneakyThrows
    public TranslationEntryRQLCapable createTranslationEntry(_TranslationEntryRQLManager.Create obj) throws ResourceException {
        final VarChar key = obj.getKey();
        if (key == null || key.isNIL()) {
            throw new IllegalUserActionException(UIText.DE("Bitte geben Sie den Schlüssel des Eintrags an!"));
        }
        final SourceCodeString sourceCodeString = this.sourceCodeStringManager().getOrCreateSourceCodeString(key.stringValue());
        sourceCodeString.setTranslationNecessary(obj.istranslationNecessary(true));
        return sourceCodeString;
    }

    /**
     * Read and write access use the same permission, so a caller can either do both or neither.
     */
    @Override
    public boolean hasStructureReadAccess() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION);
    }

    @Override
    public boolean hasStructureWriteAccess() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION);
    }

    /**
     * Resolves the segment through readResource; a result that is not a TranslationEntryRQLCapable
     * fails the cast with ClassCastException.
     */
    @Child
    public TranslationEntryRQLCapable getChild(URIPathSegment segment) throws OperationException {
        return (TranslationEntryRQLCapable) this.readResource(segment, this);
    }

    /**
     * Package-private hook for the entry's delete; removal goes through the entry's original text,
     * not through the object itself.
     */
    void removeEntry(TranslationEntryRQLCapable translationEntry) {
        SourceCodeString sourceCodeString = translationEntry.getCastedInstance();
        this.sourceCodeStringManager().removeSourceCodeStrings(sourceCodeString.getOriginalText());
    }

    /**
     * Looked up on every call rather than cached, so it always follows the root that is current at
     * the time.
     */
    private SourceCodeStringManager sourceCodeStringManager() {
        return SummaRoot.current().getSourceCodeStringManager();
    }

    /**
     * The same Read message is reused for all entries: each element is set just before write, so
     * every write sends exactly the entry set immediately before it.
     */
    private Consumer<SourceCodeString> translationEntryWriter(_TranslationEntryRQLManager.Read read) {
        return sourceCodeString -> {
            read.setTranslationEntryRQLCapable(sourceCodeString);
            read.write();
        };
    }

    /**
     * Superclass-driven constructors that take a log or instance element, alongside the
     * segment-based one above.
     */
    public TranslationEntryRQLManager(LogConstructorElement element) {
        super(element);
    }

    public TranslationEntryRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
