/*
 * Context for a comment column that borrows its column settings from a referenced column
 * configuration but keeps its own comment configuration for the headline. Its default headline is
 * a fixed German text.
 */
package com.calnolio.summa.client.sections.position.columns.financialViewConfig;

import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.CommentFinancialViewConfig;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class CommentFinancialViewConfigContext extends AbstractFinancialViewColumnConfigContext {

	private final CommentFinancialViewConfig commentFinancialViewConfig;

	public CommentFinancialViewConfigContext(final ClarkAppFrameViewConfig viewConfig, final CommentFinancialViewConfig commentFinancialViewConfig) {
		// The base class is given the referenced column configuration. As a result,
		// getFinancialViewColumnConfig and getSparkLineConfig describe the referenced column, not
		// the comment configuration itself.
		super(viewConfig, commentFinancialViewConfig.getReferenceFinancialViewColumnConfig());
		this.commentFinancialViewConfig = commentFinancialViewConfig;
	}

	@Override
	@NotNull
	protected UIText doGetHeadline(final PeriodDimObject actuallyUsedPeriodDimObjectToRender) {
		return UIText.DE("Kommentar");
	}

	/**
	 * Overrides the base version so that the comment configuration's own manual headline is
	 * checked, rather than the referenced column's. Without this override, a manual headline on
	 * the referenced column would label the comment column.
	 */
	@NotNull
	@Override
	public UIText getHeadline(final PeriodDimObject actuallyUsedPeriodDimObjectToRender) {

		if(commentFinancialViewConfig.getManualHeadline() != null){
			return  UIText.GLOBAL(commentFinancialViewConfig.getManualHeadline());
		}

		return doGetHeadline(actuallyUsedPeriodDimObjectToRender);
	}

	public CommentFinancialViewConfig getCommentFinancialViewConfig() {
		return commentFinancialViewConfig;
	}

}
