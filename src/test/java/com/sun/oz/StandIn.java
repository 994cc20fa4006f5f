package com.sun.oz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs what the tests need as a user would: the stand-in server from stubs/ with a site of the
 * test's own, csmsvc as a process of its own with stubs/ (showrev) on its PATH, answering its
 * prompts, and the example patch maker for patch trees under /var/sadm.
 */
public final class StandIn {
    public static final Path AUDIT = Paths.get("/var/sadm/install/se6130/.6130_Master_Audit");
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final Pattern PROMPT = Pattern.compile("(^|\n)> ");

    private StandIn() {
    }

    /** What a finished csmsvc run printed, standard error included, and its exit code. */
    public static final class Run {
        public final int exitCode;
        public final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public String toString() {
            return "exit " + exitCode + "\n" + output;
        }
    }

    /** Starts the stand-in server on site, a site file's text, and waits until it listens. */
    public static Process startServer(String site) throws Exception {
        Path file = Files.createTempFile("site", ".txt");
        Path log = Files.createTempFile("server", ".log");
        Files.write(file, site.getBytes());
        Process server = new ProcessBuilder(JAVA, "-cp", "target/classes", "standin.StandInServer", file.toString())
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        while (!new String(Files.readAllBytes(log)).contains("listening")) {
            if (!server.isAlive()) {
                throw new IOException("stand-in server did not start: " + new String(Files.readAllBytes(log)));
            }
            Thread.sleep(50);
        }
        return server;
    }

    public static void stop(Process process) throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    /** Starts csmsvc with args; its output is read as it comes. */
    public static Process start(StringBuffer output, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", "target/classes", "com.sun.oz.cli.CSMServices"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
        Process process = builder.start();
        Thread reader = new Thread(() -> {
            try {
                int c;
                while ((c = process.getInputStream().read()) != -1) {
                    output.append((char) c);
                }
            } catch (IOException e) {
                output.append(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /** Runs csmsvc with args, typing each answer at its next "> " prompt. */
    public static Run csmsvc(String[] args, String... answers) throws Exception {
        StringBuffer output = new StringBuffer();
        Process process = start(output, args);
        try (Writer in = new OutputStreamWriter(process.getOutputStream())) {
            for (int i = 0; i < answers.length; i++) {
                while (prompts(output) <= i && process.isAlive()) {
                    Thread.sleep(50);
                }
                in.write(answers[i] + "\n");
                in.flush();
            }
        } catch (IOException e) {
            // csmsvc ended before it read every answer
        }
        if (!process.waitFor(10, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        Thread.sleep(200);
        return new Run(process.exitValue(), output.toString());
    }

    public static Run csmsvc(String... args) throws Exception {
        return csmsvc(args, new String[0]);
    }

    /** Waits until output holds text, or the process has ended. */
    public static void waitFor(StringBuffer output, String text, Process process) throws InterruptedException {
        while (output.indexOf(text) == -1 && process.isAlive()) {
            Thread.sleep(50);
        }
    }

    private static int prompts(StringBuffer output) {
        Matcher m = PROMPT.matcher(output);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    public interface Step {
        void run() throws Exception;
    }

    /** What step printed, on standard output and standard error. */
    public static String printed(Step step) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(bytes, true));
        try {
            step.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    /** Makes revisions 01 and 02 of patch basecode, and their installed-patch records. */
    public static void makePatches(String basecode) throws Exception {
        Process maker = new ProcessBuilder("sh", "stubs/example/make-patches.sh", basecode).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (maker.waitFor() != 0) {
            throw new IOException("make-patches.sh failed");
        }
    }

    public static void removePatches(String basecode) throws IOException {
        for (String revision : new String[] { "-01", "-02" }) {
            delete(Paths.get("/var/sadm/swimages/" + basecode + revision));
            delete(Paths.get("/var/sadm/patch/" + basecode + revision));
        }
    }

    public static void delete(Path path) throws IOException {
        if (Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> paths = Files.walk(path)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** The audit file's contents, or null when there is none. */
    public static byte[] saveAudit() throws IOException {
        return Files.exists(AUDIT) ? Files.readAllBytes(AUDIT) : null;
    }

    public static void restoreAudit(byte[] saved) throws IOException {
        if (saved == null) {
            Files.deleteIfExists(AUDIT);
        } else {
            Files.write(AUDIT, saved);
        }
    }

    /**
     * A site line for an array with two controllers in tray 85, at addresses 127.0.0.N and N+1,
     * running revision 01 of the example patch; add its trays, ESMs and drives after it.
     */
    public static String array(String key, int n, int critical) {
        String controller = " product=CSM100_R_FC manufacturer=SUN serial=" + key
            + " app=06.12.09.10 boot=06.10.05.00 nvsram=N2882-612843-001 tray=85\n";
        return "array key=" + key + " name=127.0.0." + n + " ip=127.0.0." + n + " alt=127.0.0." + (n + 1)
            + " password=secret label=" + key + " wwn=600A0B80001100" + n + " down=0 critical=" + critical + "\n"
            + "controller slot=1" + controller + "controller slot=2" + controller + "tray id=85\n";
    }

    public static final String FC_ESM = "tray id=1\nesm tray=1 slot=1 product=CSM100_E_FC_S manufacturer=SUN serial=E1 status=1 interface=2 version=9631\n";
    public static final String SATA_ESM = "tray id=2\nesm tray=2 slot=1 product=CSM100_E_SA_I manufacturer=SUN serial=E2 status=1 interface=3 version=0110\n";
    public static final String DRIVES = "drive tray=85 slot=1 product=ST373453FC manufacturer=SEAGATE serial=D1 status=1 version=0005\n"
        + "drive tray=85 slot=2 product=\"HITACHI DK32EJ72F 0\" manufacturer=HITACHI serial=D2 status=1 version=J3A0\n";
}
