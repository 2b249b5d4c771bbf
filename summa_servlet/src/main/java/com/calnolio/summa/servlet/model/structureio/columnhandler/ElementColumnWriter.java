/*
 * Writes one element's values into output rows, one column block per call, clearing columns when
 * blocks are filtered out. Subclasses supply the blocks through hasNextColumnBlock and
 * processNextColumnBlock, may fill static values, and clear their columns. Each writeRow call that
 * returns true has written exactly one block; false means no block is left.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;

/**
 * Use for structure->table
 */
public abstract class ElementColumnWriter<T> {
	/**
	 * Moves from INITIAL to the to-write state when a first block exists, and to the written state
	 * after the first block is written; it never moves back.
	 */
	private enum WriterState {
		INITIAL,
		AT_LEAST_ONE_COLUMN_BLOCK_TO_WRITE,
		AT_LEAST_ONE_COLUMN_BLOCK_WRITTEN,
	}

	public static final ElementColumnWriter<?> EMPTY_WRITER = createEmptyWriter();

	public static ElementColumnWriter<?> createEmptyWriter() {
		// Has no blocks, so writeRow returns false at once and the throwing processNextColumnBlock
		// is never reached.
		return new ElementColumnWriter<Void>(null) {

			@Override
			protected boolean hasNextColumnBlock() {
				return false;
			}


			@Override
			protected void clearColumnValues(final RowOutputHandler rowHandler) {

			}

			@Override
			protected void processNextColumnBlock(final RowOutputHandler rowHandler)
			{
				throw new IllegalStateException("snh");
			}
		};
	}

	private final T element;
	private boolean cleared;
	private boolean staticValuesFilled = false;
	private WriterState state = WriterState.INITIAL;

	/**
	 * Creates a column writer without an element.
	 */
	ElementColumnWriter() {
		element = null;
	}

	protected ElementColumnWriter(final T element) {
		this.element = element;
	}

	protected T getElement() {
		return element;
	}

	/**
	 * True when blocks existed but every one so far was filtered out.
	 */
	boolean hasPendingColumnBlock() {
		return this.state == WriterState.AT_LEAST_ONE_COLUMN_BLOCK_TO_WRITE;
	}

	/**
	 * With three blocks where the second is filtered: call one writes block one; call two clears
	 * after block two is filtered, then writes block three; call three finds no block, clears once
	 * and returns false.
	 */
	boolean writeRow(final RowOutputHandler rowHandler) {
		while (hasNextColumnBlock()) {
			if (state == WriterState.INITIAL) {
				state = WriterState.AT_LEAST_ONE_COLUMN_BLOCK_TO_WRITE;
			}
			try {
				// Static values are filled again before each block until one block has been
				// written, because a filtered block leaves the flag unset.
				if (!staticValuesFilled) {
					fillStaticValuesOnce(rowHandler);
				}
			} catch (final RowOutputHandler.OutputRowFilteredException e) {
				//static values are filtered, stop writing blocks
				break;
			}
			try {
				processNextColumnBlock(rowHandler);
				staticValuesFilled = true;
				if (state == WriterState.AT_LEAST_ONE_COLUMN_BLOCK_TO_WRITE) {
					state = WriterState.AT_LEAST_ONE_COLUMN_BLOCK_WRITTEN;
				}
				return true;
			} catch (final RowOutputHandler.OutputRowFilteredException e) {
				//do not write column values, e.g. if a user filter doesn't match
				clearColumnValues(rowHandler);
			}
		}
		if (!cleared) {
			clearColumnsOnce(rowHandler);
		}
		return false;
	}

	protected void fillStaticValuesOnce(final RowOutputHandler rowHandler)
	throws RowOutputHandler.OutputRowFilteredException
	{
	}

	protected abstract boolean hasNextColumnBlock();

	protected abstract void clearColumnValues(final RowOutputHandler rowHandler);

	protected abstract void processNextColumnBlock(final RowOutputHandler rowHandler)
	throws RowOutputHandler.OutputRowFilteredException;

	private void clearColumnsOnce(final RowOutputHandler rowHandler) {
		cleared = true;
		clearColumnValues(rowHandler);
	}
}
