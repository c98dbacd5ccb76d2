package testbundles.wiring.api;

/** Exported by the wiring test's exporter and loaded through its importer. */
public class Api {
}
