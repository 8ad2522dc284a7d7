/*
 * Collects a fixed number of samples; the add that fills the last slot computes minimum, maximum
 * and average and sets finished.
 */
package eventbox;

public class RoundTrip {
    double[] ar;
    int index = 0;

    public double minimum = Integer.MAX_VALUE, maximum = Integer.MIN_VALUE, average = Integer.MAX_VALUE;

    boolean finished = false;

    public RoundTrip(int value) {
        ar = new double[value];
    }

    /**
     * Adding more than size() values without clear() throws ArrayIndexOutOfBoundsException; clear
     * resets the index but not the computed statistics.
     */
    public void add(double value) {
        ar[index++] = value;

        if (index >= ar.length) {
            calculate();
            finished = true;
        }
    }

    public int size() {
        return ar.length;
    }

    
    public boolean isFinished() {
        return finished;
    }

    public void clear() {
        for (int i = 0; i < ar.length; i++)
            ar[i] = 0;
        index = 0;
        finished = false;
    }

    /**
     * For example samples 2, 4 and 6 give minimum 2, maximum 6 and average 4.
     */
    public void calculate() {
        double sum = 0;
        minimum = Integer.MAX_VALUE;
        maximum = Integer.MIN_VALUE;

        for (int i = 0; i < ar.length; i++) {
            sum += ar[i];
            if (ar[i] > maximum)
                maximum = ar[i];
            if (ar[i] < minimum)
                minimum = ar[i];
        }
        average = sum / ar.length;
    }

}
