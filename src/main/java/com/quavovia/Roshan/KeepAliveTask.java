/*
 * Timer task that keeps the ContactList marquee going by requesting repaints from MainCanvas until
 * the marquee goes inactive or the task is cancelled. The first pass requests repaint 2 and waits
 * 500 ms. When repeat is set, every later pass requests repaint 64 and waits for a time that
 * depends on the marquee's state.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

import unnamed.ContactList;

public final class KeepAliveTask extends TimerTask
{
    private ContactList target;
    private MainCanvas sender;
    private boolean idle;
    private boolean repeat;
    private boolean running;

    public KeepAliveTask(ContactList target, MainCanvas sender, boolean repeat)
    {
        this.target = target;
        this.sender = sender;
        this.repeat = repeat;
    }

    /**
     * Only clears the marquee offset and stops the loop at its next check; it always reports success.
     */
    public final boolean cancel()
    {
        this.running = false;
        this.target.marqueeOffset = 0;
        return true;
    }

    public final void run()
    {
        this.running = true;
        this.target.marqueeActive = true;
        this.target.adjustViewUp();
        do {
            if (this.idle) {
                this.sender.requestRepaint(64);
                // A scrolled marquee that has finished waits 1.5 s and then resets both fields; one
                // still scrolling waits 100 ms; an unscrolled one waits 2 s.
                if (this.target.marqueeOffset != 0) {
                    if (this.target.marqueeFinished) {
                        try {
                            Thread.sleep(1500);
                        } catch (Exception e) {
                        }
                        this.target.marqueeFinished = false;
                        this.target.marqueeOffset = 0;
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
                this.sender.requestRepaint(2);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
            // Without repeat, the task ends after its first pass.
            if ((!this.running) || (!this.repeat)) {
                break;
            } this.idle = true;
        } while ((this.target.marqueeActive) && (this.running));
    }
}
