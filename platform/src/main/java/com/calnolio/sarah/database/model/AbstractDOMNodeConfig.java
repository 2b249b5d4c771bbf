package com.calnolio.sarah.database.model;

public abstract class AbstractDOMNodeConfig {
}
