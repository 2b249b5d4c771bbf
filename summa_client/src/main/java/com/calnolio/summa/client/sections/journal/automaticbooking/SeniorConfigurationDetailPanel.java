/*
 * Shows, read-only, the counter-booking rules that a position takes over from its parent position,
 * rendered as an HTML report inside a scroll pane. While the panel is active, a property listener
 * watches two model keys, a rules container and an associated owner, whose names depend on the
 * container value type. On activation and on every change of those keys, refreshMediaDocument
 * builds a fresh MediaDocument from the model and puts it into the shared
 * SimpleMediaDocumentSource, which the embedded editor displays. ReportConfiguration supplies the
 * report columns and ReportData supplies its description, rows and cells, both taken from the
 * rules container's ReportGenerator.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportColumn;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportConfiguration;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportData;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportFactory;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportTableAppearance;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.summa.client.sections.counterbooking.CounterBookingRulesTreeViewModel;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

public final class SeniorConfigurationDetailPanel extends CounterBookingRulesDetailPanel{

    private final SimpleMediaDocumentSource mediaDocumentSource = new SimpleMediaDocumentSource();
    private final FormPanel formPanel = new FormPanel(UIText.DE("Übergeordnete Konfiguration"),true);

    /**
     * Each event's name is compared with keys recomputed from the current container value type.
     * Registration only covers those two keys, so any other name throws IllegalStateException. The
     * check holds only while the value type is the same as it was at activation.
     */
    private PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            String key = evt.getPropertyName();
            if (Util.equals(key, ownerKey()) || Util.equals(key, containerKey()))
            {
                refreshMediaDocument();
            }
            else
            {
                throw new IllegalStateException("snh: unknown property name: " + key);
            }
        }
    };

    /**
     * The form panel holding the HTML editor is not toggled by the superclass call, so it is
     * switched here as well.
     */
    @Override
    public void setUsable(boolean usable)
    {
        super.setUsable(usable);
        this.formPanel.setUsable(usable);
    }

    @Override
    protected void initDPSection() {
        initDocumentEditor();
    }

    /**
     * Events raised while the panel was inactive were not heard, so the document is rebuilt right
     * after registering. This makes it match the model's current values.
     */
    @Override
    protected void doActivate() {
        this.model.getPropertyChangeFacade()
                .addPropertyChangeListener(containerKey(),propertyListener);
        this.model.getPropertyChangeFacade()
                .addPropertyChangeListener(ownerKey(),propertyListener);
        refreshMediaDocument();
    }

    /**
     * Removal uses keys recomputed from the value type, so it drops the same registrations only if
     * that type has not changed since doActivate.
     */
    @Override
    protected void doDeactivate() {
        this.model.getPropertyChangeFacade()
                .removePropertyChangeListener(containerKey(),propertyListener);
        this.model.getPropertyChangeFacade()
                .removePropertyChangeListener(ownerKey(),propertyListener);
    }

    @Override
    protected void financialAreaChanged(FinancialAreaTreeDataNode area) {
    }

    /**
     * The rules container and the parent come from the type-dependent keys; the owner comes from
     * the fixed key "Owner". For example, with SALDO_PERIODIC_UPDATE the keys read are
     * "SaldoWithPeriodicUpdateAssociatedContainer" and "SaldoWithPeriodicUpdateAssociatedOwner". A
     * null container leads to the empty document in buildMediaDocument.
     */
    private void refreshMediaDocument() {
        CounterBookingRulesDataContainer rulesDataContainer =
                (CounterBookingRulesDataContainer) model.get(containerKey());
        IdentifiableView parent = (IdentifiableView) model.get(ownerKey());
        IdentifiableView owner = (IdentifiableView) model.get("Owner");
        mediaDocumentSource.setMediaDocument(buildMediaDocument(rulesDataContainer,owner,parent));
    }

    /**
     * Every value type other than SALDO_PERIODIC_UPDATE, null included, maps to the Delta key. The
     * same mapping is used in ownerKey.
     */
    private String containerKey() {
        return getContainerValueType() == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ?
                "SaldoWithPeriodicUpdateAssociatedContainer" :
                "DeltaAssociatedContainer";
    }

    private String ownerKey() {
        return getContainerValueType() == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ?
                "SaldoWithPeriodicUpdateAssociatedOwner" :
                "DeltaAssociatedOwner";
    }

    /**
     * The editor and the hyperlink handler share mediaDocumentSource, so later setMediaDocument
     * calls change what the editor shows without rebuilding any widgets. Column 0 takes all spare
     * width, and the scroll pane fills the panel through the embedded layout.
     */
    private void initDocumentEditor() {
        EmbeddedHTMLEditor htmlEditor = new EmbeddedHTMLEditor(context, mediaDocumentSource,new ReadOnlyHTMLEditorConfig());
        this.mediaDocumentSource.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
        formPanel.add(0, 0, htmlEditor, FormPanel.HORIZONTAL_FILL);
        formPanel.addColToFillIfSpaceAvailable(0);

        LNScrollPane scrollPane = LNScrollPane.create(formPanel);
        scrollPane.setViewportBorder(null);
        VerticalFormFlowLayout.createEmbeddedDefault(this)
                .addFillableRow(scrollPane);
    }

    /**
     * With a rules container, the report generator for the current time level provides both the
     * column set and the row and cell data. The table is drawn with horizontally filled
     * appearance. Without a container, the document holds a single empty paragraph, so the editor
     * shows blank content rather than the previous report.
     */
    private MediaDocument buildMediaDocument(CounterBookingRulesDataContainer rule, IdentifiableView owner,
                                             IdentifiableView parent) {
        MediaDocument document;
        if (rule != null) {
            CounterBookingRulesDataContainer.ReportGenerator reportGenerator = rule.getReportGenerator(getTimeLevel());
            ReportConfiguration reportConfiguration = new ReportConfiguration(reportGenerator.getReportColumns());
            document = new DynamicMediaDocumentReportFactory(
                    DynamicMediaDocumentReportTableAppearance.createHorizontalFilled(),
                    reportConfiguration)
                    .createMediaDocument(new ReportData(owner, parent, reportGenerator));
        } else {
            document = new MediaDocument();
            document.addBlock(new ParagraphBlock(new TextContent("")));
        }
        return document;
    }

    // *****************************************************************************************************************
    // INNER CLASSES
    // *****************************************************************************************************************

    // Configuration of the MediaDocument-based report shown on the detail panel.
    private static class ReportConfiguration implements DynamicMediaDocumentReportConfiguration {
        private final DynamicMediaDocumentReportColumn[] columns;

        /**
         * The given column array is copied to avoid modification from outside.
         * @param columns the columns of the overview report; must not be null
         */
        public ReportConfiguration(DynamicMediaDocumentReportColumn[] columns) {
            // The copy keeps the columns fixed even if the caller's array is changed later.
            this.columns = Arrays.copyOf(columns, columns.length);
        }

        @Override
        public boolean showReportTableDescription() {
            return true;
        }

        @Override
        public DynamicMediaDocumentReportColumn[] getColumns() {
            return this.columns;
        }

        @Override
        public boolean showHeadlineRow() {
            return true;
        }

    }

    // Data of the MediaDocument-based report shown on the detail panel.
    private static class ReportData implements DynamicMediaDocumentReportData {
        /**
         * This holds the owner passed in, which refreshMediaDocument reads from the "Owner" key;
         * it only selects the account or position wording of the description.
         */
        private final IdentifiableView positionView;
        private final IdentifiableView parentView;
        private final CounterBookingRulesDataContainer.ReportGenerator reportGenerator;

        /**
         * Creates the report data for the given owner, its parent and report generator.
         * @param reportGenerator the generator of the corresponding report
         */
        public ReportData(IdentifiableView owner,IdentifiableView parent, CounterBookingRulesDataContainer.ReportGenerator reportGenerator) {
            this.positionView = owner;
            this.parentView = parent;
            this.reportGenerator = reportGenerator;
        }

        @Override
        public boolean isReportBuildable() {
            return true;
        }

        /**
         * The account wording is used when the owner is an AccountTreeDataNode or a
         * CounterBookingRulesTreeViewModel.AccountWrapper; otherwise the position wording is used.
         * "%1" becomes the parent's data, or Text.NIL when there is no parent. The cast to Object
         * lets the second instanceof test compile even if the compiler treats AccountWrapper as
         * inconvertible with IdentifiableView.
         */
        public MediaPart getReportDescription() {
            return new TextContent(UIText.iif(positionView instanceof AccountTreeDataNode|| (Object) positionView instanceof CounterBookingRulesTreeViewModel.AccountWrapper)
                    .thenDE("Für dieses Konto wird die Konfiguration der übergeordneten Position '%1' verwendet.")
                    .otherwise("Für diese Position wird die Konfiguration der übergeordneten Position '%1' verwendet.")
                    .param("%1", parentView != null ? parentView.toData() : (Data) Text.NIL)
                    .build());
        }

        @Override
        public boolean isColumnVisible(DynamicMediaDocumentReportColumn column) {
            return true;
        }

        /**
         * Rows and cells are delegated unchanged to the generator, so the report shows exactly the
         * rows the rules container reports for the time level the factory passes in.
         */
        @Override
        public String[] getRowKeys() {
            return reportGenerator.getRowKeys();
        }

        @Override
        public MediaPart[] getCellContent(DynamicMediaDocumentReportColumn column, String rowKey, int timeLevel) {
            return reportGenerator.getCellContent(column, rowKey, timeLevel);
        }

    }
}
