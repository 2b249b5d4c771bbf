/*
 * Serves the UI languages as a persistent REST collection directly below the SummaRoot, under the
 * segment "PN". It keeps no list of its own: the read handler, the child lookup and the tag lookup
 * all call allLocales, which builds a LocaleRQLCapable for each language from UILanguages, then
 * write, filter or search those. Structure reads need the at-least-one-translation permission, and
 * the license check rejects use without LicenseModule.LN_BASIS.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.adam.database.model.translation.rql._message._LocaleRQLManager;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.EnumSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.UILanguages;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.PersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

import org.jetbrains.annotations.NotNull;

@Persistent
public class LocaleRQLManager extends DefaultPersistentObject implements PersistentResource, LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    public static String SEGMENT_STRING = "PN";
    /**
     * Built once from SEGMENT_STRING when the class loads; assigning SEGMENT_STRING later does not
     * change it.
     */
    public static URIPathSegment SEGMENT = URIPathSegment.valueOf(SEGMENT_STRING);

    private static int counter = 0;

    public LocaleRQLManager() {
    }

    public URIPathSegment getPathSegment() {
        return SEGMENT;
    }

    public Resource getParentResource() {
        return SummaRoot.current();
    }

    public void checkLicenseModule() {
        // When the LN_BASIS check fails, throws an IllegalUserActionException with a German UI
        // text whose %1 placeholder is filled with LN_BASIS's technical name.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Sprachumgebungen verwenden zu können!")
                            .param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName())
                            .build());
        }
    }

    @Read
    public void read(@NotNull _LocaleRQLManager.Read read) {
        // Each locale becomes its own row: writeLocale sets it on the same Read message and calls
        // write once per locale.
        allLocales().forEach(writeLocale(read));
    }

    @Child
    public LocaleRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
        // If two languages produce the same segment, for example both empty and so both "NIL", the
        // first one in iteration order is returned.
        LocaleRQLCapable locale = allLocales()
                .filter(matchesSegment(pathSegment))
                .firstOrNull();

        if (locale == null) {
            throw OperationException.lookupFailed(pathSegment, this);
        }

        return locale;
    }

    @Override
    public boolean hasStructureReadAccess() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
    }

    public boolean hasStructureWriteAccess() {
        // Always throws IllegalStateException, since this resource offers no write operations.
        throw new IllegalStateException("snh: there are no write operations allowed for this resource: " + getClass());
    }

    @NotNull
    LocaleRQLCapable getLocaleRQLCapable(String languageCode) {
        return this.allLocales()
                .filter(matchesTag(languageCode))
                .first();
    }

    private ObjectIterable<LocaleRQLCapable> allLocales() {
        // Wrappers are made anew on each call, so two lookups of the same language return
        // different LocaleRQLCapable objects.
        return UILanguages.getAllLanguages()
                .map(LocaleRQLCapable::new);
    }

    private Predicate<LocaleRQLCapable> matchesSegment(URIPathSegment pathSegment) {
        return locale -> locale.getPathSegment().equals(pathSegment);
    }

    private Predicate<LocaleRQLCapable> matchesTag(String languageCode) {
        // Compares the tag's stringValue with the argument by String.equals, so the match is case
        // sensitive and a null argument matches nothing.
        return locale -> locale.getLanguageTag().getLanguageTag().stringValue().equals(languageCode);
    }

    private Consumer<LocaleRQLCapable> writeLocale(@NotNull _LocaleRQLManager.Read read) {
        return locale -> {
            read.setLocaleRQLCapable(locale);
            read.write();
        };
    }

    /**
     * The two element constructors hand the persistence element to DefaultPersistentObject.
     */
    public LocaleRQLManager(LogConstructorElement element) {
        super(element);
    }

    public LocaleRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
