/*
 * Stand-in for the scanner that -fsaJarPath names (an outside program that can't be had here),
 * built as target/fsa-stand-in.jar. It takes the arguments that ViaMultiModule builds, walks the
 * files under -d and prints what it computes from them, in the scanner's line forms.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ScannerStandIn {

    /** Time spent on each file, so that the status of a running scan can be seen. */
    private static final long MILLIS_PER_FILE = 1000;

    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println("Scanner stand-in arguments: " + String.join(" ", args));
        System.out.println("Maximum heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        String directory = options.get("-d");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(Paths.get(directory))) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            files = List.of();
        }
        if (files.isEmpty()) {
            System.out.println("[ERROR] no file to analyse under " + directory);
            System.exit(1);
        }
        for (int i = 1; i <= files.size(); i++) {
            Thread.sleep(MILLIS_PER_FILE);
            int progress = i * 100 / files.size();
            System.out.println("Analysed " + files.get(i - 1));
            System.out.println("Total progress: " + progress + "%, step progress: " + progress + "%");
        }
        String appPath = options.get("-appPath");
        if (appPath == null || !new File(appPath).isFile()) {
            System.out.println("[ERROR] the application file could not be read");
            System.out.println("[EUA201] application file not found: " + appPath);
        } else {
            System.out.println("[EUA000] effective usage analysis of " + files.size() + " files completed");
            System.out.println("Process finished with exit code SUCCESS (0)");
        }
    }
}
