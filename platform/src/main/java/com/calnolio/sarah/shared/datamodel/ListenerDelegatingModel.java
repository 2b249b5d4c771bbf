package com.calnolio.sarah.shared.datamodel;

public interface ListenerDelegatingModel {
}
