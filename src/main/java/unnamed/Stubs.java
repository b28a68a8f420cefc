package unnamed;

public class Stubs {
    public static int returnZero(){
        return 0;
    }

    public static void noOp(){

    }

    public static boolean returnFalse() {
        return false;
    }
}
