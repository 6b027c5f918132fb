/*
 * Timer task that closes one group of ConnectionThread's HTTP streams chosen by kind: 3 request, 2
 * text, 1 image.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {

  private ConnectionThread owner;
  private int kind;

  public TimeoutTask(ConnectionThread owner, int kind) {
    this.owner = owner;
    this.kind = kind;
  }

  public void run() {
    if (owner != null) {
      if (kind == 3)
        owner.closeRequestStreams();
      else if (kind == 2)
        owner.closeTextStreams();
      else if (kind == 1)
        owner.closeImageStreams();
    }
    // Clearing owner makes a repeated run do nothing.
    owner = null;
  }
}
