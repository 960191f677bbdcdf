/*
 * Gathers every literal key passed to a language call in the package's main sources and checks
 * that the English YAML file defines each one as a top-level key.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Every fixed key that the code passes to the language texts stands in the English file. */
class LangKeysTest {
    /**
     * Matches lang or lang(), a text method, an optional first argument ending in a comma, then a
     * quoted lowercase key; the lookahead rejects keys built by concatenation.
     */
    private static final Pattern CALL = Pattern.compile(
            "lang(?:\\(\\))?\\s*\\.\\s*(?:send|plain|component|lines|text|ref|lore|name)\\(\\s*(?:[^\"(),]+(?:\\([^()]*\\))?\\s*,\\s*)?\"([a-z0-9][a-z0-9._-]*)\"(?=\\s*[,)])");

    @Test
    void everyFixedKeyOfTheCodeIsInTheLanguageFile() throws IOException {
        Map<String, Object> texts;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("lang/en_US.yml")) {
            texts = new Yaml().load(in);
        }
        Set<String> used = new TreeSet<>();
        // resolveSibling resolves against the working directory's parent, and Files.list reads
        // only files directly in that folder.
        Path sources = Path.of(System.getProperty("user.dir")).resolveSibling("src/main/java/local/blockintegrations");
        try (Stream<Path> files = Files.list(sources)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher matcher = CALL.matcher(Files.readString(file));
                while (matcher.find()) used.add(matcher.group(1));
            }
        }
        // An empty set from a wrong path or pattern would otherwise pass the final check.
        assertTrue(used.size() > 400, "found only " + used.size() + " keys");
        used.removeAll(texts.keySet());
        assertEquals(Set.of(), used);
    }
}
