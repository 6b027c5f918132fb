/*
 * Pairs an index with its owning MessageView, and keeps a ready flag whose getter and setter
 * synchronize on the slot.
 */
package unnamed;

public class Slot {

    public int index;
    public MessageView owner;

    private boolean ready = false;

    public Slot(int index, MessageView owner) {
        this.index = index;
        this.owner = owner;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

}
