/*
 * Static helpers that each return a fixed constant, zero or false.
 */
package unnamed;

public class Stubs {
    public static int returnZero(){
        return 0;
    }

    public static boolean returnFalse() {
        return false;
    }
}
