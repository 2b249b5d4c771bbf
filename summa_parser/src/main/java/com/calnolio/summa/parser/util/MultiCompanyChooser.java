/*
 * Offers a checkbox list of companies from which the user picks any subset, shown as a two-column
 * sheet whose cells are computed on demand by an inner formula from the company list and a
 * selection set. Every change, whether from setCompanies, setSelectedCompanies, a checkbox edit or
 * a select-all/deselect-all link, ends the same way. The rows are rebuilt, which fires a sheet
 * change and notifies registered listeners, and then the two links are re-enabled or disabled. The
 * company list and the selection set are the shared state, and sheet row i stands for
 * companies.get(i).
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.SwingXComponent;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.LNVerticalFlowLayout2;
import com.calnolio.lisa.widgets.layout.LayoutUtil;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.ui_scaling.api.UIScaleContextAware;
import com.calnolio.ui_scaling.dto.UIScaleContext;
import com.calnolio.ui_scaling.service.UIScalingManagerService;
import com.calnolio.ui_util.border.ScaleBorderTransformer;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.border.Border;

import ln.base_data.i18n.UIText;
import ln.base_util.ArrayUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;

/**
 * Embedded swing component whose border follows the current UI scale context.
 */
public class MultiCompanyChooser extends JComponent implements SwingXComponent, UIScaleContextAware
{
    private Sheet sheet = new Sheet();
    private SheetTable sheetTable = new SheetTable(sheet);
    private LNHyperlink selectAllLink = new LNHyperlink(UIText.DE("Alles auswählen"));
    private LNHyperlink deselectAllLink = new LNHyperlink(UIText.DE("Alles abwählen"));
    /**
     * Display order of the rows; replaced wholesale by setCompanies.
     */
    private List<Company> companies = new ArrayList<>();
    /**
     * Holds chosen companies by Company equality; it can keep entries that are no longer in
     * companies, which getSelectedCompanies then filters out.
     */
    private Set<Company> selectedCompanySet = new HashSet<>();
    /**
     * Label-cell formats for selected and unselected rows; both start as clones of the same shared
     * format so that making selectedFormat bold does not touch the factory constant.
     */
    private LNCellFormat selectedFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
    private LNCellFormat unselectedFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
    /**
     * Copied into a new array on each add; there is no removal.
     */
    private SelectionListener[] selectionListeners = new SelectionListener[0];
    /**
     * Used for border transformation and for the checkbox column width, which is scaled only once
     * at construction.
     */
    private UIScaleContext uiScaleContext = UIScalingManagerService.getDefaultUIScaleContext();
    /**
     * Shared by both links; any other source is rejected with an exception.
     */
    private ActionListener actionListener = event ->  {
        if (event.getSource() == selectAllLink) {
            selectedCompanySet.addAll(companies);
            refreshRows();
            updateLinkStates();
        } else if (event.getSource() == deselectAllLink) {
            selectedCompanySet.clear();
            refreshRows();
            updateLinkStates();
        } else {
            throw new IllegalStateException("snh");
        }
    };

    public interface SelectionListener
    {
        void selectedCompanyChanged(Company[] selectedCompanies);
    }

    public MultiCompanyChooser()
    {
        layoutComponents();
        initColumns();
    }

    /**
     * Rejects null or empty input, so after a successful call the list always has at least one
     * entry. The selection set is not cleared, so still-equal companies stay selected.
     */
    public void setCompanies(Company[] companies)
    {
        if(companies == null || companies.length == 0)
            throw new IllegalArgumentException("The data source does not contain companies!");

        this.companies = new ArrayList<>(Arrays.asList(companies));
        refreshRows();
        updateLinkStates();
    }

    /**
     * Walks companies rather than the set, so the result follows row order and leaves out selected
     * entries that are missing from the current list.
     */
    public Company [] getSelectedCompanies()
    {
        List<Company> selected = new ArrayList<>();

        for (Company company : companies)
        {
            if (selectedCompanySet.contains(company))
                selected.add(company);
        }

        return selected.toArray(new Company[selected.size()]);
    }

    /**
     * A null array clears the selection. Each given company is mapped to the equivalent instance
     * in the list by property values, so callers may pass fresh copies, and entries with no match
     * are dropped.
     */
    public void setSelectedCompanies(Company[] selectedCompanies)
    {
        selectedCompanySet.clear();

        if(selectedCompanies != null)
        {
            for(Company selectedCompany : selectedCompanies)
            {
                Company matchingCompany = findMatchingCompany(companies, selectedCompany);

                if(matchingCompany != null)
                    selectedCompanySet.add(matchingCompany);
            }
        }

        refreshRows();
        updateLinkStates();
    }

    /**
     * Stores the context for later setBorder calls and passes it on to the current border if that
     * border can react to it.
     */
    @Override
    public void uiScaleContextChanged(UIScaleContext uiScaleContext)
    {
        this.uiScaleContext = uiScaleContext;

        if(getBorder() instanceof UIScaleContextAware)
            ((UIScaleContextAware)getBorder()).uiScaleContextChanged(uiScaleContext);
    }

    public UIScaleContext getUIScaleContext()
    {
        return uiScaleContext;
    }

    /**
     * Every border is run through the scale transformer with the context current at the time of
     * the call.
     */
    @Override
    public void setBorder(Border border)
    {
        super.setBorder(ScaleBorderTransformer.transform(border, uiScaleContext));
    }

