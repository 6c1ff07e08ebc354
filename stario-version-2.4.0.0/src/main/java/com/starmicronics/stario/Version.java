/*
 * Prints a fixed version string to standard output when run as a program.
 */
package com.starmicronics.stario;

public final class Version {
    public static void main(String[] args) {
        System.out.println("com.starmicronics.stario - version 2.4.0.0");
    }
}
