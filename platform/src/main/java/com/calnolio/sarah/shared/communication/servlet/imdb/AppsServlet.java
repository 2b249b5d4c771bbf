package com.calnolio.sarah.shared.communication.servlet.imdb;

public interface AppsServlet {
}
