/*
 * Contract for running a program with arguments, yielding a ProcessResponse.
 */
package com.quariro.executor;

public interface Executor {
    /**
     * Declared to throw any exception type.
     */
    ProcessResponse execute(String program, Iterable<String> arguments) throws Exception;
}
