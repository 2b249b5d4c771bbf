/*
 * Change event read/write handler built on a DatabaseDirectoryHelper. It extends the legacy
 * updater list for an XML version step with updaters supplied by every XMLImportProviderService
 * the service lookup yields. The superclass's updaters stay first, and provider updaters are
 * appended in iteration order.
 */
package com.calnolio.summa.database.model.changeevent;

import com.calnolio.changeevent.server.PersistentChangeEventReadWriteHandler;
import com.calnolio.changeevent.server.legacy.ChangeEventLegacyUpdater;
import com.calnolio.sarah.database.service.XMLImportProviderService;
import com.calnolio.sarah.server.changeevent.DatabaseDirectoryHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import ln.base_lang.ServiceProvider;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

public class SummaPersistentChangeEventReadWriteHandler extends PersistentChangeEventReadWriteHandler implements DefaultObjectGraphMember {
    private static int FIELD_COUNT = 0;

    public SummaPersistentChangeEventReadWriteHandler() {
        super(new DatabaseDirectoryHelper());
    }

    @Override
    @NotNull
    protected List<? extends ChangeEventLegacyUpdater> getLegacyUpdateList(XmlVersion fromVersion, XmlVersion toVersion) {
        // Copies into a new ArrayList, so appending provider updaters never changes the list
        // returned by the superclass.
        List<ChangeEventLegacyUpdater> legacyUpdaters = new ArrayList<>(super.getLegacyUpdateList(fromVersion, toVersion));
        // Supplies a ServiceLoader using this class's class loader, handed to
        // ServiceProvider.getServiceIteratorIfPresent for the lookup.
        Supplier<ServiceLoader<XMLImportProviderService>> serviceIteratorSupplier = () -> ServiceLoader.load(XMLImportProviderService.class, getClass().getClassLoader());
        Iterator<? extends XMLImportProviderService> extendedServiceLoader = ServiceProvider.getServiceIteratorIfPresent(XMLImportProviderService.class, serviceIteratorSupplier);
        while (extendedServiceLoader.hasNext()) {
            // Each provider is asked with fromVersion only, and toVersion is not passed on.
            List<? extends ChangeEventLegacyUpdater> versionSpecificChangeEventLegacyUpdater = extendedServiceLoader.next()
                    .getChangeEventReadWriteHandler(fromVersion);
            legacyUpdaters.addAll(versionSpecificChangeEventLegacyUpdater);
        }
        return legacyUpdaters;
    }

    public SummaPersistentChangeEventReadWriteHandler(LogConstructorElement element) {
        super(element);
    }

    public SummaPersistentChangeEventReadWriteHandler(InstanceConstructorElement element) {
        super(element);
    }
}
