package com.calnolio.ui_util.border;

import com.calnolio.ui_scaling.api.UIScaleContextAware;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fits borders to the scale the interface is drawn in: their insets grow with the scale.
 */
public final class ScaleBorderTransformer {

	private ScaleBorderTransformer() {
	}

	/**
	 * The border with its insets scaled; null stays null, and so does a border at scale 1.0 or one
	 * already scaled.
	 */
	@Nullable
	public static Border transform(@Nullable Border border, @NotNull UIScaleContext context) {
		if (border == null || border instanceof ScaledBorder || context.getScaleFactor() == 1.0) {
			return border;
		}
		return new ScaledBorder(border, context);
	}

	/** Paints the border it wraps and reports its insets scaled. */
	private static final class ScaledBorder implements Border, UIScaleContextAware {

		private final Border border;
		private UIScaleContext context;

		ScaledBorder(Border border, UIScaleContext context) {
			this.border = border;
			this.context = context;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			border.paintBorder(c, g, x, y, width, height);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			Insets insets = border.getBorderInsets(c);
			return new Insets(context.scaleValue(insets.top), context.scaleValue(insets.left), context.scaleValue(insets.bottom),
					context.scaleValue(insets.right));
		}

		@Override
		public boolean isBorderOpaque() {
			return border.isBorderOpaque();
		}

		@Override
		public void uiScaleContextChanged(@NotNull UIScaleContext newContext) {
			context = newContext;
			if (border instanceof UIScaleContextAware) {
				((UIScaleContextAware) border).uiScaleContextChanged(newContext);
			}
		}
	}
}
