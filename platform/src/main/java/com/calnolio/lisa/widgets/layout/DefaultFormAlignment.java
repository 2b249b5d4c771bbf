package com.calnolio.lisa.widgets.layout;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * An alignment whose function gives a component's x and width in its cell; vertically it sits as
 * the given vertical alignment says.
 */
public class DefaultFormAlignment extends FormAlignment {

	public enum DefaultVerticalAlignment {
		North(GridBagConstraints.PAGE_START), Center(GridBagConstraints.CENTER), South(GridBagConstraints.PAGE_END);

		private final int anchor;

		DefaultVerticalAlignment(int anchor) {
			this.anchor = anchor;
		}
	}

	/** Where a component goes horizontally. */
	public interface AlignmentInformation {

		int getX();

		int getWidth();
	}

	public static class DefaultAlignmentInformation implements AlignmentInformation {

		private final int x;
		private final int width;

		public DefaultAlignmentInformation(int x, int width) {
			this.x = x;
			this.width = width;
		}

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getWidth() {
			return width;
		}
	}

	/**
	 * Gives the place of a component from the bounds and size of its cell, the component's preferred
	 * size and the offset of the cell's insets.
	 */
	@FunctionalInterface
	public interface AlignmentFunction {

		@NotNull
		AlignmentInformation align(Rectangle containerBounds, Dimension containerSize, Dimension elementSize, Point offset);
	}

	private final AlignmentFunction function;

	public DefaultFormAlignment(@NotNull AlignmentFunction function, @NotNull DefaultVerticalAlignment verticalAlignment) {
		super(verticalAlignment.anchor, GridBagConstraints.NONE);
		this.function = function;
	}

	@NotNull
	public AlignmentInformation align(Rectangle containerBounds, Dimension containerSize, Dimension elementSize, Point offset) {
		return function.align(containerBounds, containerSize, elementSize, offset);
	}
}
