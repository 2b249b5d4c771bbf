package com.calnolio.lisa.widgets.util;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows that something is loading: a running progress bar of unknown length, centred in the space given. It runs
 * only while visible.
 */
public class ProgressIndicator extends JPanel {

	private final JProgressBar progressBar = new JProgressBar();

	public ProgressIndicator() {
		super(new GridBagLayout());
		setOpaque(false);
		progressBar.setIndeterminate(true);
		progressBar.setPreferredSize(new Dimension(160, progressBar.getPreferredSize().height));
		add(progressBar);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		progressBar.setIndeterminate(visible);
	}
}
