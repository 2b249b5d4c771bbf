package com.calnolio.sarah.database.model.tree.rest;

public interface AppNodeDomainIdentifiable {
}
