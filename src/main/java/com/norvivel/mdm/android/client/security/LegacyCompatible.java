package com.norvivel.mdm.android.client.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A SecureRandom whose output depends only on the seeds given to it, the same on every device
 * and run (NoSQLObject derives the database key from it: the same seed must give the same key).
 * Output block n is SHA-256(seed || n).
 */
public class LegacyCompatible {

    public static SecureRandom getSecureRandom() {
        return new SecureRandom(new SeededSpi(), null) {
        };
    }

    private static class SeededSpi extends SecureRandomSpi {
        private byte[] seed = new byte[0];
        private long counter = 0;

        @Override
        protected void engineSetSeed(byte[] more) {
            byte[] joined = new byte[seed.length + more.length];
            System.arraycopy(seed, 0, joined, 0, seed.length);
            System.arraycopy(more, 0, joined, seed.length, more.length);
            seed = joined;
            counter = 0;
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                int done = 0;
                while (done < bytes.length) {
                    sha.update(seed);
                    for (int i = 0; i < 8; i++) {
                        sha.update((byte) (counter >>> (8 * i)));
                    }
                    counter++;
                    byte[] block = sha.digest();
                    int n = Math.min(block.length, bytes.length - done);
                    System.arraycopy(block, 0, bytes, done, n);
                    done += n;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] out = new byte[numBytes];
            engineNextBytes(out);
            return out;
        }
    }
}
