package com.calnolio.app_base.context_provider;

public class ContextProvider {
}
