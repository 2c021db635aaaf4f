/*
 * Packs a directory tree into one output file made of a table of 44-byte records followed by the
 * raw bytes of the regular files. The same queue is used for four breadth-first walks of the tree.
 * The first walk sizes the table, the second finds where each directory's listing begins, the
 * third writes the records, and the fourth appends the file contents. The offsets written in the
 * third walk hold only if every walk lists each directory in the same order and the fourth copies
 * files in that order.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class DirPacker {
    /**
     * Creates a Queue and populates it with the given directory and its subdirectories
     * Then writes to the packed file
     *
     * @param args [input sourceDirectory, output .fin file]
     */
    public static void main(String[] args) {
        try {
            Queue<File> queue = new LinkedList<>();
            // Starts at 1 for the closing header record. In the first walk each element adds one
            // slot for its own record, and each directory adds one more for the header before its
            // listing. A root holding two files gives 1 + 3 + 1 = 5 slots, so file data starts at
            // byte 220.
            int totalElements = 1;
            int dirsWritten = 0;
            // Both paths are upper-cased before use, so they must resolve on disk in that form.
            String sourceDir = args[0].toUpperCase();
            File source = new File(sourceDir);
            if (!source.exists()) {
                // A missing source exits with status 1 before the output file is created.
                System.exit(1);
            }
            String sinkFile = args[1].toUpperCase();
            FileOutputStream fos = new FileOutputStream(new File(sinkFile));
            queue.add(source);
            int numDir = 1;
            while (!queue.isEmpty()) {
                totalElements++;
                File f = queue.remove();
                if (f.isDirectory()) {
                    totalElements++;
                    File[] list = f.listFiles();
                    for (int j = 0; j < list.length; j++) {
                        queue.add(list[j]);
                    }
                    numDir++;
                }
            }
            // every entry in the table is 44 bytes long
            int offset = totalElements * 44;
            queue.add(source);
            // firstChildren holds, for each directory in visit order, the path of its first child;
            // numDir is one more than the number of directories.
            String[] firstChildren = new String[numDir + 1];
            int[] dirSpots = new int[numDir + 1];
            int nextListing = 0;
            int dirsVisited = 0;
            // nextSlot is always one past the table slot of the element being visited.
            int nextSlot = 1;
            // Set to the empty string so the root never matches, because no header comes before
            // the root record.
            firstChildren[nextListing] = "";
            while (!queue.isEmpty()) {
                File f = queue.remove();
                // Reaching a directory's first child means a header sits just before it, so
                // dirSpots stores the slot after that header, which is the first child's record.
                // With a root and two files, the root is at slot 0, the header at 1 and
                // dirSpots[0] = 2.
                if (f.getPath().equals(firstChildren[nextListing])) {
                    dirSpots[nextListing] = nextSlot;
                    nextListing++;
                    nextSlot++;
                }
                if (f.isDirectory()) {
                    File[] list = f.listFiles();
                    firstChildren[dirsVisited] = list[0].getPath();
                    dirsVisited++;
                    for (int j = 0; j < list.length; j++) {
                        queue.add(list[j]);
                    }
                }
                nextSlot++;
            }
            int newOffset = offset;
            queue.add(source);
            nextListing = 0;
            dirsVisited = 0;
            firstChildren[nextListing] = "";
            // Written one char at a time using each char's low byte, as a fixed 44-byte record
            // before each listing and once after the table.
            String header = "DIRECTOR.FIN\0\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00cd\u00ff\u00cd\u00cd\u00cd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff";
            while (!queue.isEmpty()) {
                totalElements++;
                File f = queue.remove();
                String name = f.getName();
                if (f.isDirectory()) {
                    if (f.getPath().equals(firstChildren[nextListing])) {
                        // The header goes before the first child of each directory, in the same
                        // order that the second walk counted.
                        for (int i = 0; i < 44; i++) {
                            fos.write(header.charAt(i));
                        }
                        nextListing++;
                    }
                    // The name, a 0 byte, then 205 padding up to 31 fill a 32-byte name field when
                    // the name is shorter than 32 chars.
                    for (int i = 0; i < name.length(); i++) {
                        fos.write(name.charAt(i));
                    }
                    fos.write(0);
                    for (int j = name.length(); j < 31; j++) {
                        fos.write(205);
                    }
                    // The 1 marks a directory, and four zero bytes fill its size field.
                    fos.write(1);
                    fos.write(205);
                    fos.write(205);
                    fos.write(205);
                    fos.write(0);
                    fos.write(0);
                    fos.write(0);
                    fos.write(0);
                    // The pointer is the byte offset of the directory's first child record; for
                    // slot 2 this is 88, padded to "00000058".
                    String hex = Integer.toHexString(dirSpots[dirsWritten] * 44).toUpperCase();
                    dirsWritten++;
                    String padded = "";
                    for (int j = hex.length(); j < 8; j++) {
                        padded += "0";
                    }
                    padded += hex;
                    // written little-endian
                    fos.write(Integer.parseInt(padded.substring(6, 8), 16));
                    fos.write(Integer.parseInt(padded.substring(4, 6), 16));
                    fos.write(Integer.parseInt(padded.substring(2, 4), 16));
                    fos.write(Integer.parseInt(padded.substring(0, 2), 16));
                    File[] list = f.listFiles();
                    firstChildren[dirsVisited] = list[0].getPath();
                    dirsVisited++;
                    for (int j = 0; j < list.length; j++) {
                        queue.add(list[j]);
                        totalElements++;
                    }
                } else {
                    if (f.getPath().equals(firstChildren[nextListing])) {
                        for (int i = 0; i < 44; i++) {
                            fos.write(header.charAt(i));
                        }
                        nextListing++;
                    }
                    for (int i = 0; i < name.length(); i++) {
                        fos.write(name.charAt(i));
                    }
                    fos.write(0);
                    for (int j = name.length(); j < 31; j++) {
                        fos.write(205);
                    }
                    // The 0 marks a regular file; its length and its data offset follow, each as
                    // four little-endian bytes.
                    fos.write(0);
                    fos.write(205);
                    fos.write(205);
                    fos.write(205);
                    long length = f.length();
                    String lengthHex = Long.toHexString(length).toUpperCase();
                    String forwards = "";
                    for (int j = lengthHex.length(); j < 8; j++) {
                        forwards += "0";
                    }
                    forwards += lengthHex;
                    fos.write(Integer.parseInt(forwards.substring(6, 8), 16));
                    fos.write(Integer.parseInt(forwards.substring(4, 6), 16));
                    fos.write(Integer.parseInt(forwards.substring(2, 4), 16));
                    fos.write(Integer.parseInt(forwards.substring(0, 2), 16));
                    String hex = Integer.toHexString(newOffset).toUpperCase();
                    String paddedOffset = "";
                    for (int j = hex.length(); j < 8; j++) {
                        paddedOffset += "0";
                    }
                    paddedOffset += hex;
                    fos.write(Integer.parseInt(paddedOffset.substring(6, 8), 16));
                    fos.write(Integer.parseInt(paddedOffset.substring(4, 6), 16));
                    fos.write(Integer.parseInt(paddedOffset.substring(2, 4), 16));
                    fos.write(Integer.parseInt(paddedOffset.substring(0, 2), 16));
                    // Each file's data follows the previous one's in visit order, so in the
                    // example the first file starts at 220 and the second at 220 plus the first
                    // file's length.
                    newOffset = (int) (newOffset + length);
                }
            }
            // The closing header fills the last table slot counted in totalElements.
            for (int i = 0; i < 44; i++) {
                fos.write(header.charAt(i));
            }
            // The fourth walk repeats the same breadth-first order, so file bytes land at the
            // offsets recorded in the table.
            queue.add(source);
            while (!queue.isEmpty()) {
                File temp = queue.remove();
                if (temp.isDirectory()) {
                    File[] list = temp.listFiles();
                    for (int j = 0; j < list.length; j++) {
                        queue.add(list[j]);
                    }
                } else {
                    FileInputStream fis = new FileInputStream(temp);
                    // The buffer is sized to the whole file; for an empty file read returns 0 and
                    // nothing is written.
                    byte[] buffer = new byte[(int) temp.length()];
                    int read;
                    while ((read = fis.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                    fis.close();
                }
            }
            fos.flush();
            fos.close();
        } catch (IOException e) {
            // Any I/O error prints its message and exits with status 1, leaving any bytes already
            // written in the output.
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
