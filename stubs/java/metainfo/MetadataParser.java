/*
 * Stand-in for the torrent engine's metainfo reader (stubs/, see README): decodes the bencoded
 * .torrent file and reads the info dictionary's "piece length" and file names.
 */
package metainfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetadataParser {
    private byte[] data;
    private int pos;

    public TorrentMetadata parse(byte[] torrent) {
        data = torrent;
        pos = 0;
        Map<?, ?> root = (Map<?, ?>) next();
        Map<?, ?> info = (Map<?, ?>) root.get("info");
        if (info == null) throw new IllegalArgumentException("no info dictionary");
        List<String> files = new ArrayList<>();
        Object list = info.get("files");
        if (list instanceof List) {
            for (Object f : (List<?>) list) {
                StringBuilder path = new StringBuilder();
                for (Object part : (List<?>) ((Map<?, ?>) f).get("path")) {
                    if (path.length() > 0) path.append('/');
                    path.append(part);
                }
                files.add(path.toString());
            }
        } else {
            files.add(String.valueOf(info.get("name")));
        }
        return new TorrentMetadata(((Long) info.get("piece length")).intValue(), files);
    }

    private Object next() {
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
            while (data[pos] != 'e') list.add(next());
            pos++;
            return list;
        }
        if (c == 'd') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            while (data[pos] != 'e') map.put((String) next(), next());
            pos++;
            return map;
        }
        int colon = indexOf(':', pos);
        int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
        pos = colon + 1 + len;
        return new String(data, colon + 1, len, StandardCharsets.UTF_8);
    }

    private int indexOf(char c, int from) {
        for (int i = from; i < data.length; i++) if (data[i] == c) return i;
        throw new IllegalArgumentException("truncated torrent");
    }
}
