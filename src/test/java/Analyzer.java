import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts target/xModuleAnalyzer.jar the way a user does, on folders that a test makes.
 */
final class Analyzer {

    static final String JAR = Paths.get("target/xModuleAnalyzer.jar").toAbsolutePath().toString();
    static final String SCANNER = Paths.get("target/fsa-stand-in.jar").toAbsolutePath().toString();

    record Result(int exitCode, String output) {
    }

    private Analyzer() {
    }

    static Result run(Path dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("java", "-jar", JAR));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor(2, TimeUnit.MINUTES);
        return new Result(process.exitValue(), output);
    }

    /** Writes setup.txt, made of the given lines, with app.jar, fsa.config and the logs folder beside it. */
    static void prepare(Path dir, List<String> setup) throws IOException {
        Files.write(dir.resolve("setup.txt"), setup);
        Files.writeString(dir.resolve("app.jar"), "app");
        Files.createDirectories(dir.resolve("logs"));
        if (!Files.exists(dir.resolve("fsa.config"))) {
            Files.writeString(dir.resolve("fsa.config"), "wss.url=http://localhost:1/agent\n");
        }
    }

    /** The arguments that name the scanner, fsa.config and setup.txt, then the given ones. */
    static String[] args(String... more) {
        List<String> args = new ArrayList<>(List.of("-fsaJarPath", SCANNER, "-c", "fsa.config", "-xModulePath", "setup.txt"));
        args.addAll(List.of(more));
        return args.toArray(new String[0]);
    }

    /** Runs the scans of setup.txt, made of the given lines, with the logs in dir/logs. */
    static Result scan(Path dir, List<String> setup, String... options) throws IOException, InterruptedException {
        prepare(dir, setup);
        List<String> more = new ArrayList<>(List.of("-logPath", "logs"));
        more.addAll(List.of(options));
        return run(dir, args(more.toArray(new String[0])));
    }

    /** The setup lines of one module: a folder holding the given number of files, and its AppPath. */
    static List<String> module(Path dir, int number, String name, int files, String appPath) throws IOException {
        Path folder = Files.createDirectories(dir.resolve(name));
        for (int i = 0; i < files; i++) {
            Files.writeString(folder.resolve("f" + i + ".java"), "class F" + i + " {}");
        }
        List<String> lines = new ArrayList<>(List.of("ProjectFolderPath" + number + "=" + folder, "altName" + number + "=" + name));
        if (appPath != null) {
            lines.add("AppPath" + number + "=" + (appPath.isEmpty() ? "" : dir.resolve(appPath)));
        }
        return lines;
    }

    static List<String> concat(List<String>... parts) {
        return Stream.of(parts).flatMap(List::stream).collect(Collectors.toList());
    }

    /** The text of the one file in folder whose name ends with suffix. */
    static String log(Path folder, String suffix) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            List<Path> found = files.filter(file -> file.getFileName().toString().endsWith(suffix)).collect(Collectors.toList());
            if (found.size() != 1) {
                throw new AssertionError("expected one file *" + suffix + " in " + folder + ", found " + found);
            }
            return Files.readString(found.get(0));
        }
    }

    static List<String> files(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString().replaceFirst("^\\d{8}-\\d{6}-", "")).sorted().collect(Collectors.toList());
        }
    }

    static void clear(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.delete(file);
            }
        }
    }
}
