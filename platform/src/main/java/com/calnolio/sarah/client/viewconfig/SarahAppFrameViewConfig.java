package com.calnolio.sarah.client.viewconfig;

public interface SarahAppFrameViewConfig {
}
