package com.calnolio.sarah.database.servlet.imdb;

public class ViewObjectEnhancerHelper {
}
