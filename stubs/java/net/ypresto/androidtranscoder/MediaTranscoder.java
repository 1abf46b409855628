// Stand-in for android-transcoder (net.ypresto.androidtranscoder) MediaTranscoder, called members
// only. It does not re-encode: transcodeVideo copies the input to the output path as it is, on a
// worker thread (the format strategy goes unused), and reports to the listener on the caller's looper
// (or the main one), as the real one does: progress, then completed; failed on an I/O error; canceled
// when the returned Future was cancelled.
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class MediaTranscoder {
    private static final MediaTranscoder instance = new MediaTranscoder();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        return instance;
    }

    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
            MediaFormatStrategy outFormatStrategy, final Listener listener) {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        final FutureTask<Void>[] task = new FutureTask[1];
        task[0] = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Exception failure = null;
                try {
                    // Read from the start whatever the descriptor's position; the caller's descriptor
                    // stays open.
                    FileChannel in = new FileInputStream(inFileDescriptor).getChannel();
                    FileOutputStream out = new FileOutputStream(outPath);
                    try {
                        final long size = in.size();
                        ByteBuffer buffer = ByteBuffer.allocate(65536);
                        long done = 0;
                        while (true) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException();
                            }
                            buffer.clear();
                            int n = in.read(buffer, done);
                            if (n == -1) {
                                break;
                            }
                            out.write(buffer.array(), 0, n);
                            done += n;
                            final double progress = size > 0 ? (double) done / size : -1;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTranscodeProgress(progress);
                                }
                            });
                        }
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    failure = e;
                }
                final Exception exception = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception == null) {
                            listener.onTranscodeCompleted();
                        } else if (task[0].isCancelled()) {
                            listener.onTranscodeCanceled();
                        } else {
                            listener.onTranscodeFailed(exception);
                        }
                    }
                });
                if (exception != null) {
                    throw exception;
                }
                return null;
            }
        });
        executor.execute(task[0]);
        return task[0];
    }
}
