package com.brivorio.meson;

/** An exception which nests another thrown exception 
 */
public class MesonException extends Exception {
    /**
     * The cause is stored only here, and super receives just the message.
     */
    public Throwable nested;

    public MesonException(String msg) {
        super(msg);
    }

    public MesonException(String msg, Throwable cause) {
        super(msg);
        this.nested = cause;
    }
}
