/*
 * Running this class directly prints the library's package name and version to standard output.
 */
package com.starmicronics.stario;

public final class Version {
    public static void main(String[] args) {
        System.out.println("com.starmicronics.stario - version 1.2.4.0");
    }
}
