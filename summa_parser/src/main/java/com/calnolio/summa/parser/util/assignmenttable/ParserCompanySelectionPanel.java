package com.calnolio.summa.parser.util.assignmenttable;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.parser.util.datasource.Company;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits the legal entities (companies) of a data source: their name and short name in the
 * program and, where the data source has its own ids, the id in the data source. The companies
 * are kept as the text of Company.toString(List).
 */
public final class ParserCompanySelectionPanel extends FormPanel {

	private static final long serialVersionUID = 1L;

	private final ParserConfigPanel owner;
	private final boolean withDataSourceID;
	private final CompanyModel model = new CompanyModel();
	private final ListEditor editor = new ListEditor();

	/** A panel of name and short name; embedded in another form or standing alone. */
	@NotNull
	public static ParserCompanySelectionPanel create(@NotNull ParserConfigPanel owner, boolean embedded) {
		return new ParserCompanySelectionPanel(owner, embedded, false);
	}

	/** A panel of name, short name and id in the data source. */
	@NotNull
	public static ParserCompanySelectionPanel createDataSourceID(@NotNull ParserConfigPanel owner, boolean embedded) {
		return new ParserCompanySelectionPanel(owner, embedded, true);
	}

	private ParserCompanySelectionPanel(ParserConfigPanel owner, boolean embedded, boolean withDataSourceID) {
		super(UIText.DE("Buchungskreise"), !embedded);
		this.owner = owner;
		this.withDataSourceID = withDataSourceID;
		if (embedded) {
			setFormPanelType(FormPanelType.SUB_FORM_PANEL);
		}
		editor.setModel(model);
		add(0, 0, editor, FormPanel.BOTH_FILL);
		addColToFillIfSpaceAvailable(0);
		addRowToFillIfSpaceAvailable(0);
	}

	/** @param companies the companies as Company.toString(List) writes them; null for none */
	public void setCompanies(@Nullable String companies) {
		model.setCompanies(new ArrayList<>(Company.fromString(companies)));
	}

	/** The companies entered (without empty rows) as text for Company.fromString. */
	@NotNull
	public String getCompanies() {
		return Company.toString(filledCompanies());
	}

	/**
	 * Whether the companies are complete; if not, the user is told what is missing.
	 *
	 * @param requireCompanies whether at least one company must be entered
	 */
	public boolean validateProperties(boolean requireCompanies) {
		List<Company> companies = filledCompanies();
		UIText error = null;
		if (requireCompanies && companies.isEmpty()) {
			error = UIText.DE("Bitte legen Sie mindestens einen Buchungskreis an!");
		} else {
			for (Company company : companies) {
				if (withDataSourceID && company.getIdInDataSource().isEmpty()) {
					error = UIText.textDE("Der Buchungskreis '%1' muss im Feld 'ID in der Datenquelle' einen Wert definiert haben!")
							.param("%1", Text.safeValueOf(company.getName())).build();
					break;
				}
			}
		}
		if (error == null) {
			return true;
		}
		owner.requestFocus(editor);
		LNOptionPane.showErrorMessage(this, UIText.DE("Buchungskreise"), error);
		return false;
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		editor.setUsable(usable);
	}

	private List<Company> filledCompanies() {
		List<Company> result = new ArrayList<>();
		for (Company company : model.getList()) {
			if (!company.isEmpty()) {
				result.add(company);
			}
		}
		return result;
	}

	/** Column 0 name, 1 short name, 2 id in the data source (where shown). */
	private final class CompanyModel extends AbstractListEditorModel<Company> {
		private List<Company> companies = new ArrayList<>();
		private final StringField cellEditor = new StringField();

		CompanyModel() {
			super(0);
		}

		void setCompanies(List<Company> companies) {
			this.companies = companies;
			fireModelChanged();
		}

		@NotNull
		@Override
		protected List<Company> getList() {
			return companies;
		}

		@Override
		public int getColumnCount() {
			return withDataSourceID ? 3 : 2;
		}

		/** A name may be entered once. */
		@Override
		public boolean isMasterColumnValueInsertable(Object value) {
			String name = value == null ? "" : value.toString().trim();
			for (Company company : companies) {
				if (company.getName().equals(name)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public Object getValue(int row, int col) {
			Company company = companies.get(row);
			switch (col) {
				case 0:
					return company.getName();
				case 1:
					return company.getIdInSumma();
				default:
					return company.getIdInDataSource();
			}
		}

		@Override
		public void setValue(int row, int col, Object value) {
			String text = value == null ? "" : value.toString().trim();
			Company company = companies.get(row);
			switch (col) {
				case 0:
					company.setName(text);
					break;
				case 1:
					company.setIdInSumma(text);
					break;
				default:
					company.setIdInDataSource(text);
			}
			fireModelChanged();
		}

		@Override
		public void insertRow(int rowPosition, Object value) {
			companies.add(rowPosition, new Company());
			setValue(rowPosition, 0, value);
		}

		@NotNull
		@Override
		public LNCellFormat getCellFormat(int row, int col) {
			LNCellFormat format = (col == 0 ? LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT : LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER)
					.cloneFormat();
			format.setCellEditor(cellEditor);
			return format;
		}

		@NotNull
		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return getCellFormat(-1, 0);
		}

		@NotNull
		@Override
		public Data getColumnLabel(int col, int labelRow) {
			switch (col) {
				case 0:
					return UIText.DE("Angezeigter Name");
				case 1:
					return UIText.DE("Kürzel");
				default:
					return UIText.DE("ID in der Datenquelle");
			}
		}
	}
}
