/*
 * Root folder for external drilldown configurations, built on
 * AbstractExtendedRootConfigurationFolder. Its constructors that take an import configuration type
 * register the standard drilldown meta infos that the current license allows. It also supplies
 * lookup by ID, the full meta info list, an event type, a create event and a
 * duplicate-registration text. Unlike the data source root, it requires no write permissions and
 * cannot build configurations from XML.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.notification.ModelCreateEvent;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.AbstractMetaInfo;
import com.calnolio.summa.database.notification.ExternalDrilldownCreateEvent;
import com.calnolio.summa.shared.ExternalDrilldownMetaInfo;
import com.calnolio.summa.shared.SummaKeys;

import java.util.Collections;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class DrilldownRootConfigurationFolder extends AbstractExtendedRootConfigurationFolder implements DefaultObjectGraphMember {
    /**
     * The drilldowns registered here come from the license that LicenseController holds when the
     * folder is constructed.
     */
    DrilldownRootConfigurationFolder(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type) {
        super(type);
        for (ExternalDrilldownMetaInfo m : ExternalDrilldownMetaInfo.getSBPStandardDrilldowns(LicenseController.getInstance().getLicense())) {
            register(m);
        }
    }

    DrilldownRootConfigurationFolder(LNElement element, SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type) {
        super(element, type);
        for (ExternalDrilldownMetaInfo m : ExternalDrilldownMetaInfo.getSBPStandardDrilldowns(LicenseController.getInstance().getLicense())) {
            register(m);
        }
    }

    /**
     * Returns an empty set, so no permission is listed for writing to this folder.
     */
    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return Collections.emptySet();
    }

    static private int registrationCount = 0;

    @Override
    AbstractMetaInfo getMetaInfo(int id) {
        return ExternalDrilldownMetaInfo.get(id);
    }

    @Override
    AbstractMetaInfo[] getMetaInfos() {
        return ExternalDrilldownMetaInfo.getAllExternalDrilldowns();
    }

    /**
     * Uses 1012, which differs from the data source root's 1011.
     */
    @Override
    int getEventType() {
        return 1012;
    }

    @Override
    ModelCreateEvent createModelCreateEvent(int entityID) {
        return new ExternalDrilldownCreateEvent(entityID);
    }

    @Override
    Data toData(AbstractMetaInfo metaInfo) {
        return UIText.textDE("Die Klasse '%1' ist bereits registriert!").param("%1", metaInfo.getName()).build();
    }

    /**
     * Any attempt to build a child configuration from an XML element throws
     * UnsupportedOperationException.
     */
    @Override
    protected ImportConfiguration createConfiguration(LNElement element) {
        throw new UnsupportedOperationException();
    }


    public DrilldownRootConfigurationFolder(LogConstructorElement ln$el) {
        super(ln$el);
    }

    public DrilldownRootConfigurationFolder(InstanceConstructorElement ln$initEl) {
        super(ln$initEl);
    }
}
