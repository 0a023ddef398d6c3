package com.evbelor.lib.mt800.exception;

/**
 * The printer does not report the customer code this library is made for.
 */
public class CustomerCodeException extends Exception {
    public CustomerCodeException() {
        super("the printer's customer code is not accepted");
    }
}
