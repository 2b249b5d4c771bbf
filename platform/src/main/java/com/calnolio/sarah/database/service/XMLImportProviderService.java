package com.calnolio.sarah.database.service;

public class XMLImportProviderService {
}
