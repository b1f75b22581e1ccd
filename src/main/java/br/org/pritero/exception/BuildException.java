/*
 * Holds a build error message; since it extends Throwable directly, catch (Exception) clauses skip
 * it.
 */
package br.org.pritero.exception;

public class BuildException extends Throwable {

    private String message;

    public BuildException() {
    }

    public BuildException(String message) {
        this.message = message;
    }

    /**
     * Returns null after the no-argument constructor.
     */
    @Override
    public String getMessage() {
        return message;
    }

}
