package za.co.galdafen.datacenter.proxy.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * Copies the bytes of one direction of a proxied connection, from the source channel to the
 * destination channel, until the source ends. The proxy runs one worker per direction. At the end
 * of the source the destination's output is shut down, passing the half close on; once both
 * directions have ended, or on an error, both channels are closed.
 */
final class ProxyWorker implements Runnable {

    private static final Logger LOG = Logger.getLogger(ProxyWorker.class.getName());
    private static final int BUFFER_SIZE = 8192;

    private final SocketChannel source;
    private final SocketChannel destination;

    ProxyWorker(SocketChannel source, SocketChannel destination) {
        this.source = source;
        this.destination = destination;
    }

    @Override
    public void run() {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        try {
            // read returns -1 only at end of stream, so a read of zero bytes keeps the loop going
            // rather than ending the copy.
            while (source.read(buffer) >= 0) {
                buffer.flip();
                // A single write may take only part of the buffer, so it is drained completely
                // before the buffer is cleared and reused.
                while (buffer.hasRemaining()) {
                    destination.write(buffer);
                }
                buffer.clear();
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Source closed: " + source.socket().getRemoteSocketAddress());
            }
            // Shutting down only the output sends end of stream to the peer, while the other
            // direction can still carry data.
            destination.socket().shutdownOutput();
            // the other direction has already ended when our source can no longer be written to
            if (source.socket().isOutputShutdown()) {
                close();
            }
        } catch (AsynchronousCloseException e) {
            // the other direction closed the channels
            close();
        } catch (IOException e) {
            LogUtils.logException(LOG, Level.FINE, e);
            close();
        }
    }

    private void close() {
        // Closing a channel that another thread is blocked on makes that thread fail with
        // AsynchronousCloseException, which ends the other worker.
        closeChannel(source);
        closeChannel(destination);
    }

    private static void closeChannel(SocketChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            LogUtils.logException(LOG, Level.FINE, e);
        }
    }
}
