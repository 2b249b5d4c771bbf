/*
 * Root folder for data source import configurations, built on
 * AbstractExtendedRootConfigurationFolder. Each constructor that takes an import configuration
 * type registers the standard SuSa parser meta infos that the current license allows. Parser meta
 * infos are looked up by ID, and XML elements are turned into concrete data source objects
 * according to their "parserID". The class also supplies the write permission, event type, create
 * event and duplicate-registration text that the base class's hooks ask for.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.notification.ModelCreateEvent;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.AbstractMetaInfo;
import com.calnolio.summa.database.notification.SuSaParserCreateEvent;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class DataSourceRootConfigurationFolder extends AbstractExtendedRootConfigurationFolder implements DefaultObjectGraphMember {

    /**
     * Set.of gives an immutable one-element set, so every caller of getWriteAccessPermissions gets
     * the same unmodifiable set.
     */
    private static Set<Permission> editPermissions = Set.of(SummaPermissions.ImportPermissions.EDIT_DATA_SOURCE);

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return editPermissions;
    }

    /**
     * Registration depends on the license that LicenseController holds at construction time, so
     * parsers the license does not include are never registered here.
     */
    DataSourceRootConfigurationFolder(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type) {
        super(type);
        for (SuSaParserMetaInfo m : SuSaParserMetaInfo.getSBPStandardParser(LicenseController.getInstance().getLicense())) {
            register(m);
        }
    }

    /**
     * Runs the same license-filtered registration loop as the type-only constructor after the base
     * class has read the XML element.
     */
    DataSourceRootConfigurationFolder(LNElement element, SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type) {
        super(element, type);
        for (SuSaParserMetaInfo m : SuSaParserMetaInfo.getSBPStandardParser(LicenseController.getInstance().getLicense())) {
            register(m);
        }

    }

    static private int registrationCount = 0;

    @Override
    AbstractMetaInfo getMetaInfo(int id) {
        return SuSaParserMetaInfo.get(id);
    }

    /**
     * Chooses the concrete class by comparing the element's "parserID" with three known parser
     * meta infos; for example, the LN script parser's ID yields an LNScriptDataSource. Any other
     * ID, including one that matches no parser, falls through to a plain DataSource.
     */
    @Override
    protected ImportConfiguration createConfiguration(LNElement element) {
        int parserId = XMLUtil.getInteger(element, "parserID");

        if (parserId == SuSaParserMetaInfo.LN_SCRIPT_PARSER_META_INFO.getID()) {
            return new LNScriptDataSource(element);
        } else if (parserId == SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO.getID()) {
            return new LNFWHDataSource(element);
        } else if(parserId == SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getID()) {
            return new LNAppDataSource(element);
        } else {
            return  new DataSource(element);
        }
    }

    /**
     * Returns 1011 here, while the drilldown root folder returns 1012, which keeps the two roots'
     * events apart.
     */
    @Override
    int getEventType() {
        return 1011;
    }

    @Override
    ModelCreateEvent createModelCreateEvent(int entityID) {
        return new SuSaParserCreateEvent(entityID);
    }

    /**
     * Builds a German UI text saying the class is already registered, with %1 replaced by the meta
     * info's name.
     */
    @Override
    Data toData(AbstractMetaInfo metaInfo) {
        return UIText.textDE("Die Klasse '%1' ist bereits registriert!").param("%1", metaInfo.getName()).build();
    }

    @Override
    AbstractMetaInfo[] getMetaInfos() {
        return SuSaParserMetaInfo.getAllSuSaParsers();
    }

    /**
     * This root folder sits at list index 1.
     */
    @Override
    protected int getRootFolderListIndex() {
        return 1;
    }


    /**
     * The LogConstructorElement and InstanceConstructorElement constructors only pass through to
     * the base class and register no parsers.
     */
    public DataSourceRootConfigurationFolder(LogConstructorElement ln$el) {
        super(ln$el);
    }

    public DataSourceRootConfigurationFolder(InstanceConstructorElement ln$initEl) {
        super(ln$initEl);
    }

}
