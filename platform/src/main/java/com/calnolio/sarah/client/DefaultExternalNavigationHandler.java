package com.calnolio.sarah.client;

public abstract class DefaultExternalNavigationHandler {
}
