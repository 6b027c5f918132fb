/*
 * Timer task that ConnectionThread schedules as a watchdog for a request; when it fires, it acts
 * on the worker by its action code.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class ActionTask extends TimerTask {

    private ConnectionThread worker;
    private int action;

    public ActionTask(ConnectionThread worker, int action) {
        this.worker = worker;
        this.action = action;
    }

    /**
     * Action 3 closes the polling streams, then shows an error or disconnects; 2 closes the fetch
     * connection; 1 does nothing. Clearing the worker makes any later run a no-op.
     */
    public final void run() {
        if (this.worker != null) {
            if (action == 3) {
                ConnectionThread worker = this.worker;
                worker.closeHttpStreams();

                if (!ConnectionSettings.useSession) {
                    worker.handler.showError(Strings.getString(274));
                } else {
                    worker.handler.disconnect();
                }
            } else if (action == 2) {
                this.worker.closeConnections();
            } else if (action == 1) {
            }
        }

        this.worker = null;
    }
}
