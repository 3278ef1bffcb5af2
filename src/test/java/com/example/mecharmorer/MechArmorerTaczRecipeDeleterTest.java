/*
 * Builds a tacz folder under a temporary game directory with folder packs, a zip, a jar and a
 * truncated zip. cleanOnce runs the deleter's common-setup handler once, and three tests then
 * check what that single pass left behind. The static fields carry that state, and the archive
 * bytes recorded before the pass, from the setup to the tests. The zip and unzip helpers keep
 * entry order, so archive contents can be compared by name, order and bytes.
 */
package com.example.mecharmorer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** One pass over a game folder at common setup; this class runs in a JVM of its own. */
class MechArmorerTaczRecipeDeleterTest {
    @TempDir
    static Path game;
    static Path tacz;
    /**
     * Archive bytes recorded before the pass, so the tests can check that kept entries and
     * untouched archives did not change.
     */
    static Map<String, byte[]> zipBefore;
    static byte[] jarBefore;
    static byte[] brokenBefore;

    @BeforeAll
    static void cleanOnce() throws IOException {
        tacz = game.resolve("tacz");
        // tacz_default_gun is expected to lose only data/tacz/recipes, while pack and rootpack
        // lose the contents of every recipes folder, top-level or under any namespace, including
        // nested sub folders.
        write("tacz_default_gun/data/tacz/recipes/ak47.json");
        write("tacz_default_gun/data/tacz/recipes/sub/m4.json");
        write("tacz_default_gun/data/other/recipes/keep.json");
        write("tacz_default_gun/recipes/keep.json");
        write("pack/data/tacz/recipes/a.json");
        write("pack/data/pack/recipes/sub/b.json");
        write("pack/recipes/c.json");
        write("pack/data/readme.txt");
        write("pack/assets/pack/lang/en_us.json");
        write("rootpack/recipes/d.json");

        zipBefore = new LinkedHashMap<>();
        // Besides real recipes, the names include near misses that must survive: a recipes_extra
        // folder, a .txt file under recipes and an assets file.
        for (String name : new String[] {"data/tacz/recipes/x.json", "recipes/y.json",
                "data/tacz/recipes_extra/w.json", "data/tacz/recipes/z.txt", "assets/tacz/a.json"}) {
            zipBefore.put(name, ("content of " + name).getBytes());
        }
        Files.write(tacz.resolve("pack.zip"), zip(zipBefore));
        jarBefore = zip(Map.of("assets/tacz/b.json", "{}".getBytes()));
        Files.write(tacz.resolve("pack.jar"), jarBefore);
        // Random bytes barely compress, so the zipped entry stays near 20000 bytes, and keeping
        // only the first 2000 cuts the archive inside that entry, before its central directory.
        byte[] big = new byte[20000];
        new Random(1).nextBytes(big);
        brokenBefore = Arrays.copyOf(zip(Map.of("data/tacz/recipes/big.json", big)), 2000);
        Files.write(tacz.resolve("broken.zip"), brokenBefore);

        // The tests rely on the pass locating the game folder through user.dir, so it is pointed
        // at the temporary directory before the handler runs.
        System.setProperty("user.dir", game.toString());
        MechArmorerTaczRecipeDeleter.ModBusHandler.onCommonSetup(new FMLCommonSetupEvent());
    }

    @Test
    void folderPacksLoseTheirRecipesAndKeepTheRest() throws IOException {
        // assertEmptyDir also needs the folder itself to still exist, so only its contents may be
        // removed.
        assertEmptyDir("tacz_default_gun/data/tacz/recipes");
        assertTrue(Files.exists(tacz.resolve("tacz_default_gun/data/other/recipes/keep.json")));
        assertTrue(Files.exists(tacz.resolve("tacz_default_gun/recipes/keep.json")));
        assertEmptyDir("pack/data/tacz/recipes");
        assertEmptyDir("pack/data/pack/recipes");
        assertEmptyDir("pack/recipes");
        assertEmptyDir("rootpack/recipes");
        assertTrue(Files.exists(tacz.resolve("pack/data/readme.txt")));
        assertTrue(Files.exists(tacz.resolve("pack/assets/pack/lang/en_us.json")));
    }

    @Test
    void archivesLoseOnlyRecipeJsonEntries() throws IOException {
        Map<String, byte[]> after = unzip(Files.readAllBytes(tacz.resolve("pack.zip")));
        assertEquals(Arrays.asList("data/tacz/recipes_extra/w.json", "data/tacz/recipes/z.txt",
                "assets/tacz/a.json"), after.keySet().stream().toList());
        after.forEach((name, data) -> assertArrayEquals(zipBefore.get(name), data, name));
        assertArrayEquals(jarBefore, Files.readAllBytes(tacz.resolve("pack.jar")));
        // No .tmp or .old file may be left in tacz after an archive is rewritten.
        try (var files = Files.list(tacz)) {
            assertTrue(files.noneMatch(p -> p.toString().endsWith(".tmp") || p.toString().endsWith(".old")));
        }
    }

    @Test
    void brokenArchiveIsLeftAsItWas() throws IOException {
        assertArrayEquals(brokenBefore, Files.readAllBytes(tacz.resolve("broken.zip")));
        assertTrue(Files.notExists(tacz.resolve("broken.zip.tmp")));
        // pack.zip still losing recipes/y.json shows that the failure on broken.zip did not stop
        // the other archives from being cleaned.
        assertFalse(unzip(Files.readAllBytes(tacz.resolve("pack.zip"))).containsKey("recipes/y.json"));
    }

    private static void write(String path) throws IOException {
        Path file = tacz.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{}");
    }

    private static void assertEmptyDir(String path) throws IOException {
        Path dir = tacz.resolve(path);
        assertTrue(Files.isDirectory(dir), path);
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count(), path);
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Reads entries in stored order, so a test can compare names in sequence as well as their
     * bytes.
     */
    private static Map<String, byte[]> unzip(byte[] archive) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                entries.put(e.getName(), zis.readAllBytes());
            }
        }
        return entries;
    }
}
