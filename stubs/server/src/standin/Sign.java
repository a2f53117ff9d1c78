// Stand-in server for tests and runs, not the real service: the hash used to check request signatures.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class Sign {
    private Sign() {
    }

    /** Lower-case hex md5 of the UTF-8 bytes. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
