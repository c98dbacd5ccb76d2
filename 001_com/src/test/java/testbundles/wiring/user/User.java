package testbundles.wiring.user;

/** The content of the wiring test's importer. */
public class User {
}
