/*
 * Stand-in for the torrent engine's metainfo reader (stubs/, see README): decodes a bencoded
 * .torrent file, reads the info dictionary's name, "piece length", piece hashes and files, and
 * takes the SHA-1 of the info dictionary's own bytes as the torrent's info hash.
 */
package metainfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetadataParser {
    private byte[] data;
    private int pos;
    private int infoStart, infoEnd;

    public TorrentMetadata parse(byte[] torrent) throws Exception {
        data = torrent;
        pos = 0;
        infoStart = infoEnd = -1;
        Map<?, ?> root = (Map<?, ?>) next(0);
        Map<?, ?> info = (Map<?, ?>) root.get("info");
        if (info == null) throw new IllegalArgumentException("no info dictionary");
        String name = text(info.get("name"));
        List<String> files = new ArrayList<>();
        List<Long> lengths = new ArrayList<>();
        Object list = info.get("files");
        if (list instanceof List) {
            for (Object f : (List<?>) list) {
                StringBuilder path = new StringBuilder();
                for (Object part : (List<?>) ((Map<?, ?>) f).get("path")) {
                    if (path.length() > 0) path.append('/');
                    path.append(text(part));
                }
                files.add(path.toString());
                lengths.add((Long) ((Map<?, ?>) f).get("length"));
            }
        } else {
            files.add(name);
            lengths.add((Long) info.get("length"));
        }
        byte[] infoHash = MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOfRange(data, infoStart, infoEnd));
        return new TorrentMetadata(name, ((Long) info.get("piece length")).intValue(), files, lengths,
                (byte[]) info.get("pieces"), infoHash, list instanceof List);
    }

    private static String text(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    /** The next value: Long, byte[], List or Map (with String keys); depth 1 is the root's values. */
    private Object next(int depth) {
        byte c = data[pos];
        if (c == 'i') {
            int end = indexOf('e', ++pos);
            long v = Long.parseLong(new String(data, pos, end - pos, StandardCharsets.US_ASCII));
            pos = end + 1;
            return v;
        }
        if (c == 'l') {
            pos++;
            List<Object> list = new ArrayList<>();
            while (data[pos] != 'e') list.add(next(depth + 1));
            pos++;
            return list;
        }
        if (c == 'd') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            while (data[pos] != 'e') {
                String key = text(next(depth + 1));
                int start = pos;
                map.put(key, next(depth + 1));
                if (depth == 0 && key.equals("info")) {
                    infoStart = start;
                    infoEnd = pos;
                }
            }
            pos++;
            return map;
        }
        int colon = indexOf(':', pos);
        int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
        if (colon + 1 + len > data.length) throw new IllegalArgumentException("truncated torrent");
        pos = colon + 1 + len;
        return java.util.Arrays.copyOfRange(data, colon + 1, pos);
    }

    private int indexOf(char c, int from) {
        for (int i = from; i < data.length; i++) if (data[i] == c) return i;
        throw new IllegalArgumentException("truncated torrent");
    }
}
