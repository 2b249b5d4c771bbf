package com.calnolio.sarah.client.search;

public class FullTextSearchEngine {
}
