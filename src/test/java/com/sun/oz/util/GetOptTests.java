/*
 * Checks GetOpt, a command-line option scanner, using the option string "abc;d:ef". getNextOption
 * returns each option letter and then -1, and getOptionArg holds the value of the last option.
 * Faults surface as IllegalArgumentException. The cases pin down which following words become
 * arguments and where scanning stops.
 */
package com.sun.oz.util;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.oz.StandIn;

import org.junit.jupiter.api.Test;

class GetOptTests {

    @Test
    void mainPrintsEachOptionAndReportsAnIllegalOne() throws Exception {
        // main prints the option index after each option. It counts the words consumed, so -d
        // taking x moves it from 3 to 5. Stack frames are stripped so that only the exception line
        // is compared.
        String printed = StandIn.printed(() -> GetOpt.main(new String[] { "-a", "-c", "-cval", "-d", "x", "-e", "-q", "-f" }));
        assertEquals("a happened with optarg:null:1\n"
            + "c happened with optarg:null:2\n"
            + "c happened with optarg:val:3\n"
            + "d happened with optarg:x:5\n"
            + "e happened with optarg:null:6\n"
            + "optind:7\n"
            + "java.lang.IllegalArgumentException: Illegal Option -- q\n",
            printed.replaceAll("\n\tat [^\n]*", ""));
    }

    /**
     * Reads options until one throws and returns that message; a run that ends without throwing
     * fails the assertion.
     */
    private static String error(String... args) {
        GetOpt go = new GetOpt(args, "abc;d:ef");
        return assertThrows(IllegalArgumentException.class, () -> {
            while (go.getNextOption() != -1) {
            }
        }).getMessage();
    }

    @Test
    void missingOrUnwantedArgumentsAreRejected() {
        // -d as the last word has nothing to take. Followed by the known option -e it fails with a
        // different message.
        assertEquals("Option requires an argument:d", error("-d"));
        assertEquals("Option -- d requires an argument", error("-d", "-e"));
        // -ef is refused rather than read as e followed by f.
        assertEquals("Option -- e does not take an argument", error("-ef"));
        assertEquals("Illegal Option -- z", error("-a", "-z"));
    }

    @Test
    void valuesAndOperandsAreTakenAsGiven() {
        // d takes the next word even when it starts with '-', as "-x" is not an option here, or an
        // attached value as in -dvalue. c takes the following word "file".
        GetOpt go = new GetOpt(new String[] { "-d", "-x", "-dvalue", "-c", "file", "-a" }, "abc;d:ef");
        assertEquals('d', go.getNextOption());
        assertEquals("-x", go.getOptionArg());
        assertEquals('d', go.getNextOption());
        assertEquals("value", go.getOptionArg());
        assertEquals('c', go.getNextOption());
        assertEquals("file", go.getOptionArg());
        assertEquals('a', go.getNextOption());
        // a takes no argument, so the stored value is back to null.
        assertNull(go.getOptionArg());
        assertEquals(-1, go.getNextOption());

        // An empty word and a lone "-" are also taken as arguments. After -ef throws, the next
        // call carries on with -a.
        go = new GetOpt(new String[] { "-d", "", "-d", "-", "-ef", "-a" }, "abc;d:ef");
        assertEquals('d', go.getNextOption());
        assertEquals("", go.getOptionArg());
        assertEquals('d', go.getNextOption());
        assertEquals("-", go.getOptionArg());
        assertThrows(IllegalArgumentException.class, go::getNextOption);
        assertEquals('a', go.getNextOption());

        // Scanning stops at the first operand, leaving -b unread. The index is left at 1, pointing
        // at the operand.
        go = new GetOpt(new String[] { "-a", "operand", "-b" }, "abc;d:ef");
        assertEquals('a', go.getNextOption());
        assertEquals(-1, go.getNextOption());
        assertEquals(1, go.getNextOptionIndex());
    }
}
