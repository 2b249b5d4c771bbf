/*
 * Detail panel section for a business event that cancels automatically in the first plan month,
 * with a section-specific tab followed by a description and media tab. Each time its components
 * become usable, it reads the current explorer node from the context and reloads that node's data
 * container from the server through TimeLevelServlet, using the node's object ID. A loaded
 * container is stored in the section model under "container". If there is no node or the server
 * call fails, the model keeps whatever it held before, and a failure is shown to the user as an
 * error message.
 */
package com.calnolio.summa.client.sections.journal.cancellationSync;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.container.businessevent.CancellationSyncBEDataContainer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class CancellationSyncBEDPSection extends AbstractBEDPSection {

    // --------------------
    // Applicationframe Section interface implementation
    // --------------------

    public CancellationSyncBEDPSection() {
        super(false);
        // Runs after the superclass constructor, so the UI is built once the base section is set
        // up.
        initUI();
    }


    // --------------------
    // Detail Panel Section specific implementation
    // --------------------
    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The order of the tabs given here is the order they are passed to the tab manager.
        return new DPSectionTabManager(
                new CancellationSyncBEDPSectionTab(),
                // --- media and description tab
                new DescriptionDPSectionTab("descriptionMediaDocument", "name")
        );
    }

    public Class getDPSectionModelClass() {
        return BusinessEventDPSectionModel.class;
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Automatische Stornierung im ersten Planmonat");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("CancellationSyncBEDPSection");
    }


    /**
     * Loads the data container of the current explorer node into the model when the components become usable.
     */
    @Override
    public void setUsableComponents(boolean usable) {
        super.setUsableComponents(usable);

        // Loads again on every switch to usable, so the container is refreshed each time.
        if (usable) {
            final CancellationSyncBEDataContainer loadedContainer = loadDataContainer();

            // A null result, from a missing node or a server error, leaves the previous container
            // in place.
            if(loadedContainer != null){
                model.set("container", loadedContainer);
            }
        }
    }

    @Override
    public void initDPSection() {
        super.initDPSection();

        // Initializes the general panel from the same model that later receives the loaded
        // container.
        getGeneralPanel().initValues(model, new BEInfoTableConfig(
                true,
                true,
                true,
                false,
                null, null, null, null));
    }



    // -- load the container of the current explorer node from the server
    private CancellationSyncBEDataContainer loadDataContainer() {
         // The cast happens before the try, while the null check happens inside it, so a null node
         // simply returns null.
         final IdentifiableView explorerNode = (IdentifiableView) context.getCurrentExplorerNode();

         try {
        	if (explorerNode == null) return null;

            TimeLevelServlet servlet = ServletAccess.get(TimeLevelServlet.class);
            return servlet.readReloadedDataContainer(explorerNode.getObjectID());
        } catch (ServerAccessException e) {
            // Shows the server error through the context and returns null, so the caller skips
            // updating the model.
            ServerAccessUIUtil.showErrorMessage(context, e);
            return null;
        }
    }

}
