/*
 * Checked exception that carries a message together with its underlying cause.
 */
package com.syvovio.exception;

public class CatchedExpection extends Exception {

    public CatchedExpection(String message,Throwable throwable){
        // Passing the cause keeps its stack trace chained.
        super(message,throwable);
    }

}
