package com.safedk.appwrapper;

import com.safedk.appwrapper.logging.IWrapperLoggable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belnodor.analysis.AppAnalysis;

/**
 * The start of the program: maps the command line onto AppWrapperProcessor's switches and
 * execute, or runs one of the processor's static jobs as a command.
 */
public class AppWrapper {

    static final String USAGE =
            "usage: java -jar appwrapper.jar --output <dir> [options] <class file>...\n"
            + "       java -jar appwrapper.jar merge-jars <jar" + File.pathSeparator + "jar...> <out.jar>\n"
            + "       java -jar appwrapper.jar delete-matching <dir> <regex>\n"
            + "       java -jar appwrapper.jar export-classes <dex> <out.txt>\n"
            + "       java -jar appwrapper.jar encrypt <string>\n"
            + "       java -jar appwrapper.jar decrypt <hex>   (refused: there is no decoder)\n"
            + "options (each at most once, before the class files):\n"
            + "  --output <dir>            output directory (app_output.json, CSV logs, debug.log)\n"
            + "  --manifest <file>         the app's AndroidManifest.xml in text form\n"
            + "  --build-info <file>       build-info JSON written under build_info\n"
            + "  -Dname=value              input property written under build_info.input_properties\n"
            + "  --exclusion-list <file>   framework classes with their superclasses\n"
            + "  --merged-dex <file>       the app's merged dex, counted for dex_references\n"
            + "  --jars <jar" + File.pathSeparator + "jar...>       jar files (components JSON first with --manifest-parsing)\n"
            + "  --package <name>          the app's own package\n"
            + "  --mapping <file>          mapping JSON (mapping, always_on)\n"
            + "  --binaries-dir <dir>      passed with the app package\n"
            + "  --exclude-pattern <regex> classes left out of instrumentation\n"
            + "  --output-names <prefix> <suffix>  names of the instrumented dex files\n"
            + "  --system-inputs  --sdk-indexing  --debug  --log-errors  --instrument-sources\n"
            + "  --no-analysis  --no-instrumentation  --no-sdk-detection  --no-wrapper\n"
            + "  --full-instrumentation  --manifest-parsing  --debug-logging";

    static String outputDirectory;

    static String buildInfo;

    public static String getOutputDirectory() {
        return outputDirectory;
    }

    public static String getBuildInfo() {
        return buildInfo;
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs one command line and returns the exit code: 0 when done, 1 when a command fails, 2 with
     * the usage text when the arguments are missing or bad.
     */
    static int run(String[] args) {
        try {
            String command = args.length > 0 ? args[0] : "";
            // Each command takes exactly its arguments: one for encrypt and decrypt, else two.
            if (command.matches("merge-jars|delete-matching|export-classes|encrypt|decrypt")
                    && args.length != (command.endsWith("crypt") ? 2 : 3)) {
                return usage();
            }
            switch (command) {
                case "merge-jars":
                    AppWrapperProcessor.mergeJars(args[1], args[2]);
                    return 0;
                case "delete-matching":
                    AppWrapperProcessor.deleteMatchingFiles(args[1], args[2]);
                    return 0;
                case "export-classes":
                    AppWrapperProcessor.exportListToFile(args[1], args[2]);
                    return 0;
                case "encrypt":
                    System.out.println(AppWrapperProcessor.encryptToHex(args[1]));
                    return 0;
                case "decrypt":
                    System.out.println(AppWrapperProcessor.decryptFromHex(args[1]));
                    return 0;
                default:
                    return runProcessor(args);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("error: " + e.getMessage());
            return 1;
        }
    }

    private static int runProcessor(String[] args) throws IOException {
        // The processor's constructor resets every registry, the input properties and the app
        // analysis, so it is built before they are set.
        AppWrapperProcessor processor = new AppWrapperProcessor();
        List<String> classFiles = new ArrayList<>();
        List<String> jarFiles = new ArrayList<>();
        String manifest = null, exclusionList = null, mergedDex = null, packageName = null;
        String mapping = null, binariesDir = null, excludePattern = null;
        boolean systemInputs = false, sdkIndexing = false, debug = false, logErrors = false;
        boolean instrumentSources = false;
        outputDirectory = null;
        buildInfo = null;
        int i = 0;
        for (; i < args.length && args[i].startsWith("-"); i++) {
            String option = args[i];
            if (option.startsWith("-D") && option.indexOf('=') > 2) {
                SystemProperties.getInstance().setProperty(option.substring(2, option.indexOf('=')),
                        option.substring(option.indexOf('=') + 1));
                continue;
            }
            switch (option) {
                case "--no-analysis": processor.disableAnalysis(); continue;
                case "--no-instrumentation": processor.disableInstrumentation(); continue;
                case "--no-sdk-detection": processor.disableSdkDetection(); continue;
                case "--full-instrumentation": processor.enableFullInstrumentation(); continue;
                case "--no-wrapper": processor.disableWrapper(); continue;
                case "--manifest-parsing": processor.enableManifestParsing(); continue;
                case "--debug-logging": processor.enableDebugLogging(); continue;
                case "--system-inputs": systemInputs = true; continue;
                case "--sdk-indexing": sdkIndexing = true; continue;
                case "--debug": debug = true; continue;
                case "--log-errors": logErrors = true; continue;
                case "--instrument-sources": instrumentSources = true; continue;
                default:
            }
            // Every other option takes a value, and --output-names takes two.
            if (i + 1 >= args.length || option.equals("--output-names") && i + 2 >= args.length) {
                return usage();
            }
            String value = args[++i];
            switch (option) {
                case "--output": outputDirectory = value; break;
                case "--manifest": manifest = value; break;
                case "--build-info": buildInfo = new String(Files.readAllBytes(Paths.get(value)), "UTF-8"); break;
                case "--exclusion-list": exclusionList = value; break;
                case "--merged-dex": mergedDex = value; break;
                case "--jars": jarFiles.addAll(Arrays.asList(value.split(File.pathSeparator))); break;
                case "--package": packageName = value; break;
                case "--mapping": mapping = value; break;
                case "--binaries-dir": binariesDir = value; break;
                case "--exclude-pattern": excludePattern = value; break;
                case "--output-names": processor.setOutputNames(value, args[++i]); break;
                default: return usage();
            }
        }
        classFiles.addAll(Arrays.asList(args).subList(i, args.length));
        if (outputDirectory == null || classFiles.isEmpty()) {
            return usage();
        }
        new File(outputDirectory).mkdirs();
        AppAnalysis.getInstance().setManifestPath(manifest);
        processor.execute(classFiles, exclusionList, mergedDex, jarFiles, packageName, mapping,
                systemInputs, excludePattern, sdkIndexing, debug, logErrors, binariesDir,
                instrumentSources, new ConsoleLogger());
        return 0;
    }

    private static int usage() {
        System.err.println(USAGE);
        return 2;
    }

    /**
     * Writes the run's messages to the console: info and warnings to standard output, debug
     * messages and exceptions to standard error.
     */
    static class ConsoleLogger implements IWrapperLoggable {
        @Override
        public void debug(String message) {
            System.err.println(message);
        }

        @Override
        public void info(String message) {
            System.out.println(message);
        }

        @Override
        public void warn(String message) {
            System.out.println("warning: " + message);
        }

        @Override
        public void exception(Exception e) {
            e.printStackTrace();
        }
    }
}
