/*
 * Offers legal-entity partners in a sorted tree popup and checks each chosen tree path against a
 * LegalEntityPartnerConfig before accepting it. The tree comes from the partner data model
 * supplied by DimensionAccess, which is wrapped once in a TreeViewModel at construction. One of
 * the initSelectionField overloads must run before use. It installs the tree model, the validator
 * and the target that receives accepted selections. The config turns a chosen object into an error
 * text, and any non-empty text makes the validator throw a SelectionException, so the selection is
 * refused.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerGroupTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;

import org.jetbrains.annotations.NotNull;

public class LegalEntityPartnerSelectionField extends TreeSelectionField {

	private static final UIText PARTNER_REQUIRED_TEXT = UIText.DE("Bitte wählen Sie einen Partner aus.");
	private static final UIText PARTNER_GROUP_REQUIRED_TEXT = UIText.DE("Bitte wählen Sie eine Partnergruppe aus.");
	private static final UIText PARTNER_OR_GROUP_REQUIRED_TEXT = UIText.DE("Bitte wählen Sie einen Partner oder eine Partnergruppe.");
	public static final UIText ONLY_USER_DEFINED_ALLOWED_ERROR_TEXT = UIText.DE("Bitte wählen Sie einen benutzerdefinierten Partner.");
	private final TreeViewModel partnerTreeViewModel;
	private final LegalEntityPartnerConfig config;


	public LegalEntityPartnerSelectionField(LegalEntityPartnerConfig config) {
		this.config = config;
		// Created once per field and reused by every later initSelectionField call; activate and
		// deactivate drive its lifecycle.
		this.partnerTreeViewModel = new TreeViewModel(DimensionAccess.getInstance().getLegalEntityPartnerDataModel());
	}

	/**
	 * Accepted selections are written to the named field of the given panel model.
	 */
	public void initSelectionField(PanelModel panelModel, String fieldnameInPanelModel) {
		initSelectionField(new PanelSelectionModel(panelModel, fieldnameInPanelModel));
	}

	/**
	 * Accepted selections are kept only in a standalone DefaultSelectionModel.
	 */
	public void initSelectionField() {
		initSelectionField(new DefaultSelectionModel());
	}

	public void initSelectionField(SelectionModel selectionModel) {
		// The popup size is tied to this key in the user view config, apart from other selection
		// fields.
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeLegalEntity", getUIScaleContext()));
		DefaultTreeSelectionFieldModel treeSelectionFieldModel =
				new DefaultTreeSelectionFieldModel(new SortedLNTreeTableModel(partnerTreeViewModel), new NodeFormatModel(), null, true);
		treeSelectionFieldModel.setSelectionValidator(treeSelectionFieldTreePath -> {
			final Object objectToValidate = treeSelectionFieldModel.toObject(treeSelectionFieldTreePath);
			final TextData errorMessage = config.getErrorMessage(objectToValidate);
			// For example, a null selection under LEGAL_ENTITY_PARTNER_OR_DEFAULT returns
			// PARTNER_REQUIRED_TEXT and is refused here.
			if (!errorMessage.isEmpty()) {
				throw new SelectionException(errorMessage);
			}
		});
		treeSelectionFieldModel.setObjectSelectionDelegate(selectionModel);

		setTreeSelectionFieldModel(treeSelectionFieldModel);
	}

	@Override
	public void activate() {
		// The tree model is started before the field and, in deactivate, stopped after it.
		partnerTreeViewModel.activate();
		super.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		partnerTreeViewModel.deactivate();
	}

	public void setSelectedLegalEntityPartner(IdentifiableView partnerView) {
		// Maps the view to its tree path in the current field model, so initSelectionField must
		// have run first.
		getTreeSelectionFieldModel().setSelection(getTreeSelectionFieldModel().toTreePath(partnerView));
	}

	/**
	 * Returns the error text for a selected object, or Text.NIL in the enum below to accept it; it
	 * must not return null.
	 */
	public interface LegalEntityPartnerConfig {

		@NotNull TextData getErrorMessage(Object value);
	}

	public enum Config implements LegalEntityPartnerConfig {
		/**
		 * Accepts null and item nodes that are neither queries nor defaults; every other value
		 * gets ONLY_USER_DEFINED_ALLOWED_ERROR_TEXT.
		 */
		LEGAL_ENTITY_PARTNER_OR_NULL {
			@Override
			public @NotNull TextData getErrorMessage(Object value) {
				if (value == null) {
					return Text.NIL;
				}
				return !(value instanceof LegalEntityPartnerItemTreeDataNode)
						? ONLY_USER_DEFINED_ALLOWED_ERROR_TEXT
						: ((LegalEntityPartnerItemTreeDataNode) value).isQuery() || ((LegalEntityPartnerItemTreeDataNode) value).isDefault()
						? ONLY_USER_DEFINED_ALLOWED_ERROR_TEXT
						: Text.NIL;
			}
		},
		/**
		 * Accepts null and any item node except queries, so defaults pass; other values get
		 * PARTNER_REQUIRED_TEXT.
		 */
		LEGAL_ENTITY_PARTNER_OR_DEFAULT_OR_NULL {
			@Override
			public @NotNull TextData getErrorMessage(Object value) {
				if (value == null) {
					return Text.NIL;
				}
				return !(value instanceof LegalEntityPartnerItemTreeDataNode)
						? PARTNER_REQUIRED_TEXT
						: ((LegalEntityPartnerItemTreeDataNode) value).isQuery()
						? PARTNER_REQUIRED_TEXT
						: Text.NIL;
			}
		},
		/**
		 * Applies the same checks as the previous constant, except that null is refused too.
		 */
		LEGAL_ENTITY_PARTNER_OR_DEFAULT {
			@Override
			public @NotNull TextData getErrorMessage(Object value) {
				if (value == null) {
					return PARTNER_REQUIRED_TEXT;
				}
				return !(value instanceof LegalEntityPartnerItemTreeDataNode)
						? PARTNER_REQUIRED_TEXT
						: ((LegalEntityPartnerItemTreeDataNode) value).isQuery()
						? PARTNER_REQUIRED_TEXT
						: Text.NIL;
			}
		},
		/**
		 * Accepts any value-provider node; null fails the instanceof test and is refused.
		 */
		LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_GROUP {
			@Override
			public @NotNull TextData getErrorMessage(Object value) {
				return !(value instanceof LegalEntityPartnerValueProviderTreeDataNode)
						? PARTNER_OR_GROUP_REQUIRED_TEXT
						: Text.NIL;
			}
		},
		/**
		 * Accepts null and every item node, queries and defaults included.
		 */
		LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_NULL {
			@Override
			public @NotNull TextData getErrorMessage(Object value) {
				return value != null && !(value instanceof LegalEntityPartnerItemTreeDataNode)
						? PARTNER_REQUIRED_TEXT
						: Text.NIL;
			}
		},
		/**
		 * Accepts only null or a group node.
		 */
		LEGAL_ENTITY_PARTNER_GROUP_OR_NULL {
			@Override
			public @NotNull TextData getErrorMessage(Object value) {
				return value != null && !(value instanceof LegalEntityPartnerGroupTreeDataNode)
						? PARTNER_GROUP_REQUIRED_TEXT
						: Text.NIL;
			}
		},
		/**
		 * Accepts null or any value-provider node.
		 */
		LEGAL_ENTITY_PARTNER_OR_PARTNER_GROUP_OR_QUERY_OR_DEFAULT_OR_NULL {
			@Override
			public @NotNull TextData getErrorMessage(Object value) {
				return value != null && !(value instanceof LegalEntityPartnerValueProviderTreeDataNode)
						? PARTNER_OR_GROUP_REQUIRED_TEXT
						: Text.NIL;
			}
		}
	}
}
