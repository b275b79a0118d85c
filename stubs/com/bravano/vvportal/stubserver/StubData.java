package com.bravano.vvportal.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in support: finds the data folder of the replacement server (stubs/server-data) and reads
 * its settings.properties, which the DemoTool stand-in and the server both read, so the two sides
 * agree. The folder is the system property vvp.stub.data, or stubs/server-data below the working
 * directory or one of its parents.
 */
public final class StubData {

    private static Properties settings;

    private StubData() {
    }

    public static File dir() {
        String set = System.getProperty("vvp.stub.data");
        if (set != null) return new File(set);
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File candidate = new File(d, "stubs/server-data");
            if (candidate.isDirectory()) return candidate;
        }
        throw new IllegalStateException("stubs/server-data not found; set -Dvvp.stub.data");
    }

    public static synchronized Properties settings() {
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(new File(dir(), "settings.properties"))) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            settings = p;
        }
        return settings;
    }

    public static String setting(String key) {
        return settings().getProperty(key, "");
    }

    public static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir(), name).toPath()), StandardCharsets.UTF_8);
    }
}
