package com.calnolio.fi_app_ui.dimensionsupport;

public interface DialogsSupportFacade {
}
