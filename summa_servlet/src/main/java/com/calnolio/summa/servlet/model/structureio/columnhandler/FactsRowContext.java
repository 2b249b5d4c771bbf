/*
 * Row context for facts imports that keeps the current facts handler in a plain field and always
 * reports the user name as "UNKNOWN".
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import java.util.List;

public class FactsRowContext extends RowContext<FactsHandler<?>> {

	FactsHandler<?> handler;

	public FactsRowContext(List<String> rowValues, AttributableCache attributeCache) {
		super(rowValues, attributeCache);
	}

	@Override
	public FactsHandler<?> getHandler() {
		return this.handler;
	}

	@Override
	public void setHandler(FactsHandler<?> handler) {
		this.handler = handler;
	}

	@Override
	protected String getUserName() {
		return "UNKNOWN";
	}

}
