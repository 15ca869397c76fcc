/*
 * Plays queued sound URIs one after another with a single MediaPlayer on its own looper thread.
 * start() spawns the thread, which creates a Handler and posts a task that blocks on take() and
 * then plays that sound. The completion callback, or a playback failure, calls next() to post the
 * following take. add() and play() only enqueue, so nothing sounds until start() has run; stop()
 * interrupts and quits the thread and clears handler so late completions are ignored.
 */
package com.pelvalin.taxi.client.infrastructure.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SimpleSoundPlayQueue implements SoundPlayQueue, SoundPlayer {

    private final Context context;

    /**
     * Bounded to 5; offer() in add() silently drops a sound when 5 are already waiting.
     */
    private final BlockingQueue<SoundIndication> playQueue = new LinkedBlockingQueue<SoundIndication>(5);
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    private Handler handler;
    private Looper looper;
    private Thread thread;

    public SimpleSoundPlayQueue(Context context){
        this.context = context;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                SimpleSoundPlayQueue.this.next();
            }
        });
    }

    /**
     * Synchronized with stop(), so handler cannot be nulled between the check and the post; the
     * posted task blocks on the looper thread, not on the caller.
     */
    private synchronized void next(){
        if (handler == null){
            return; // сообщение было послано после останова, например
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the looper thread until a sound is queued; stop() interrupts this
                    // wait, the task returns, and the quit looper lets the thread end.
                    playImmediately(playQueue.take());
                } catch (InterruptedException ignore) {}
            }
        });
    }

    private void playImmediately(SoundIndication soundIndication) {
        if (soundIndication == null){
            return;
        }

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, soundIndication.getUri());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e){
            e.printStackTrace();
            // A sound that fails to load or start is skipped: next() posts another take so the
            // queue keeps moving.
            next();
        }
    }

    @Override
    public synchronized void add(final SoundIndication soundIndication) {

        playQueue.offer(soundIndication);
    }

    @Override
    public synchronized void clear() {
        playQueue.clear();
    }

    @Override
    public synchronized void play(SoundIndication soundIndication) {
        // Playing is only queuing, so the sound waits behind any sounds already queued.
        add(soundIndication);
    }

    @Override
    public synchronized void start() {

        // The Handler must be created on this thread after Looper.prepare() so posted tasks run
        // here; next() primes the first take(). A thread that stop() has already let go ends here.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                synchronized (SimpleSoundPlayQueue.this) {
                    if (thread != Thread.currentThread()) {
                        return;
                    }
                    looper = Looper.myLooper();
                    handler = new Handler();
                }
                next();
                Looper.loop();
            }
        });
        thread.start();
    }

    @Override
    public synchronized void stop() {
        // Wakes the looper thread from take(), so it ends and leaves the queue to the next start.
        if (thread != null){
            thread.interrupt();
            thread = null;
        }
        if (looper != null){
            looper.quit();
            looper = null;
        }
        handler = null;
    }
}
