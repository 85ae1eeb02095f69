/*
 * Base for timing one run of action with System.nanoTime; subclasses supply the action and call
 * start.
 */
package lanroro.util;

public abstract class Timer {

    public String name;

    public Timer() {
        super();
        // Without a given name, Object's default toString text is used as the name.
        name = super.toString();
    }

    public Timer(String name) {
        this.name = name;
    }

    public long start() {
        long start = System.nanoTime();
        this.action();
        long stop = System.nanoTime();

        // Elapsed nanoseconds for this single action call, measured around that call only.
        return stop - start;
    }

    public abstract void action();

    @Override
    public String toString() {
        return name;
    }

}
