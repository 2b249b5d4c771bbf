/*
 * Row context for table-to-structure reading that carries the user name and the element handler
 * currently set for the row.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import java.util.List;

/**
 * Use for table->structure
 */
public class ElementRowContext extends RowContext<ElementHandler<?>> {
	private final String userName;
	/**
	 * Null until setHandler is called.
	 */
	ElementHandler<?> handler;

	public ElementRowContext(final String userName, final List<String> headerNames, final AttributableCache attributableCache) {
		super(headerNames, attributableCache);
		this.userName = userName;
	}

	@Override
	protected String getUserName() {
		return userName;
	}

	@Override
	protected void setHandler(final ElementHandler<?> handler) {
		this.handler = handler;
	}

	@Override
	public ElementHandler<?> getHandler() {
		return handler;
	}

}
