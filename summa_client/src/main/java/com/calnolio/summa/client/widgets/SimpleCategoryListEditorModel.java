package com.calnolio.summa.client.widgets;

import com.calnolio.adam.shared.AdamKeys;
import com.calnolio.adam.shared.communication.datamodel.SimpleCategoryDataModelGenerator;
import com.calnolio.adam.shared.develop.RFCCategorySimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.develop.StateSimpleCategoryMemberIdentifiableView;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;

/**
 * Edits the members of a simple category: their names (column 0) and whether they are archived
 * (column 1); a language (RFC_LANGUAGE) also has its tag (column 2, e.g. "de"), typed for a new one,
 * which the server reads from the user object "rfcLanguageTag". The rows are copies of the members, so nothing changes on the server until the list
 * is sent. New members have no object id yet (-1).
 */
final class SimpleCategoryListEditorModel extends AbstractListEditorModel<IdentifiableView> {

	private static final int NAME_COLUMN = 0;
	private static final int ARCHIVED_COLUMN = 1;
	private static final int TAG_COLUMN = 2;

	private final List<IdentifiableView> members = new ArrayList<>();

	private final SimpleCategories category;

	/** The names are typed into their cells (and the empty row's), the archived flag ticked in its cell. */
	private final LNCellFormat nameFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	private final LNCellFormat archivedFormat = LNCellFormatFactory.createFormatCheckboxCenter();
	/** A new language's tag is typed; a saved language keeps its tag (the server takes no other). */
	private final LNCellFormat tagFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

	@SuppressWarnings("unchecked")
	SimpleCategoryListEditorModel(@NotNull SimpleCategories category) {
		super(NAME_COLUMN, category == SimpleCategories.RFC_LANGUAGE ? 3 : 2, LNTableCellType.STRING_CELL_TYPE);
		nameFormat.setCellEditor(new StringField());
		tagFormat.setCellEditor(new StringField());
		this.category = category;
		ListMapDataModel model = DataModelAccess.get(SimpleCategoryDataModelGenerator.class);
		List<SimpleCategoryMemberIdentifiableView> current = model.getList(category);
		if (current != null) {
			for (SimpleCategoryMemberIdentifiableView member : current) {
				members.add((IdentifiableView) member.clone());
			}
		}
	}

	/** The edited members, in the order shown. */
	@Override
	protected List<IdentifiableView> getList() {
		return members;
	}

	@Override
	public Object getValue(int row, int col) {
		IdentifiableView member = members.get(row);
		if (col == NAME_COLUMN) {
			return member.getName();
		}
		if (col == TAG_COLUMN) {
			return member.getUserObject(AdamKeys.RFC.LANGUAGE_TAG);
		}
		return member instanceof SimpleCategoryMemberIdentifiableView && ((SimpleCategoryMemberIdentifiableView) member).isArchived();
	}

	@Override
	public void setValue(int row, int col, Object value) {
		IdentifiableView member = members.get(row);
		if (col == NAME_COLUMN) {
			member.setNameData((NameData) Name.safeValueOf(value == null ? "" : value.toString().trim()));
		} else if (col == TAG_COLUMN) {
			member.setUserObject(AdamKeys.RFC.LANGUAGE_TAG, value == null || value.toString().isBlank() ? null : value.toString().trim());
		} else if (member instanceof SimpleCategoryMemberIdentifiableView) {
			((SimpleCategoryMemberIdentifiableView) member).setArchived(Boolean.TRUE.equals(value));
		}
		fireModelChanged();
	}

	@Override
	public LNTableCellType getCellType(int row, int col) {
		return col == ARCHIVED_COLUMN ? LNTableCellType.BOOLEAN_CELL_TYPE : LNTableCellType.STRING_CELL_TYPE;
	}

	@Override
	public LNCellFormat getCellFormat(int row, int col) {
		if (col == TAG_COLUMN) {
			return members.get(row).getObjectID() < 0 ? tagFormat : LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
		}
		return col == NAME_COLUMN ? nameFormat : archivedFormat;
	}

	@Override
	public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
		return nameFormat;
	}

	@Override
	public Data getColumnLabel(int col, int labelRow) {
		return col == NAME_COLUMN ? UIText.DE("Name") : col == TAG_COLUMN ? UIText.DE("Sprachkennung") : UIText.DE("Archiviert");
	}

	/** A new member with the name typed into the empty row. */
	@Override
	public void insertRow(int rowPosition, Object value) {
		SimpleCategoryMemberIdentifiableView member = newMember();
		member.setNameData((NameData) Name.safeValueOf(value == null ? "" : value.toString().trim()));
		members.add(rowPosition, member);
		fireModelChanged();
	}

	/** A member of the view type the server's category model takes for the category. */
	private SimpleCategoryMemberIdentifiableView newMember() {
		switch (category) {
			case STATE:
				return new StateSimpleCategoryMemberIdentifiableView(-1L);
			case RFC_CATEGORY:
			case VIDEO_CATEGORY:
			case TRAINING_CATEGORY:
				return new RFCCategorySimpleCategoryMemberIdentifiableView(-1L);
			default:
				return new SimpleCategoryMemberIdentifiableView(-1L);
		}
	}

	boolean hasMissingEntries() {
		return !getMissingEntries().isEmpty();
	}

	/** One line per row without a name, or a new language without its tag, e.g. "Zeile 3: Name". */
	@NotNull
	List<TextBlock> getMissingEntries() {
		List<TextBlock> missing = new ArrayList<>();
		for (int row = 0; row < members.size(); row++) {
			String name = members.get(row).getName();
			if (name == null || name.isBlank()) {
				missing.add(TextBlock.valueOf("Zeile " + (row + 1) + ": Name"));
			}
			if (getColumnCount() > TAG_COLUMN && members.get(row).getObjectID() < 0 && getValue(row, TAG_COLUMN) == null) {
				missing.add(TextBlock.valueOf("Zeile " + (row + 1) + ": Sprachkennung"));
			}
		}
		return missing;
	}
}
