package com.zalnoren.mbs.framework.resman.j9;

import java.io.PrintStream;

/**
 * An interface for accessing memory.
 *
 */
public interface MemoryCommands {

    /**
     * Prints some basic E and SC memory related information.
     *
     * @param out the output stream to use for printing out the res
     */
    void printCommonMemorySpacesInfo(PrintStream out);

    /**
     * Prints all segments from all available member spaces.
     *
     * @param out the output stream to use for printing out the res
     */
    void printAllMemorySpaceSegments(PrintStream out);

    /**
     * Prints out all objects (or only objects the belong to bundles after
     * passing <code>onlyBundle</code> argument <code>true</code>) contained in
     * a segment with the given memory space (as string).
     *
     * @param memspace the memory space to search in
     * @param out the output stream to use for printing out the res
     * @param onlyBundle   whether one should print out only bundles related objects
     */
    void printObjectsOfMemorySpace(String memspace, PrintStream out, boolean onlyBundle);

    /**
     * Prints all segments from a memory space.
     *
     * @param memspace the memory space to search in
     * @param out the output stream to use for printing out the res
     */
    void printMemorySpaceSegmentsOf(String memspace, PrintStream out);
}
