package testbundles.a;

/** Exported by test bundle a, used by test bundle b. */
public class Api {
    /**
     * Its result lets bundle b show that the class came from bundle a.
     */
    public static String greet() {
        return "from-a";
    }
}
