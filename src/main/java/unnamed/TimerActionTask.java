package unnamed;

import java.util.TimerTask;

// A class that extends TimerTask but gives more details on what to
// action on some networking object when the task runs.
public final class TimerActionTask extends TimerTask {
	// The action constant for aborting
        // the current transaction.
	public static final byte ACTION_ABORT_TRANSACTION = 3;

	// The action constant for closing
        // the current HTTP streams.
	public static final byte ACTION_CLOSE_STREAMS = 2;

	// The action constant that does nothing when run.
	public static final byte ACTION_NONE = 1;

	// The network thread that requested this timer.
	private NetworkThread network;

	// The action that should take place by the network
        // thread when this event runs.
	private int action;

	/**
	 * network may be null, in which case run does nothing.
	 */
	public TimerActionTask(NetworkThread network, int action) {
		// Set the current class parameters to
                // be the same as the passed parameters.
		this.network = network;
		this.action = action;
	}

        // Abort the transaction or close the HTTP streams,
        // based on the current action.
	public void run() {
		// The task runs once: network is cleared afterwards, so a second run does nothing.
		if (network != null) {
			switch (action) {
			case ACTION_ABORT_TRANSACTION:
				// Closes the HTTP transaction and tells the session it failed, ending a stalled
				// sendPacket.
				network.handleFailure();
				break;
			case ACTION_CLOSE_STREAMS:
				// Closes the plain-request streams only; httpRequest then fails with an exception
				// and returns null.
				network.closeStreams();
				break;
			case ACTION_NONE:
				break;

			}
		}

                // For garbage collection, set the reference
                // to the network thread to null.
		network = null;
	}

}
