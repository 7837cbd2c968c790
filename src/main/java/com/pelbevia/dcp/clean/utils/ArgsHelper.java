/*
 * Reads a named value from command-line arguments, either from the argument after the name or
 * glued onto it, matching the name case-insensitively.
 */
package com.pelbevia.dcp.clean.utils;

public class ArgsHelper {

    public static String parseArgs(String[] args, String argName) {
        int index = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(argName)) {
                index = i;
                break;
            } else if (args[i].toLowerCase().startsWith(argName.toLowerCase())) {
                // Glued form: for argName "-d", "-D7" yields "7"; the first argument that matches
                // in either form wins.
                return args[i].substring(argName.length());
            }
        }
        if (index < 0) {
            return null;
        }
        index++;
        // An exact match as the last argument, or no match at all, yields null.
        return (index >= args.length) ? null : args[index];
    }

    public static String getArgsValue(String[] args, String argName) {
        return parseArgs(args, argName);
    }
}
