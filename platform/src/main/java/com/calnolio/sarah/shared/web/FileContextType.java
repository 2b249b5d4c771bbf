package com.calnolio.sarah.shared.web;

public class FileContextType {
}
