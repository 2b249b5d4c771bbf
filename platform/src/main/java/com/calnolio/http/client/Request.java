package com.calnolio.http.client;

public class Request {
}
