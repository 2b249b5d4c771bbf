package com.calnolio.sarah.servlet.communication.imdb.servlet;

public class PanelDataDataServletImpl {
}
