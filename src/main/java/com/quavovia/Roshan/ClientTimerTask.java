package com.quavovia.Roshan;

import java.util.TimerTask;

/**
 * One-shot guard for the reconnect that MainCanvas.resetSession(true) starts: when the gateway is
 * still reconnecting once its timeout has passed, the attempt is given up and the error shown.
 */
public final class ClientTimerTask extends TimerTask {
    private GatewayThread gateway;

    public ClientTimerTask(GatewayThread gateway) {
        this.gateway = gateway;
    }

    public void run() {
        if (gateway != null && gateway.reconnecting) {
            gateway.reconnecting = false;
            gateway.handleError(CanvasUtils.getStringResource(265));
        }
        // Cleared so a second run does nothing.
        gateway = null;
    }
}
