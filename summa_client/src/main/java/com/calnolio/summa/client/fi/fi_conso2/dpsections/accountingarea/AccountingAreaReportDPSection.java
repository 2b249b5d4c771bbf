/*
 * Summary section for an accounting area. It has a single overview tab that shows two table
 * reports taken from `ConsolidatableReportDPSectionModel`. The title text is used both as the tab
 * title and, converted to a display string, as the section name. The reports are bound to model
 * keys in `initDPSection`, and their layout is set in `initUI`.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.sections.AbstractOverviewDPSection;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AccountingAreaReportDPSection extends AbstractOverviewDPSection {

  public AccountingAreaReportDPSection() {
    super(false);
  }

  @Override
  public Class getDPSectionModelClass() {
    return ConsolidatableReportDPSectionModel.class;
  }

  @Override
  public String getName() {
    // Derived from `getTitle`, so the name and the title always show the same text.
    return DisplayDataFormatContextManager.toDisplayString(getTitle());
  }

  @Nullable
  @Override
  public HelpID getHelpID() {
    return HelpID.create("AccountingAreaReportDPSection");
  }

  @Override
  public Data getTitle() {
    return UIText.DE("Zusammenfassung");
  }

  @Override
  protected DPSectionTab getOverviewTab() {
    return new ReportOverviewTab(getTitle());
  }

  /**
   * An inner class, so it can reach the outer section's `model` and `context`.
   */
  private final class ReportOverviewTab extends DPSectionTab {

    private final SimpleTableReportViewer categoryReport = new SimpleTableReportViewer();

    private final SimpleTableReportViewer summaryReport = new SimpleTableReportViewer();

    private ReportOverviewTab(@NotNull Data title) {
      super(title);
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
      // These keys must match the ones under which the section model stores its report data.
      categoryReport.setModelAndKey(AccountingAreaReportDPSection.this.model, "consolidatableCategoryReport");
      summaryReport.setModelAndKey(AccountingAreaReportDPSection.this.model, "consolidatableyReport");
      // Only the summary report gets a handler; its links navigate by OID within the section's
      // context.
      summaryReport.setHyperlinkHandler(
          new DefaultOIDNavigationHyperlinkHandler(AccountingAreaReportDPSection.this.context));
    }

    /**
     * No refresh is done when the tab is shown or hidden.
     */
    @Override
    protected void activate() {
      // nothing to do
    }

    @Override
    protected void deactivate() {
      // nothing to do
    }

    @Override
    protected void initUI() {
      FormLayout contentPanelLayout = getContentPanelLayout();
      // The summary report goes in row 0 and the category report below it in row 1, with the usual
      // row gap between them. Column 0 takes all the free width. The summary row may shrink, using
      // 20 as the argument, when space runs short.
      contentPanelLayout.add(0, 0, summaryReport, FormLayout.BOTH_FILL);
      contentPanelLayout.add(0, 1, categoryReport, FormLayout.BOTH_FILL);
      contentPanelLayout.setVerticalGapBefore(categoryReport, FormGap.GAP_BETWEEN_ROWS);
      contentPanelLayout.addColumnToFillIfSpaceAvailable(0);
      contentPanelLayout.setRowToCrunchIfNecessary(summaryReport, 20);
    }

  }
}
