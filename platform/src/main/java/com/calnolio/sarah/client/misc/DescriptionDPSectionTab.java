package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;

import java.awt.BorderLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tab with the description of an element: a document of the section model, editable while
 * the tab is usable and the edit handler allows it.
 */
public class DescriptionDPSectionTab extends DPSectionTab {

	/** Decides whether the description may be edited. */
	@FunctionalInterface
	public interface EditHandler {

		boolean isEditAllowed();
	}

	@NotNull
	private final String editKey;
	@NotNull
	private final PanelModelSarahMediaDocumentSource description;
	@NotNull
	private final EditHandler editHandler;
	@Nullable
	private EditableHTMLEditor editor;
	@Nullable
	private DPSectionModel model;

	/** The description under the document key, titled with the value under the title key. */
	public DescriptionDPSectionTab(@NotNull String documentKey, @NotNull String titleKey) {
		this(UIText.DE("Beschreibung"), documentKey, titleKey, () -> true);
	}

	public DescriptionDPSectionTab(@NotNull Data<?> title, @NotNull String documentKey, @NotNull String titleKey,
			@NotNull EditHandler editHandler) {
		this(title, documentKey, new PanelModelSarahMediaDocumentSource(documentKey, titleKey), editHandler);
	}

	public DescriptionDPSectionTab(@NotNull Data<?> title, @NotNull String editKey, @NotNull PanelModelSarahMediaDocumentSource description,
			@NotNull EditHandler editHandler) {
		super(title, false);
		this.editKey = editKey;
		this.description = description;
		this.editHandler = editHandler;
	}

	/** The key under which the model holds the document edited here. */
	@NotNull
	public String getEditKey() {
		return editKey;
	}

	@NotNull
	public PanelModelSarahMediaDocumentSource getDescription() {
		return description;
	}

	/** The symbol shown with the tab. */
	@NotNull
	protected Symbol getSymbol() {
		return Symbol.NIL;
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		model = dpSection.getDPSectionModel();
		if (editor == null) {
			editor = new EditableHTMLEditor(dpSection.getDetailPanelContext(), description, new DefaultSarahHTMLEditorConfig());
			getContentPanel().setLayout(new BorderLayout());
			getContentPanel().add(editor, BorderLayout.CENTER);
		}
	}

	@Override
	protected void activate() {
		if (model != null) {
			description.activate(model);
		}
	}

	@Override
	protected void deactivate() {
		if (model != null) {
			description.deactivate(model);
		}
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		if (editor != null) {
			editor.setUsable(usable && editHandler.isEditAllowed());
		}
	}
}
