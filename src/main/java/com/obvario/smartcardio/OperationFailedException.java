/*
 * The message joins the operation name and status; for example, ("Connect", 5) gives "Connect
 * failed with status 5".
 */
package com.obvario.smartcardio;

final class OperationFailedException extends AcsCardException {
    private static final long serialVersionUID = 8642794481927891670L;

    public OperationFailedException(final String operation, final int result) {
        super(operation + " failed with status " + result);
    }
}
