/*
 * Timer task that keeps a Poller going by sending commands through BaseCanvas until the poller
 * goes inactive or the task is cancelled. The first pass sends command 2 and waits 500 ms. When
 * repeat is set, every later pass sends command 64 and waits for a time that depends on the
 * poller's state.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

import unnamed.Poller;

public final class KeepAliveTask extends TimerTask
{
    private Poller target;
    private BaseCanvas sender;
    private boolean idle;
    private boolean repeat;
    private boolean running;

    public KeepAliveTask(Poller target, BaseCanvas sender, boolean repeat)
    {
        this.target = target;
        this.sender = sender;
        this.repeat = repeat;
    }

    /**
     * Only clears pending and stops the loop at its next check; it always reports success.
     */
    public final boolean cancel()
    {
        this.running = false;
        this.target.pending = 0;
        return true;
    }

    public final void run()
    {
        this.running = true;
        this.target.active = true;
        this.target.beginPolling();
        do {
            if (this.idle) {
                this.sender.sendCommand(64);
                // Pending work in slowMode waits 1.5 s and then resets both flags; pending work
                // without it waits 100 ms; nothing pending waits 2 s.
                if (this.target.pending != 0) {
                    if (this.target.slowMode) {
                        try {
                            Thread.sleep(1500);
                        } catch (Exception e) {
                        }
                        this.target.slowMode = false;
                        this.target.pending = 0;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                }
            } else {
                this.sender.sendCommand(2);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
            // Without repeat, the task ends after its first pass.
            if ((!this.running) || (!this.repeat)) {
                break;
            } this.idle = true;
        } while ((this.target.active) && (this.running));
    }
}
