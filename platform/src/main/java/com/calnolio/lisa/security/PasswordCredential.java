package com.calnolio.lisa.security;

public class PasswordCredential {
}
