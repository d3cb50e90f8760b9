/*
 * Stand-in for the torrent engine's metainfo reader (stubs/, see README): what MetadataParser
 * reads from a .torrent file, and where each piece lies in the torrent's files.
 */
package metainfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

public class TorrentMetadata {
    private final String name;
    private final int pieceLength;
    private final List<String> files;
    private final List<Long> lengths;
    private final byte[] pieces;
    private final byte[] infoHash;
    private final boolean multiFile;

    TorrentMetadata(String name, int pieceLength, List<String> files, List<Long> lengths, byte[] pieces, byte[] infoHash, boolean multiFile) {
        this.name = name;
        this.pieceLength = pieceLength;
        this.files = files;
        this.lengths = lengths;
        this.pieces = pieces;
        this.infoHash = infoHash;
        this.multiFile = multiFile;
    }

    public String getName() { return name; }

    public int getPieceLength() { return pieceLength; }

    public List<String> getFiles() { return files; }

    public byte[] getInfoHash() { return infoHash; }

    public int getPieceCount() { return pieces.length / 20; }

    public byte[] getPieceHash(int index) { return Arrays.copyOfRange(pieces, index * 20, index * 20 + 20); }

    /** The content's place under a folder: the file itself, or the folder of a multi-file torrent. */
    public File locate(File folder) { return new File(folder, name); }

    /** Reads piece index from the torrent's files under folder (write false), or writes it there. */
    public byte[] transfer(File folder, int index, byte[] piece, boolean write) throws Exception {
        long total = 0;
        for (long l : lengths) total += l;
        long start = (long) index * pieceLength;
        int size = (int) Math.min(pieceLength, total - start);
        byte[] buf = write ? piece : new byte[size];
        long fileStart = 0;
        int done = 0;
        for (int f = 0; f < files.size() && done < size; f++) {
            long fileEnd = fileStart + lengths.get(f);
            if (start + done < fileEnd) {
                File file = multiFile ? new File(locate(folder), files.get(f)) : locate(folder);
                int n = (int) Math.min(size - done, fileEnd - (start + done));
                if (write) file.getParentFile().mkdirs();
                try (RandomAccessFile raf = new RandomAccessFile(file, write ? "rw" : "r")) {
                    raf.seek(start + done - fileStart);
                    if (write) raf.write(buf, done, n);
                    else raf.readFully(buf, done, n);
                }
                done += n;
            }
            fileStart = fileEnd;
        }
        return buf;
    }
}
