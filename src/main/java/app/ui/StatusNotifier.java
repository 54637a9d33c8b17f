/*
 * Runnable that passes a fixed visit status to its consumer when run: type 0 gives "assigned", 1
 * gives "on_the_way", 2 gives "done", and any other value gives "cancelled".
 */
package app.ui;

public final class StatusNotifier implements Runnable {
    public final int type;
    public final VisitStatusConsumer listener;

    public StatusNotifier(final VisitStatusConsumer listener, final int type) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public final void run() {
        final VisitStatusConsumer listener = this.listener;
        // Each run calls accept exactly once.
        switch (this.type) {
            case 0 -> {
                listener.accept("assigned");
            }
            case 1 -> {
                listener.accept("on_the_way");
            }
            case 2 -> {
                listener.accept("done");
            }
            default -> {
                listener.accept("cancelled");
            }
        }
    }
}
