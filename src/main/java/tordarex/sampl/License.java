/*
 * Loads a license key file, checks it and exposes its decoded fields. The constructor looks for
 * LICENCE.KEY in the given directory, then in the directory named by an environment variable, then
 * in the working directory. The inner Reader then parses the file. It compares the stored version
 * and number sequence with values regenerated from a seeded generator, turns the differences into
 * two bit masks, and decodes the strings that follow. The date stays encoded in key, and
 * hasExpired and getExpiryDate compare or decode it against freshly generated keys.
 */
package tordarex.sampl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class License {

    /**
     * A linear congruential generator whose int state wraps on overflow. rand returns 0 to 32767,
     * and the same seed always replays the same sequence, which the key checks rely on.
     */
    private static class Random {

        private int next;

        void srand(int seed) {
            next = seed;
        }

        int rand() {
            next = 214013 * next + 2531011;
            return (next >>> 16) % 32768;
        }
    }

    private class Key {

        int version;

        int year;

        int month;

        int day;

        static final int NUM_BITS = 31;

        int[] keysequence = new int[NUM_BITS];

        Key() {
        }

        /**
         * The version is three times the sum of the character codes of a fixed string, and it also
         * seeds random. The next NUM_BITS draws, each taken modulo 10000, fill keysequence. Three
         * more draws offset 3*year, 3*month and 3*day, using today's date when testing and zeros
         * otherwise.
         */
        Key(Random random, boolean testing) {
            if (testing) {
                Calendar calendar = new GregorianCalendar();
                this.year = calendar.get(Calendar.YEAR);
                this.month = 1 + calendar.get(Calendar.MONTH);
                this.day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            version = 0;
            String VERSION = "FortMP_ver3.2";
            for (int i = 0; i < VERSION.length(); ++i) {
                version += 3 * (int) VERSION.charAt(i);
            }
            random.srand(version);
            for (int i = 0; i < NUM_BITS; ++i) {
                keysequence[i] = random.rand() % 10000;
            }
            year = 3 * year + random.rand() % 10000;
            month = 3 * month + random.rand() % 10000;
            day = 3 * day + random.rand() % 10000;
            // read treats a day divisible by 3 as a date that still lacks these offsets, so an
            // encoded day must never be a multiple of 3.
            if (day % 3 == 0) {
                ++day;
            }
        }
    }

    /**
     * Keeps only the low 32 bits, so long arithmetic acts as unsigned int arithmetic; for example,
     * -1 becomes 4294967295.
     */
    private static long uint(long x) {
        return x & 0x00000000ffffffffL;
    }

    /*
     * Decrypts the 64-bit block at index i of source (two ints) into dest.
     */
    private static void decrypt(int i, int[] source, int[] dest, int[] k) {
        long y = uint(source[i]);
        long z = uint(source[i + 1]);
        // 0xC6EF3720 is delta times 32 in 32-bit arithmetic, and each of the 32 rounds subtracts
        // delta once.
        long sum = 0xC6EF3720L;
        long delta = 0x9E3779B9L;
        int n = 32;
        while (n-- > 0) {
            z = uint(z - ((((y << 4) ^ (y >> 5)) + y) ^ (sum + k[(int) ((sum >> 11) & 3)])));
            sum = uint(sum - delta);
            y = uint(y - ((((z << 4) ^ (z >> 5)) + z) ^ (sum + k[(int) (sum & 3)])));
        }
        dest[i] = (int) y;
        dest[i + 1] = (int) z;
    }

    private class Reader {

        private InputStream in;

        private byte[] buffer = new byte[4];

        private Random random = new Random();

        /**
         * Reads four bytes in little-endian order, so bytes 01 02 00 00 give 513. A short read,
         * including end of file, is reported as an invalid license.
         */
        private int readInt() throws IOException, LicenseException {
            int numRead = in.read(buffer);
            if (numRead < 4) {
                throw new LicenseException(getDirectory(), "Invalid license");
            }
            return (((buffer[0] & 0xff)) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16)
                    | ((buffer[3] & 0xff) << 24));
        }

        /**
         * Reads a byte length, then length/4 ints, and decrypts them two ints at a time. Each int
         * is unpacked low byte first into characters, and trim strips padding characters at or
         * below space.
         */
        private String readEncryptedString() throws IOException, LicenseException {
            int length = readInt();
            int[] encrypted = new int[length / 4];
            for (int i = 0; i < length / 4; ++i) {
                encrypted[i] = readInt();
            }
            int KEY = 0x00000000; // placeholder key
            int[] key = { KEY, KEY, KEY, KEY };
            int[] nonencrypted = new int[length];
            for (int i = 0; i < length / 4; i += 2) {
                decrypt(i, encrypted, nonencrypted, key);
            }
            String decrypted = new String();
            for (int i = 0; i < length; ++i) {
                decrypted += (
                    (char) ((nonencrypted[i / 4] >>> ((i % 4) * 8)) & 0xff));
            }
            return decrypted.trim();
        }

        /**
         * A zero length gives null. Otherwise exactly length bytes must arrive in one read, and
         * they are decoded as UTF-8.
         */
        private String readNonEncryptedString()
                throws LicenseException, IOException {
            int length = readInt();
            if (length == 0) {
                return null;
            }
            byte[] b = new byte[length];
            int n = in.read(b);
            if (n != length) {
                throw new LicenseException(getDirectory(), "Invalid license");
            }
            String decoded = new String(b, "UTF-8");
            return decoded;
        }

        private void open(String directory) throws FileNotFoundException {
            File file = new File(directory, "LICENCE.KEY");
            in = new BufferedInputStream(new FileInputStream(file));
            License.this.directory = file.getParent();
        }

        /**
         * Returns false for a null directory or a missing file, so the constructor can move on to
         * the next location.
         */
        boolean tryOpen(String directory) {
            try {
                if (directory == null) {
                    return false;
                }
                open(directory);
                return true;
            } catch (FileNotFoundException e) {
                return false;
            }
        }

        Reader() {
        };

        void close() throws IOException {
            if (in != null) {
                in.close();
            }
        }

        void read() throws LicenseException, IOException {
            final int VERSION_SIZE = 80;

            Key testKey = new Key(random, true);
            key = new Key();

            key.version = readInt();

            key.year = readInt();
            key.month = readInt();
            key.day = readInt();
            for (int i = 0; i < Key.NUM_BITS; ++i) {
                key.keysequence[i] = readInt();
            }

            // When the day is not divisible by 3, the stored version is XORed with 0x155 before it
            // is compared with the expected one.
            if (key.day % 3 != 0) {
                key.version ^= 0x155;
            }
            if (key.version != testKey.version) {
                throw new LicenseException(getDirectory(),
                        "License not valid for this version of software");
            }
            // Reseeding with the version and discarding NUM_BITS draws reaches the same generator
            // state as the Key constructor, so the same three date offsets are added.
            if (key.day % 3 == 0) {
                random.srand(key.version);
                /*
                 * This restarts the random number generator as it was left
                 * after encryption
                 */
                for (int i = 0; i < Key.NUM_BITS; ++i) {
                    random.rand();
                }
                key.year += random.rand() % 10000;
                key.month += random.rand() % 10000;
                key.day += random.rand() % 10000;
                if (key.day % 3 == 0) {
                    ++key.day;
                }
            }
            // Each stored number must exceed the expected one by 0 to 3. A difference of 1 sets
            // bit i of mbits, 2 sets it in lbits, and 3 sets both. For example, differences 3, 0,
            // 1 give lbits 1 and mbits 5.
            int pow2i = 1;
            int tempLBits = 0;
            int tempMBits = 0;
            for (int i = 0; i < Key.NUM_BITS; ++i) {
                int diff = key.keysequence[i] - testKey.keysequence[i];
                switch (diff) {
                case 0:
                    break;
                case 1:
                    tempMBits += pow2i;
                    break;
                case 2:
                    tempLBits += pow2i;
                    break;
                case 3:
                    tempLBits += pow2i;
                    tempMBits += pow2i;
                    break;
                default:
                    throw new LicenseException(getDirectory(),
                            "Invalid license bits");
                }
                pow2i = 2 * pow2i;
            }
            in.skip(VERSION_SIZE);

            // A non-numeric ID makes parseLong throw NumberFormatException, which leaves the
            // constructor unwrapped.
            long licenseID = Long.parseLong(readEncryptedString());
            hostname = readNonEncryptedString();
            message = readEncryptedString();
            isTemp = (licenseID == 19781206);

            lbits = tempLBits;
            mbits = tempMBits;
        }
    }

    private Key key;

    private boolean isTemp;

    private String message;

    private String hostname;

    private int lbits;

    private int mbits;

    private String directory;

    static final int MOD = 10000;

    /**
     * Only the final open may throw, and that FileNotFoundException is reported like any other
     * IOException. When pathName is given, every I/O failure is reported as the license missing
     * from that directory.
     */
    public License(String pathName, Environment environment) throws LicenseException {
        try {
            Reader reader = new Reader();
            try {
                if (!reader.tryOpen(pathName) &&
                        !reader.tryOpen(environment.getVariable("LICFORTMP"))) {
                    reader.open(environment.getWorkingDir());
                }
                reader.read();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            if (pathName != null) {
                throw new LicenseException(
                    "License not found in the specified directory:\n"
                            + pathName);
            } else {
                throw new LicenseException(e);
            }
        }
    }

    public boolean isTemporary() {
        return isTemp;
    }

    public String getMessage() {
        return message;
    }

    public String getHostName() {
        return hostname;
    }

    public int getLBits() {
        return lbits;
    }

    public int getMBits() {
        return mbits;
    }

    /**
     * Today's date goes through the same encoding, so comparing year, then month, then day
     * preserves their order. An equal date does not count as expired.
     */
    public boolean hasExpired() {
        Random random = new Random();
        Key testKey = new Key(random, true);
        if (key.year < testKey.year) {
            return true;
        }
        if (key.year == testKey.year) {
            if (key.month < testKey.month) {
                return true;
            }
            if (key.month == testKey.month) {
                if (key.day < testKey.day) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Subtracting the offsets of a zero-date key and dividing by 3 decodes each field. A day
     * bumped by one still divides back, since 46 / 3 is 15. The time of day stays at the current
     * moment.
     */
    public Date getExpiryDate() {
        Random random = new Random();
        Key zeroKey = new Key(random, false);
        Calendar calendar = new GregorianCalendar();
        calendar.set((key.year - zeroKey.year) / 3,
            ((key.month - zeroKey.month) / 3) - 1,
            (key.day - zeroKey.day) / 3);
        return calendar.getTime();
    }

    public String getDirectory() {
        return directory;
    }
}
