package unnamed;

import java.util.TimerTask;

// A class that extends TimerTask but gives more details on what to
// action on some networking object when the task runs.
public final class TimerActionTask extends TimerTask {
	// The trade action constant for aborting
        // the current transaction.
	public static final byte TRADE_ACTION_ABORT_TRANSACTION = 3;

	// The trade action constant for closing
        // the current HTTP streams.
	public static final byte TRADE_ACTION_CLOSE_STREAMS = 2;

	// The trade action constant that does nothing when run.
	public static final byte TRADE_ACTION_CONNECT_NETWORK = 1;

	// The Networker instance that requested this timer.
	private NetworkThread r;

	// The action that should take place by the Networker
        // instance when this event runs.
	private int action;

	/**
	 * r may be null, in which case run does nothing.
	 */
	public TimerActionTask(NetworkThread r, int action) {
		// Set the current class parameters to
                // be the same as the passed parameters.
		this.r = r;
		this.action = action;
	}

        // Abort the transaction or close the HTTP streams,
        // based on the current action.
	public void run() {
		// The task runs once: r is cleared afterwards, so a second run does nothing.
		if (r != null) {
			switch (action) {
			case TRADE_ACTION_ABORT_TRANSACTION:
				// Closes the HTTP transaction and tells the session it failed, ending a stalled
				// sendPacket.
				r.handleFailure();
				break;
			case TRADE_ACTION_CLOSE_STREAMS:
				// Closes the plain-request streams only; httpRequest then fails with an exception
				// and returns null.
				r.closeStreams();
				break;
			case TRADE_ACTION_CONNECT_NETWORK:
				break;

			}
		}

                // For garbage collection, set the reference
                // to the Networker instance to null.
		r = null;
	}

}
