/*
 * Checks that resource names the code uses are found on the classpath. Names come from three
 * places: quoted paths under Assets, icons or lang in the main sources; every static String field
 * of IconUtil, read by reflection; and emoji and flag file names built from EmojiUtil and
 * CountryUtil data with IconUtil's folder prefixes. Each test collects every name that is not
 * found before asserting, so one failure lists them all.
 */
package com.bellaza.atcapture.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.utilities.dao.CountryDao;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every resource the code names must be on the classpath: the path literals in the sources, the
 * IconUtil constants, and the files named by the emoji and country data.
 */
class ResourcePathsTest {

    /**
     * Matches a quoted string with an optional leading slash, one of the three folders, no quotes
     * or spaces, and a dot extension; "/icons/close.png" matches, but "icons/readme" does not.
     */
    private static final Pattern RESOURCE_LITERAL =
            Pattern.compile("\"(/?(?:Assets|icons|lang)/[^\"\\s]+\\.[A-Za-z0-9]+)\"");

    private static boolean missing(String path) {
        // ClassLoader.getResource takes names without a leading slash, so one is stripped first.
        String name = path.startsWith("/") ? path.substring(1) : path;
        return ResourcePathsTest.class.getClassLoader().getResource(name) == null;
    }

    @Test
    void pathLiteralsInSourcesResolve() throws IOException {
        Set<String> paths = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                for (String line : Files.readAllLines(file)) {
                    String t = line.trim();
                    // Skips lines that start like comments; a literal on a code line is still
                    // matched, even inside a trailing comment.
                    if (t.startsWith("*") || t.startsWith("//") || t.startsWith("/*")) continue;
                    Matcher m = RESOURCE_LITERAL.matcher(line);
                    while (m.find()) paths.add(m.group(1));
                }
            }
        }
        // Makes sure at least one path was found, so the test cannot pass with nothing checked.
        assertFalse(paths.isEmpty());
        List<String> absent = new ArrayList<>();
        for (String p : paths) if (missing(p)) absent.add(p);
        assertTrue(absent.isEmpty(), "missing resources: " + absent);
    }

    @Test
    void urlPathNamesTheFileOnDisk() {
        // getURLPath must give a filesystem path that names an actual file.
        assertTrue(Files.isRegularFile(Paths.get(ResourceUtil.getURLPath("Assets/Fonts/Poppins-Light.ttf"))));
    }

    @Test
    void iconUtilPathsResolve() throws IllegalAccessException {
        List<String> absent = new ArrayList<>();
        for (Field f : IconUtil.class.getDeclaredFields()) {
            // Only static String fields are read; setAccessible lets private constants be read as
            // well, with a null receiver.
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
            f.setAccessible(true);
            String path = (String) f.get(null);
            // Folder prefixes end in "/"; their files are checked through the names callers add.
            if (!path.endsWith("/") && missing(path)) absent.add(f.getName() + " = " + path);
        }
        assertTrue(absent.isEmpty(), "missing icons: " + absent);
    }

    @Test
    void emojiAndFlagFilesResolve() {
        List<String> absent = new ArrayList<>();
        // Walks categories, then lists, building each emoji's name from ICON_EMOJIS_PATH and its
        // file name.
        for (var category : EmojiUtil.GetEmojis().values())
            for (var list : category.values())
                for (Emoji e : list)
                    if (missing(IconUtil.ICON_EMOJIS_PATH + e.getFilename())) absent.add(e.getFilename());

        List<CountryDao> countries = CountryUtil.getCountries();
        // An empty country list would let the flag check pass with nothing checked.
        assertFalse(countries.isEmpty());
        for (CountryDao c : countries)
            if (missing(IconUtil.ICON_COUNTRY_PATH + c.getImage())) absent.add(c.getImage());

        assertTrue(absent.isEmpty(), "missing emoji or flag files: " + absent);
    }
}
