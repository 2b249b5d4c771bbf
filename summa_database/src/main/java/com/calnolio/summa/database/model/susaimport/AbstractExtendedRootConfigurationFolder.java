package com.calnolio.summa.database.model.susaimport;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.notification.ModelCreateEvent;
import com.calnolio.lisa.license.License;
import com.calnolio.sarah.database.model.changeevent.util.parameter.RegisteredComponentsParameter;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.AbstractMetaInfo;
import com.calnolio.summa.shared.ExternalDrilldownMetaInfo;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.user.database.model.UserModel;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * This class is a special root configuration folder which stores a list of {@link ImportConfiguration} IDs
 * in order to verify that configurations of the same type are only registered once.
 */
public abstract class AbstractExtendedRootConfigurationFolder
        extends AbstractRootConfigurationFolder
        implements DefaultObjectGraphMember {

    /**
     * Holds each configuration ID at most once, because both register and
     * readRegisteredConfigurations check contains before adding. It therefore behaves as an
     * ordered set, and indexOfConfiguration reports the position in it.
     */
    private PersistentList<Integer> registeredConfigurations;

    protected AbstractExtendedRootConfigurationFolder(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType configType) {
        super(configType);
        this.registeredConfigurations = new PersistentArrayList<>();
    }

    protected AbstractExtendedRootConfigurationFolder(LNElement e, SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType configType) {
        super(e, configType);
        this.registeredConfigurations = new PersistentArrayList<>();
        // The list must already exist at this point, since reading the XML adds to it.
        readRegisteredConfigurations(e);
    }

    protected AbstractExtendedRootConfigurationFolder(ln.imdb.persistent.LogConstructorElement ln$el) {
        super(ln$el);
    }

    protected AbstractExtendedRootConfigurationFolder(ln.imdb.snapshot.api.InstanceConstructorElement ln$initEl) {
        super(ln$initEl);
    }

    abstract AbstractMetaInfo getMetaInfo(int id);

    abstract AbstractMetaInfo[] getMetaInfos();

    abstract int getEventType();

    abstract ModelCreateEvent createModelCreateEvent(final int objectID);

    @NotNull
    abstract Data toData(final AbstractMetaInfo metaInfo);

    /**
     * @return An unmodifiable list containing the IDs of all registered configurations.
     */
    List<Integer> getRegisteredConfigurations() {
        return Collections.unmodifiableList(this.registeredConfigurations);
    }

    /**
     * Registers a model which should only appear once in the configuration folder if it isn't already
     * in the list of registered configurations.
     *
     * @param metaInfo the meta data of your model you want to register.
     * @return  {@code true} if the model was registered
     *          {@code false} if model is already on the list of registered configuration model
     */
    boolean register(final AbstractMetaInfo metaInfo) {
        // A duplicate ID returns false and changes nothing: no change event is created and no
        // notification is scheduled.
        if (!this.registeredConfigurations.contains(metaInfo.getID())) {
            this.registeredConfigurations.add(metaInfo.getID());
            // The change event and the create notification only follow a successful add, so each
            // ID is announced once per folder.
            ChangeEventService.get().create(
                    UserModel.currentUser(),
                    getEventType(),
                    new ChangeEventParameter[]{new RegisteredComponentsParameter(metaInfo.toString())});

            NotificationHandler.current().schedule(createModelCreateEvent(metaInfo.getID()));

            return true;
        } else {
            return false;
        }
    }

    /**
     * @param configID ID of your model
     * @return -1 if configuration not registered
     *         else index of configuration in list
     */
    int indexOfConfiguration(final int configID) {
        return this.registeredConfigurations.indexOf(configID);
    }

    @Override
    public LNElement getLNXMLElement(String name) {
        LNElement element = super.getLNXMLElement(name);
        // Registered IDs are appended after the superclass content. The XML constructor reads them
        // back with readRegisteredConfigurations.
        appendRegisteredConfigurations(element);
        return element;
    }

    final void appendRegisteredConfigurations(final LNElement parent) {
        for (final int configID : this.registeredConfigurations) {
            LNElement configElem = new LNElement("RegisteredConfiguration");
            configElem.setAttribute("configurationID", XMLUtil.toString(configID));
            parent.addChild(configElem);
        }
    }

    void readRegisteredConfigurations(final LNElement parent) {
        // The license is read once before the loop and applies to every stored ID.
        final License license = LicenseController.getInstance().getLicense();

        // The cast goes through the raw List type to treat the children as LNElement; it is
        // unchecked.
        for (final LNElement element : (List<LNElement>) (List) parent.getChildren("RegisteredConfiguration")) {
            final int configurationID = XMLUtil.getInteger(element, "configurationID");

            final boolean isOldJavaConverter = SuSaParserMetaInfo.isOldJavaConverter(configurationID);
            final boolean isDisabledConverter = SuSaParserMetaInfo.isDisabledConverter(configurationID);
            // The FWH drilldown converter counts as unlicensed when the license lacks either FWH
            // drilldown or FI basis.
            final boolean isFWHDrilldownConverter =
                    ExternalDrilldownMetaInfo.LNFWHExternalBookingDrillerMetaInfo.getID() == configurationID
                            && (!license.isFWHDrilldown()
                            || !license.isFIBasis());
            // Old Java converters, disabled converters and unlicensed FWH drilldown converters are
            // dropped on load, so the next save no longer writes them. An ID repeated in the XML
            // is kept once.
            if (!this.registeredConfigurations.contains(configurationID) &&
                    !isOldJavaConverter &&
                    !isDisabledConverter &&
                    !isFWHDrilldownConverter) {
                this.registeredConfigurations.add(configurationID);
            }
        }
    }


}
