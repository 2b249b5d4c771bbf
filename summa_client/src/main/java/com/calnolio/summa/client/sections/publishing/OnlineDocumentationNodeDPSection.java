/*
 * Shows the detail view of an online documentation node, made of a general panel and a tab manager
 * with a content tab and a description tab. The general panel binds the type, name and output file
 * name to the section model and has a link that has the server produce the help file and then
 * downloads it. initDPSection binds the fields and initializes the tabs before building the
 * layout, so tabManager.initDPSection always precedes tabManager.initUI. Usability, activation and
 * deactivation are passed on to the general panel and the tab manager.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;

import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

public class OnlineDocumentationNodeDPSection extends NonScrollingDPSection {

    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final PanelStringField fileNameField = new PanelStringField();
    private final LNHyperlink downloadLink = new LNHyperlink(UIText.DE("Datei erzeugen"));
    private final DPSectionTabManager tabManager = new DPSectionTabManager(
            new OnlineDocumentationNodeContentDPSectionTab(UIText.DE("Inhalt")),
            new DPSectionTab[]{new DescriptionDPSectionTab("descriptionMediaDocument", "name")}
    );

    public Class getDPSectionModelClass() {
        return DefaultDPSectionModel.class;
    }

    @Override
    public void initDPSection() {
        // typeLabel reads two keys, key_type and oid, while each of the other fields reads a
        // single key.
        typeLabel.setModelAndKey(getDPSectionModel(), "key_type", "oid");
        nameField.setModelAndKey(getDPSectionModel(), "name");
        fileNameField.setModelAndKey(getDPSectionModel(), "onlineDocFileName");
        tabManager.initDPSection(this);

        buildGeneralPanel();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        generalPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    @Override
    public void deactivate() {
        tabManager.deactivate();
    }

    @Override
    public void activate() {
        tabManager.activate();
    }

    private void buildGeneralPanel() {
        // Java evaluates this as (source == downloadLink) != usable. The callback therefore yields
        // the inverse of usable for the download link and usable itself for every other component;
        // with usable false, for example, only the link gets true.
        generalPanel.setUsableCallback((source, usable) -> source == downloadLink != usable);
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.enableToggling("OnlineDocumentationNodeGeneralPanel");

        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
        // The name is entered without .jar, and the download passes jar separately as the file
        // type.
        generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Dateiname (ohne .jar):")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, 2, fileNameField, FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Aktionen:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, 3, downloadLink, FormAlignment.HORIZONTAL_FILL);
        generalPanel.addColToFillIfSpaceAvailable(1);

        // The tab manager's UI has to exist before its component is added as the second row of the
        // vertical layout.
        tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(tabManager.getUIComponent());

        downloadLink.addActionListener(downloadListener);
    }

    /**
     * Each click asks the PublishingServlet to produce the help file for the current explorer
     * node's object ID. The file name it returns is handed to the file download service with the
     * jar extension. The current explorer node must be an IdentifiableView, or the cast throws
     * ClassCastException. A ServerAccessException raised in the try block is shown as an error
     * message instead of propagating.
     */
    private final ActionListener downloadListener = event -> {
        IdentifiableView onlineDocumentationNode = (IdentifiableView) context.getCurrentExplorerNode();
        try {
            PublishingServlet publishingServlet = ServletAccess.get(PublishingServlet.class);
            String fileName = publishingServlet.readHelpFile(onlineDocumentationNode.getObjectID());
            getSarahAccessBridge().getFileDownloadService().downloadAndSaveFile(context, fileName, "jar");
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
    };

    /**
     * Looks up the SarahAccessBridge instance inside AccessController.doPrivileged, so the lookup
     * runs with this class's own permissions rather than those of its callers on the stack.
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
            @Override
            public SarahAccessBridge run() {
                return SarahAccessBridge.getInstance();
            }
        });
    }
}
