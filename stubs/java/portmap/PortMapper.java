/*
 * Stand-in for the port-mapping client (package portmap) that SessionHelper asks to open its
 * torrent port on the home gateway (stubs/, see README). A gateway is a device that this machine
 * does not have, so the stand-in finds none: isAvailable() is false and nothing is mapped.
 */
package portmap;

public class PortMapper {
    public static final int MAPPED = 1;
    public static final int NOT_MAPPED = 2;
    public static final int MAPPING_CONFLICT = 3;

    public static boolean isAvailable() {
        return false;
    }

    public static String getExternalIp() {
        return "";
    }

    public static int checkMapping(int port, String[] localAddresses) {
        return NOT_MAPPED;
    }

    public static boolean addMapping(int port) {
        return false;
    }

    public static void confirmMapping(int port) {
    }

    public static void deleteMapping(int port) {
    }

    public static void clearMapping(int port) {
    }
}
