package com.calnolio.sarah.shared.container;

public interface AppContainer {
}
