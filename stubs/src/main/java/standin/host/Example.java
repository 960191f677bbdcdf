// Stand-in for the server: an example host that runs a plug-in jar with console input.
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * {@code java -cp <stubs jar + libraries> standin.host.Example <plugin jar> [data folder]}: boots the
 * host in the data folder (default ./run) with the core and the plug-in from the jar, ticks 20 times
 * a second on the main thread and runs each line read from standard input as a console command.
 * At the end of the input both plug-ins are disabled and the program exits.
 */
public final class Example {
    private static final String END = new String("end of input");

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -cp <stubs jar + libraries> standin.host.Example <plugin jar> [data folder]");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        File jar = new File(args[0]);
        File data = new File(args.length > 1 ? args[1] : "run");
        if (!jar.isFile()) {
            System.err.println("No such plug-in jar: " + jar);
            System.exit(2);
        }

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException failure) {
                failure.printStackTrace();
            }
            lines.add(END);
        }, "console reader");
        reader.setDaemon(true);

        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Example.class.getClassLoader());
             Host host = new Host(data)) {
            host.enable(loader);
            reader.start();
            long next = System.nanoTime();
            boolean running = true;
            while (running) {
                String line = lines.poll();
                if (line == END) {
                    running = false;
                } else if (line != null && !line.isBlank()) {
                    System.out.println("> " + line.strip());
                    try {
                        host.runConsole(line);
                    } catch (RuntimeException failure) {
                        failure.printStackTrace();
                    }
                }
                host.tick();
                next += TimeUnit.MILLISECONDS.toNanos(50);
                long wait = next - System.nanoTime();
                if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            }
        }
        System.exit(0);
    }
}
