/*
 * Ties a journal section's data reload to its selection state. On selection it subscribes itself,
 * for journalTimeLevel and journalConsolidatable, to both the vetoable and the plain property
 * change facades of the app frame view config, then reloads once. On deselection it drops the same
 * four subscriptions. Before either setting changes, the detail panel is warned. After it changes,
 * the subclass's journalChanged reloads the data. Changes made while the section is not selected
 * are not observed, so the reload on selection keeps the shown data current.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.locale.DefaultExplorerDetailSectionNameSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Capsules several of the functionalities of journal sections.
 */
public abstract class AbstractJournalSection extends DefaultExplorerDetailSection implements PropertyChangeListener,
		VetoableChangeListener {

    /** Creates a new AbstractJournalSection using the passed in generator config and name support. */
    public AbstractJournalSection(SectionGeneratorConfig sectionConf, DefaultExplorerDetailSectionNameSupport nameSupport) {
        super(sectionConf, nameSupport);
    }

    /** {@inheritDoc} */
	@Override
	public void selected() {
		// The base class handles selection first, and only then are the listeners added and the
		// data loaded.
		super.selected();
		registerJournalListeners();
	}

    /** {@inheritDoc} */
	@Override
	public void deselected() {
		super.deselected();
		unregisterJournalListeners();
	}

    /** Registers listeners to journal settings. */
	private void registerJournalListeners() {
		ExplorerContext explorerContext = getExplorerContext();
		explorerContext.getAppFrameViewConfig().getVetoableChangeFacade()
			.addVetoableChangeListener("journalTimeLevel", this);
		explorerContext.getAppFrameViewConfig().getVetoableChangeFacade()
			.addVetoableChangeListener("journalConsolidatable", this);
		explorerContext.getAppFrameViewConfig().getPropertyChangeFacade()
			.addPropertyChangeListener("journalTimeLevel", this);
		explorerContext.getAppFrameViewConfig().getPropertyChangeFacade()
			.addPropertyChangeListener("journalConsolidatable", this);
		
		// Reloading right after registering covers any journal setting changes made while the
		// section was deselected.
		journalChanged();
	}

    /** Removes the previously registered journal listeners. */
	private void unregisterJournalListeners() {
		ExplorerContext explorerContext = getExplorerContext();
		explorerContext.getAppFrameViewConfig().getVetoableChangeFacade()
			.removeVetoableChangeListener("journalTimeLevel", this);
		explorerContext.getAppFrameViewConfig().getVetoableChangeFacade()
			.removeVetoableChangeListener("journalConsolidatable", this);
		explorerContext.getAppFrameViewConfig().getPropertyChangeFacade()
			.removePropertyChangeListener("journalTimeLevel", this);
		explorerContext.getAppFrameViewConfig().getPropertyChangeFacade()
			.removePropertyChangeListener("journalConsolidatable", this);
	}
	
	/** {@inheritDoc} */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only these two property names lead to a reload, and any other name is ignored.
		if (evt.getPropertyName().equals("journalTimeLevel") ||
				evt.getPropertyName().equals("journalConsolidatable")) {
			
			journalChanged();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
		if (evt.getPropertyName().equals("journalTimeLevel") ||
				evt.getPropertyName().equals("journalConsolidatable")) {
			
			// No veto is ever raised; the detail panel is only told that its explorer node is
			// about to change, before the new value applies.
			getDetailPanel().explorerNodeWillChange();
		}
	}

	/**
	 * Reload the journal data.
	 */
	public abstract void journalChanged();
}
