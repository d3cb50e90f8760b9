/*
 * Stand-in for the torrent engine's metainfo reader (stubs/, see README): the piece length and
 * file names of a .torrent file, read by MetadataParser.
 */
package metainfo;

import java.util.List;

public class TorrentMetadata {
    private final int pieceLength;
    private final List<String> files;

    TorrentMetadata(int pieceLength, List<String> files) {
        this.pieceLength = pieceLength;
        this.files = files;
    }

    public int getPieceLength() { return pieceLength; }

    public List<String> getFiles() { return files; }
}
