package com.calnolio.lisa.util.search;

public class SearchUtil {
}
