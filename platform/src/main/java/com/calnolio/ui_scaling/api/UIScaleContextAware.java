package com.calnolio.ui_scaling.api;

public interface UIScaleContextAware {
}
