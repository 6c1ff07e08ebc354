/*
 * Writes a fixed version string to standard output when run as a program.
 */
package com.starmicronics.stario;

public final class Version {

    /**
     * Prints the library version.
     */
    public static void main(String args[]) {
        System.out.println("com.starmicronics.stario - version 1.3.2.0");
    }

}
