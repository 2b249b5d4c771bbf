package com.calnolio.http;

public class HttpStatus {
}
