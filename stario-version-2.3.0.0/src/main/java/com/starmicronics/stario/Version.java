/*
 * Running this class prints a fixed version line to standard output and ignores any command-line
 * arguments.
 */
package com.starmicronics.stario;

public final class Version {
    public static void main(String[] args) {
        System.out.println("com.starmicronics.stario - version 2.3.0.0");
    }
}
