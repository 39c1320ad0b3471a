package components.common.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Provides transfer rate throttled input streams.</p>
 */
public class ThrottledInputStream extends FilterInputStream {

    /**
     * Pauses stream transfer.
     */
    private final StreamPauser pauser;

    @Override
    public int read() throws IOException {
        // The pause comes before each read, so every read is delayed first.
        pauser.pause(1);
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // The pause is sized by the bytes actually read, which may be fewer than requested.
        int n = in.read(b, off, len);
        if (n > 0)
            pauser.pause(n);
        return n;
    }

    /**
     * A cps of 0 turns off throttling. A negative cps throws IllegalArgumentException.
     */
    public ThrottledInputStream(InputStream in, int cps) {
        super(in);
        pauser = new StreamPauser(cps);
    }

    /**
     * <p>
     * Sleeps in proportion to the number of bytes moved to limit the transfer rate.</p>
     */
    private class StreamPauser {

        private final int CPS;
        private final static int MS_PER_SEC = 1000;
        private final static int NS_PER_SEC = 1000 * 1000 * 1000;
        private final static int NS_PER_MS = 1000 * 1000;

        /**
         * Create a new pauser with a maximum rate of <tt>cps</tt> characters per second.
         *
         * @param cps Maximum rate of <tt>cps</tt> characters per second.
         */
        public StreamPauser(int cps) {
            if (cps < 0) {
                throw new IllegalArgumentException("Speed (cps) < 0");
            }
            this.CPS = cps;
        }

        /**
         * Sleeps a while, if nr of bytes were read.
         *
         * @param bytesHaveBeenMoved Nr of bytes, which have been read since the last call of this method.
         */
        public void pause(int bytesHaveBeenMoved) {
            // A zero rate means no throttling.
            if (CPS <= 0) {
                return;
            }
            long t = bytesHaveBeenMoved * MS_PER_SEC / CPS;
            int n = bytesHaveBeenMoved * MS_PER_SEC / CPS % NS_PER_MS;
            try {
                // An interrupt cuts the pause short and is not rethrown.
                Thread.sleep(t, n);
            } catch (InterruptedException ignore) {
            }
        }
    }
}
