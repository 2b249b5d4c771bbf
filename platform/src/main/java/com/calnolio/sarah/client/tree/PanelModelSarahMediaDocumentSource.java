/*
 * Keeps a media document and its title in step with two keys of a detail panel model. Activating
 * attaches listeners for both keys and loads at once. Later model changes schedule a reload on the
 * event thread, where only the newest pending one runs. Editor changes are written back under the
 * document key, and the writing flag keeps that write from triggering a reload.
 */
package com.calnolio.sarah.client.tree;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The media document a detail panel model holds under a key, with its title under another key.
 * While active it follows the model; what editors change goes back into the model.
 */
public class PanelModelSarahMediaDocumentSource extends DefaultSarahMediaDocumentSource {

	@NotNull
	private final String documentKey;
	@NotNull
	private final String titleKey;
	@Nullable
	private DPSectionModel model;
	/**
	 * Raised by each schedule and abort; a queued load runs only if the value is unchanged. For
	 * example, two quick changes queue generations 1 and 2, and only 2 loads.
	 */
	private int loadGeneration;
	/**
	 * True while an editor's document is being written to the model, so the change event this
	 * causes is ignored.
	 */
	private boolean writing;
	private final PropertyChangeListener modelListener = event -> scheduleLoad();

	public PanelModelSarahMediaDocumentSource(@NotNull String documentKey, @NotNull String titleKey) {
		this.documentKey = documentKey;
		this.titleKey = titleKey;
	}

	@Nullable
	public DPSectionModel getModel() {
		return model;
	}

	@Override
	public void activate(@NotNull DPSectionModel newModel) {
		super.activate(newModel);
		// The previous model is detached before the new one is stored, so deactivate still sees it
		// as current and drops its pending load.
		if (model != null) {
			deactivate(model);
		}
		model = newModel;
		newModel.getPropertyChangeFacade().addPropertyChangeListener(documentKey, modelListener);
		newModel.getPropertyChangeFacade().addPropertyChangeListener(titleKey, modelListener);
		load();
	}

	@Override
	public void deactivate(@NotNull DPSectionModel oldModel) {
		super.deactivate(oldModel);
		oldModel.getPropertyChangeFacade().removePropertyChangeListener(documentKey, modelListener);
		oldModel.getPropertyChangeFacade().removePropertyChangeListener(titleKey, modelListener);
		if (model == oldModel) {
			abortLoader();
			model = null;
		}
	}

	/** Drops a load of the model's document that is still pending. */
	public void abortLoader() {
		loadGeneration++;
	}

	private void scheduleLoad() {
		if (writing) {
			return;
		}
		int generation = ++loadGeneration;
		SwingUtilities.invokeLater(() -> {
			if (generation == loadGeneration) {
				load();
			}
		});
	}

	private void load() {
		DPSectionModel current = model;
		if (current == null) {
			return;
		}
		Object title = current.get(titleKey);
		setMediaDocumentTitle(title instanceof Data ? (Data<?>) title : null);
		Object document = current.get(documentKey);
		// A value that is not a document yields an empty one; setting it also forgets the last
		// editor and tells listeners to reload.
		setMediaDocument(document instanceof MediaDocument ? (MediaDocument) document : null);
	}

	@Override
	public void changedByEditor(@NotNull EditorCallback callback) {
		super.changedByEditor(callback);
		DPSectionModel current = model;
		if (current != null && callback.isValid()) {
			writing = true;
			try {
				current.set(documentKey, callback.createMediaDocument(isFatObjectsAllowed()));
			} finally {
				writing = false;
			}
		}
	}
}