    /**
     * Returns the first list entry that agrees on every property key of selectedCompany, comparing
     * only those keys. A selected company with no keys therefore matches the first entry. When the
     * candidate lacks a property, the selected value is first passed through
     * StringUtil.trimToNull, so a blank value can match an absent one.
     */
    private Company findMatchingCompany(List<Company> searchList, Company selectedCompany)
    {
        for(Company searchCompany : searchList)
        {
            boolean foundMatch = true;

            for (String selectedPropertyKey : selectedCompany.getPropertyKeys())
            {
                String searchValue = searchCompany.getProperty(selectedPropertyKey);
                String selectedValue = selectedCompany.getProperty(selectedPropertyKey);

                if(searchValue == null && selectedValue != null)
                    selectedValue = StringUtil.trimToNull(selectedValue);

                if(!Util.equals(searchValue, selectedValue))
                {
                    foundMatch = false;
                    break;
                }
            }

            if(foundMatch)
                return searchCompany;
        }

        return null;
    }
    
    public void addSelectionListener(SelectionListener selectionListener)
    {
        this.selectionListeners = (SelectionListener[]) ArrayUtil.addToArray(this.selectionListeners, selectionListener, new SelectionListener[0]);
    }

    /**
     * Sheet in column 0 fills the space and may shrink to 50, while the link panel in column 1 is
     * pinned to the top.
     */
    private void layoutComponents()
    {
        // links stay disabled until companies are set
        selectAllLink.setUsable(false);
        deselectAllLink.setUsable(false);

        // configure table
        sheetTable.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        sheetTable.setOpaque(false);

        // make buttons nice and top-aligned
        InnerFormPanel pnl = new InnerFormPanel();
        LNVerticalFlowLayout2 flowLayout = new LNVerticalFlowLayout2(pnl,
                LayoutUtil.INSETS_0_0_0_0, LayoutUtil.INSETS_0_0_0_0, 5);
        flowLayout.addRow(selectAllLink);
        flowLayout.addRow(deselectAllLink);

        // add all elements to the embedded form layout
        FormLayout formLayout = FormLayout.createEmbeddedDefault(this);
        formLayout.add(0, 0, sheetTable, FormLayout.BOTH_FILL);
        formLayout.add(1, 0, pnl, FormLayout.NORTH);

        formLayout.addColumnToFillIfSpaceAvailable(sheetTable);
        formLayout.setColumnToCrunchIfNecessary(sheetTable, 50);

        // register action listeners
        selectAllLink.addActionListener(actionListener);
        deselectAllLink.addActionListener(actionListener);
    }

    /**
     * Column 0 holds the checkbox, 22 units wide after scaling, and column 1 holds the name and
     * takes the remaining width through its weight of 1.0. Cell values come from
     * CompanyCellFormula rather than from stored cell data.
     */
    private void initColumns()
    {
        // create checkbox column
        Column chkColumn = sheet.addColumn();
        LNCellFormat checkBoxFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        LNCheckBox chkCellRenderer = new LNCheckBox();
        checkBoxFormat.setCellEditor(chkCellRenderer);
        checkBoxFormat.setCellRenderer(chkCellRenderer.getCellRenderer());
        chkColumn.setFormat(checkBoxFormat);
        chkColumn.setCellType(new LNTableCellType("checkbox"));
        chkColumn.setColumnWidth(uiScaleContext.scaleValue(22));

        // create label column and selected/unselected formats
        selectedFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        Column labelColumn = sheet.addColumn();
        labelColumn.setColumnAdjustingWeight(1.0);

        // create formula
        sheet.setFormula(new CompanyCellFormula());
    }

    /**
     * Recreates one row per company in list order, which keeps row index equal to list index for
     * the formula. Only the label cell format is set here, bold for selected rows.
     */
    private void refreshRows()
    {
        sheet.removeAllRows();

        for(Company company : companies)
        {
            Row row = sheet.addRow();
            LNCellFormat lblFormat = selectedCompanySet.contains(company) ? selectedFormat : unselectedFormat;
            row.getCell(1).setFormat(lblFormat);
        }

        sheet.fireSheetChanged();
        // Listeners hear of the change before updateLinkStates runs at each call site.
        notifySelectionListeners();
    }

    private void updateLinkStates()
    {
        // Counts only selected companies that are in the current list. For example, with 3
        // companies and 3 selected, select-all is disabled and deselect-all is enabled.
        int selectedCount = getSelectedCompanies().length;
        deselectAllLink.setUsable(selectedCount > 0);
        // Select-all stays usable while not every listed company is selected.
        selectAllLink.setUsable(selectedCount != companies.size());
    }
    
    /**
     * Each listener receives its own freshly built array.
     */
    private void notifySelectionListeners()
    {
        for (SelectionListener selectionListener : selectionListeners)
        {
            selectionListener.selectedCompanyChanged(getSelectedCompanies());
        }
    }

    /**
     * Computes column 0 as the selection flag and column 1 as the company name, both indexed by
     * row; any other column throws.
     */
    private class CompanyCellFormula implements CellFormula
    {
        public Object getValue(Cell aCell)
        {
            switch (aCell.getColumnIndex()) {
                case 0:
                    return selectedCompanySet.contains(companies.get(aCell.getRowIndex()));
                case 1:
                    return companies.get(aCell.getRowIndex()).getName();
                default:
                    throw new IllegalStateException("snh");
            }
        }

        /**
         * A null value is treated as unchecked. Any value other than Boolean.TRUE deselects the
         * row's company, and the whole sheet is then rebuilt.
         */
        public boolean setValue(Cell aCell, Object aValue)
        {
            if(aValue == null)
                aValue = Boolean.FALSE;

            Company company = companies.get(aCell.getRowIndex());

            if(aValue.equals(Boolean.TRUE))
                selectedCompanySet.add(company);
            else
                selectedCompanySet.remove(company);

            refreshRows();
            updateLinkStates();

            return false;
        }
    }
}
