package components.common.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Provides transfer rate throttled output streams.</p>
 */
public class ThrottledOutputStream extends FilterOutputStream {

    /**
     * Pauses stream transfer.
     */
    private final StreamPauser pauser;

    /**
     * Create a new stream with a maximum write-through rate of <tt>cps</tt> characters per second.
     *
     * @param outputstream Stream.
     * @param cps          Maximum write-through rate of <tt>cps</tt> characters per second.
     */
    public ThrottledOutputStream(OutputStream outputstream, int cps) {
        super(outputstream);
        pauser = new StreamPauser(cps);
    }

    @Override
    public void write(byte[] bytes, int offset, int length)
            throws IOException {
        // The pause comes before each write, so the bytes leave at the throttled pace.
        pauser.pause(length);
        out.write(bytes, offset, length);
        // Flushing after each write stops buffering downstream from undoing the pacing.
        out.flush();
    }

    @Override
    public void write(int character) throws IOException {
        pauser.pause(1);
        out.write(character);
        out.flush();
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
         * Create a new pauser with a maximum write-through rate of <tt>cps</tt> characters per second.
         *
         * @param cps Maximum write-through rate of <tt>cps</tt> characters per second.
         */
        public StreamPauser(int cps) {
            // Zero is accepted and turns off throttling.
            if (cps < 0) {
                throw new IllegalArgumentException("Speed (cps) < 0");
            }
            this.CPS = cps;
        }

        /**
         * Sleeps a while, if nr of bytes were written.
         *
         * @param bytesHaveBeenMoved Nr of bytes, which have been written since the last call of this method.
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
