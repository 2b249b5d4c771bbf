/*
 * Shows the configuration tab of a data source's detail panel. showParser swaps the content of one
 * embedded panel between a hint message and a converter-specific ParserConfigPanel. initDPSection
 * must run before showParser, because the section model and the detail context it stores are
 * handed to the new panel, and the model is read for "parserContext". activate and deactivate are
 * forwarded to the current panel when one exists. The ID of the converter last shown is
 * remembered, so a repeated call for the same converter keeps the panel and only refreshes its
 * assignment table context.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

final class ParserConfigurationTab extends DPSectionTab
{
    private DPSectionModel dpModel;
    private DetailPanelContext detailContext;
    private final InnerFormPanel infoPanel = new InnerFormPanel();
    private final LNLabel messageLabel;
    private final FormPanel messagePanel;
    private final FormLayout formLayout;
    /**
     * Holds the ID of the converter currently shown, or -1 when none is shown, which is also the
     * starting value.
     */
    private int selectedInfoId;
    /**
     * This field is non-null only while a converter that needs configuration is shown.
     */
    private ParserConfigPanel parserPanel;

    ParserConfigurationTab()
    {
        super(UIName.DE("Konfiguration"), true);
        this.messageLabel = new LNLabel();
        this.messagePanel = new FormPanel(true);
        this.formLayout = FormLayout.createEmbeddedDefault(this.infoPanel);
        this.selectedInfoId = -1;
    }

    protected void initDPSection(DPSection dpSection)
    {
        this.dpModel = dpSection.getDPSectionModel();
        this.detailContext = dpSection.getDetailPanelContext();
    }

    protected void initUI()
    {
        VerticalFormFlowLayout.createForDetailPanel(this).addRow(this.infoPanel);
        // The message label fills cell 0,0 of the info panel. That cell grows in both directions,
        // and row 0 may be shrunk when space runs short.
        this.formLayout.add(0, 0, this.messageLabel, FormPanel.BOTH_FILL);
        this.formLayout.addColumnToFillIfSpaceAvailable(0);
        this.formLayout.addRowToFillIfSpaceAvailable(0);
        this.formLayout.setRowToCrunchIfNecessary(0, 100);
        // The label is also centred in messagePanel. showParser places either the label alone or
        // messagePanel in the info panel.
        this.messagePanel.add(0, 0, this.messageLabel, FormLayout.CENTER);
        this.messagePanel.addColToFillIfSpaceAvailable(0);
        this.messagePanel.addRowToFillIfSpaceAvailable(0);
    }

    protected void activate()
    {
        if (this.parserPanel != null)
        {
            this.parserPanel.activate();
        }
    }

    protected void deactivate()
    {
        if (this.parserPanel != null)
        {
            this.parserPanel.deactivate();
        }
    }

    void showParser(@Nullable SuSaParserMetaInfo metaInfo, ParserBuilder builder)
    {
        // newParser is true when metaInfo has the ID already shown. noParser is true when no
        // converter was shown and none is requested. In either case the current content is kept.
        boolean newParser = metaInfo != null && this.selectedInfoId == metaInfo.getID();
        boolean noParser = metaInfo == null && this.selectedInfoId == -1;
        // Example: with ID 7 shown, another call with ID 7 skips the rebuild, while a call with ID
        // 9 or with null rebuilds the content.
        if (!newParser && !noParser)
        {
            this.selectedInfoId = metaInfo == null ? -1 : metaInfo.getID();
            this.infoPanel.removeAll();
            // The content is chosen in order. No builder gives the hint to choose a converter. A
            // builder whose createSuSaParser returns null gives the unsupported-source message. A
            // builder that needs configuration gives its own panel. Anything else gives a message
            // naming the converter and saying it needs no further configuration.
            if (builder == null)
            {
                this.parserPanel = null;
                this.messageLabel.setText(UIText.DE("Bitte wählen Sie einen Konverter!"));
                this.formLayout.add(0, 0, this.messageLabel, FormPanel.CENTER);
            }
            else if (builder.createSuSaParser() == null)
            {
                this.parserPanel = null;
                this.messageLabel.setText(UIText.DE("Diese Datenquelle wird nicht mehr unterstützt. Bitte wenden Sie sich an Ihren CalnoLio-Berater!"));
                this.formLayout.add(0, 0, this.messagePanel, FormPanel.BOTH_FILL);
            }
            else if (builder.needsConfiguration())
            {
                this.parserPanel = builder.createParserConfigPanel(this.detailContext);
                // The new panel is initialised from the section model, takes over this tab's
                // usable state, and receives the "parserContext" entry marked as coming from the
                // database.
                this.parserPanel.initModel(this.dpModel);
                this.parserPanel.setUsable(this.isUsable());
                SuSaParserAssignmentTableContext content = (SuSaParserAssignmentTableContext) this.dpModel.get("parserContext");
                this.parserPanel.setSuSaParserAssignmentTableContext(content, SuSaParserAssignmentTableContextSource.DATABASE);
                this.formLayout.add(0, 0, this.parserPanel.getComponent(), FormAlignment.BOTH_FILL);
            }
            else
            {
                this.parserPanel = null;
                this.messageLabel.setText(UIText.textDE("Der Konverter '%1' benötigt keine weitere Konfiguration.")
                        .param("%1", metaInfo == null ? UIText.NIL : (Data) metaInfo.getName()).build());
                this.formLayout.add(0, 0, this.messagePanel, FormPanel.BOTH_FILL);
            }

            // Revalidation and repaint are needed because the info panel's children were replaced.
            LNSwingUtilities.validateAndRepaint(this);
        }
        else if (builder != null && builder.needsConfiguration())
        {
            // The same converter is already shown, so only the assignment table context is
            // refreshed from the model. This relies on an earlier call having created parserPanel
            // for this converter.
            SuSaParserAssignmentTableContext content = (SuSaParserAssignmentTableContext) this.dpModel.get("parserContext");
            this.parserPanel.setSuSaParserAssignmentTableContext(content, SuSaParserAssignmentTableContextSource.DATABASE);
        }
    }

    ParserConfigPanel getParserPanel()
    {
        return this.parserPanel;
    }
}
