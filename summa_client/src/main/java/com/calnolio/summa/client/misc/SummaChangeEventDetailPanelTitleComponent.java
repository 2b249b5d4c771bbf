/*
 * Change event title component that carries the view config and the context-column flag, both
 * fixed at construction. It hands them to a SummaChangeEventEditor each time the dialog opens and
 * exposes them to the base class through its overrides.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.ChangeEventDialogCreator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

/** Summa specific implementation that knows of the need to provide additional info like view settings */
public class SummaChangeEventDetailPanelTitleComponent extends ChangeEventDetailPanelTitleComponent
{
	private final boolean contextColumnVisible;
	
	private final ClarkAppFrameViewConfig viewConfig;
	
	
	public SummaChangeEventDetailPanelTitleComponent(DetailPanelContext context,
			ClarkAppFrameViewConfig viewConfig, boolean contextColumnVisible)
	{
		super(context);
		
		this.viewConfig = viewConfig;
		this.contextColumnVisible = contextColumnVisible;
	}
	
	@Override
	protected void showDialog()
	{
		// A new editor is built on every opening, so each dialog gets its own invert-rates state
		// and listener registration.
		SummaChangeEventEditor editor = new SummaChangeEventEditor(getTreeDataNode(), viewConfig,
				contextColumnVisible);
		ChangeEventDialogCreator.showDialog(editor, getTreeDataNode(), getContext());
	}
	
	@Override
	protected boolean isContextColumnVisible()
	{
		return contextColumnVisible;
	}
	
	@Override
	protected ClarkAppFrameViewConfig getClarkAppFrameViewConfig()
	{
		return viewConfig;
	}
}
