package com.calnolio.fi_api.group;

public class ConsolidationScopeRetrievalOptions {
}
