/*
 * Tests DirPacker end to end: each test builds a file tree in a temporary folder, runs the packer
 * in a child JVM and checks the exit code. The packed file is read as 44-byte slots. Each slot
 * starts with a zero-terminated name. Byte 32 is 1 for a folder and 0 for a file, and
 * little-endian ints at 36 and 40 hold a length and a byte offset. checkPacked starts from the
 * root entry in slot 0, and checkEntry recurses through each listing, summing file bytes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs DirPacker as a user does, in a child JVM whose working folder is a temporary folder, and
 * reads the packed file back from the root's entry.
 */
class DirPackerTest {
    @TempDir
    Path work;

    @Test
    void packsTreeIntoTableAndData() throws Exception {
        write("GAME/README.TXT", "read me");
        write("GAME/EMPTY.DAT", "");
        write("GAME/LEVEL1/MAP.DAT", "map of level one");
        write("GAME/LEVEL1/SUB/NOTE.TXT", "a note");
        write("GAME/LEVEL2/TILES.DAT", "tiles");
        assertEquals(0, run("GAME", "GAME.FIN"));
        // 9 elements, 4 directory headers and the closing header
        checkPacked("GAME", "GAME.FIN", 14);
    }

    @Test
    void repeatedNamesKeepEachListingWhole() throws Exception {
        write("ROOT/A/B", "file B in A");
        write("ROOT/B/A", "file A in B");
        assertEquals(0, run("ROOT", "ROOT.FIN"));
        // The 5 elements (ROOT, A, B in A, B, A in B), 3 directory headers and the closing header
        // make 9 slots.
        checkPacked("ROOT", "ROOT.FIN", 9);
    }

    @Test
    void failuresExitWithOneAndNoOutput() throws Exception {
        assertEquals(1, run("NOPE", "NOPE.FIN"));
        assertFalse(Files.exists(work.resolve("NOPE.FIN")));
        // OUTPUT in a folder that does not exist
        write("GAME/README.TXT", "read me");
        assertEquals(1, run("GAME", "NOSUCH/GAME.FIN"));
        // The packer must not create the missing output folder.
        assertFalse(Files.exists(work.resolve("NOSUCH")));
    }

    private void write(String name, String content) throws Exception {
        Path path = work.resolve(name);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    private int run(String source, String output) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The class path is the location DirPacker was loaded from, so the child runs the classes
        // under test.
        String classes = Path.of(DirPacker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process process = new ProcessBuilder(java, "-cp", classes, "DirPacker", source, output)
                .directory(work.toFile()).inheritIO().start();
        return process.waitFor();
    }

    private void checkPacked(String source, String output, int slots) throws Exception {
        byte[] fin = Files.readAllBytes(work.resolve(output));
        assertTrue(isHeader(fin, slots - 1), "closing header");
        long data = checkEntry(fin, 0, work.resolve(source));
        // Every byte is either a slot or file data: in the first test, 14 slots take 616 bytes,
        // plus 34 content bytes, for 650 in all.
        assertEquals(slots * 44 + data, fin.length);
    }

    /** Checks the entry in the slot against the path, and returns the bytes of file data under it. */
    private long checkEntry(byte[] fin, int slot, Path path) throws Exception {
        int at = slot * 44;
        assertEquals(path.getFileName().toString(), name(fin, slot));
        if (!Files.isDirectory(path)) {
            byte[] content = Files.readAllBytes(path);
            assertEquals(0, fin[at + 32]);
            assertEquals(content.length, number(fin, at + 36));
            int offset = number(fin, at + 40);
            // A file's offset is absolute within the packed file.
            assertArrayEquals(content, Arrays.copyOfRange(fin, offset, offset + content.length));
            return content.length;
        }
        assertEquals(1, fin[at + 32]);
        // A folder's offset points at its listing, so offset 88 means the listing starts at slot
        // 2.
        int first = number(fin, at + 40) / 44;
        assertTrue(isHeader(fin, first - 1), "header before the listing of " + path);
        List<String> listed = new ArrayList<>();
        long data = 0;
        // A listing runs until the next header slot.
        for (int s = first; !isHeader(fin, s); s++) {
            listed.add(name(fin, s));
            data += checkEntry(fin, s, path.resolve(name(fin, s)));
        }
        // Both lists are sorted because listing order may differ, but duplicated or missing names
        // still fail.
        List<String> names = new ArrayList<>(Arrays.asList(path.toFile().list()));
        Collections.sort(names);
        Collections.sort(listed);
        assertEquals(names, listed, "listing of " + path);
        return data;
    }

    private static boolean isHeader(byte[] fin, int slot) {
        // A header slot begins with these 13 bytes, including the zero terminator.
        return new String(fin, slot * 44, 13, StandardCharsets.ISO_8859_1).equals("DIRECTOR.FIN\0");
    }

    private static String name(byte[] fin, int slot) {
        int end = slot * 44;
        while (fin[end] != 0) {
            end++;
        }
        return new String(fin, slot * 44, end - slot * 44, StandardCharsets.ISO_8859_1);
    }

    private static int number(byte[] fin, int at) {
        return ByteBuffer.wrap(fin, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
