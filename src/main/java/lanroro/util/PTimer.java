/*
 * Timer that prints its name and each measured duration to standard output before returning it.
 */
package lanroro.util;

public abstract class PTimer extends Timer {

    public PTimer() {
        super();
    }

    public PTimer(String name) {
        super(name);
    }

    @Override
    public long start() {
        long result = super.start();
        // Prints a line of the form name:elapsed ns, for example "t:1500 ns".
        System.out.println(this.toString() + ":" + result + " ns");
        return result;
    }

}
