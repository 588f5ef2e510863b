/*
 * Downloads an audio file from a URL into a local cache directory and plays it with a MediaPlayer,
 * one file at a time. Public calls only post messages to a private HandlerThread. handleMessage,
 * download, playInternal and delPlayer then run in order on that thread, so the player and
 * audio-focus state are touched there in the download, play and stop paths. A cached file is
 * reused on later plays of the same URL. Results and lifecycle changes reach a single Listener as
 * the int codes declared below.
 */
package com.tencent.grobot.media;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.grobot.system.Encrpyt;
import com.tencent.grobot.system.Files;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MusicPlayer implements Handler.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Receives one of the ERROR_ or EVENT_ codes of this class, on the thread that produced the
     * event.
     */
    public interface Listener {
        void onEvent(int evt);
    }

    private static final String TAG = "MusicPlayer";

    private static final int MSG_PLAY_ONLINE = 0;
    private static final int MSG_STOP = 1;

    /**
     * Codes passed to Listener.onEvent: ERROR_ values report a failed step, EVENT_ values report
     * player lifecycle changes.
     */
    public static final int ERROR_URL = 0;
    public static final int ERROR_UNKNOWN_TYPE = 1;
    public static final int ERROR_DOWNLOAD_FAILED = 2;
    public static final int ERROR_PLAY_FAILED = 3;
    public static final int EVENT_READY = 4;
    public static final int EVENT_COMPLETE = 5;
    public static final int EVENT_STOP = 6;

    private static final String[] MIME_MP3 = new String[]{"audio/mpeg", "audio/x-mpeg"};
    private static final String[] MIME_WAV = new String[]{"audio/x-wav"};


    private final Context context;
    private Handler handler;
    private Listener listener;
    private MediaPlayer player;
    /**
     * Absolute cache path computed once in the constructor; every downloaded file is stored
     * directly inside it.
     */
    private final String cacheDir;
    private HandlerThread thread;
    private AudioManager audioManager;
    /**
     * Only a permanent AUDIOFOCUS_LOSS stops playback; transient losses are ignored. stop() only
     * queues a message, so this callback can run on any thread.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if(focusChange==AudioManager.AUDIOFOCUS_LOSS){
                MusicPlayer.this.stop();
            }
        }
    };
    /**
     * Prefers the base context of the Application, whether the Application is passed in directly
     * or reached through getApplicationContext(), and falls back to the context it was given. For
     * example, an Activity whose application is an Application ends up using that Application's
     * base context.
     */
    public MusicPlayer(Context context) {
        if (context instanceof Application) {
            Context ctx = ((Application) context).getBaseContext();
            if (ctx != null) {
                this.context = ctx;
            } else {
                this.context = context;
            }
        } else {
            Context ctx = context.getApplicationContext();
            if (ctx instanceof Application) {
                Context base = ((Application) ctx).getBaseContext();
                if (base != null) {
                    this.context = base;
                } else {
                    this.context = ctx;
                }
            } else {
                this.context = context;
            }
        }
        this.cacheDir = getCacheDir();
        // Makes sure the cache path is usable: a plain file in the way is deleted, and a missing
        // directory is created with its parents. The result in check only feeds the log line, and
        // construction carries on either way.
        File cf = new File(cacheDir);
        boolean check;
        if(cf.exists()){
            if(!cf.isDirectory()){
                check=cf.delete();
            }else {
                check=true;
            }
        }else{
            check=cf.mkdirs();
        }
        TLog.d(TAG,"cache="+cacheDir+", check="+check);
        // All playback work runs on this thread. The handler is bound to its looper with this
        // object as callback, so handleMessage executes there.
        thread=new HandlerThread("Music-Player");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PLAY_ONLINE:
                String url = (String) msg.obj;
                // Drops any other play requests still queued, so each pass through the queue plays
                // at most one URL.
                handler.removeMessages(MSG_PLAY_ONLINE);
                // The cache file name is derived from the URL alone, so the same URL always maps
                // to the same file.
                String name = Encrpyt.md5(url);
                File f = new File(cacheDir, name);
                boolean ok;
                // Any existing regular file counts as cached, and its contents are not checked. A
                // directory at that path is removed and the URL is downloaded again.
                if (f.exists()) {
                    if (f.isDirectory()) {
                        Files.deleteRecursive(f);
                        ok = download(url);
                    } else {
                        ok = true;
                    }
                } else {
                    ok = download(url);
                }
                // When download returns false it has already reported ERROR_URL or
                // ERROR_DOWNLOAD_FAILED, so nothing more is sent here.
                if (ok) {
                    playInternal(f.getAbsolutePath());
                }
                return true;
            case MSG_STOP:
                // Cancels pending plays first, then releases the player and reports EVENT_STOP.
                handler.removeMessages(MSG_PLAY_ONLINE);
                delPlayer(true,true);
                return true;
        }
        // Unknown message codes are left unhandled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        TLog.d(TAG, "ready");
        onEvent(EVENT_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        TLog.d(TAG, "complete");
        onEvent(EVENT_COMPLETE);
        delPlayer(false,true);
    }

    public void destroy() {
        // Queued requests are dropped; the final release runs on the player thread after any task
        // still running there, then the thread quits. It still sends EVENT_STOP.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                delPlayer(true,true);
            }
        });
        thread.quitSafely();
    }

    /**
     * Holds one listener; a later call replaces it, and null silences all events.
     */
    public void listener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once. Downloading and playback happen later on the player thread.
     */
    public void playOnline(String url) {
        Message msg = Message.obtain();
        msg.what = MSG_PLAY_ONLINE;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    /**
     * Queued behind earlier messages, so a play request already being processed still finishes its
     * download and starts before this stop runs.
     */
    public void stop() {
        Message msg = Message.obtain();
        msg.what = MSG_STOP;
        handler.sendMessage(msg);
    }

    /**
     * Makes two requests. A HEAD request only obtains the content type for the log, then a GET
     * streams the body into the cache file in 1024-byte chunks. Returns true only when the whole
     * body was written. A malformed URL and a failed HEAD both report ERROR_URL, while a failed
     * GET or write reports ERROR_DOWNLOAD_FAILED.
     */
    private boolean download(String url) {
        URL src;
        try {
            src = new URL(url);
        } catch (MalformedURLException e) {
            onEvent(ERROR_URL);
            return false;
        }
        String type;
        try {
            HttpURLConnection conn = (HttpURLConnection) src.openConnection();
            conn.setRequestMethod("HEAD");
            conn.connect();
            type = conn.getContentType();
        } catch (IOException e) {
            onEvent(ERROR_URL);
            return false;
        }
        String name = Encrpyt.md5(url);
        TLog.d(TAG, "playOnline, contentType=" + type + ", dest=" + name);
        File f = new File(cacheDir, name);
        FileOutputStream fos;
        try {
            HttpURLConnection conn = (HttpURLConnection) src.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
            fos = new FileOutputStream(f);
            InputStream is = conn.getInputStream();
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; the > 0 test also ends the loop on a zero-length
            // read.
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fos.close();
        } catch (IOException e) {
            // A partial file would pass for a cached one on the next play.
            f.delete();
            onEvent(ERROR_DOWNLOAD_FAILED);
            return false;
        }
        TLog.d(TAG, "download done.");
        return true;
    }

    private void playInternal(String path) {
        // Releases any previous player without EVENT_STOP. Because delPlayer leaves player null, a
        // fresh MediaPlayer is built for every play.
        delPlayer(true,false);
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        // delPlayer also cleared audioManager, so transient focus is requested again on each play
        // and abandoned on the next release.
        if(audioManager==null){
            audioManager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(audioFocusChangeListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // prepare() blocks the player thread until the file is ready. On IOException only
        // ERROR_PLAY_FAILED is sent, and the player object stays until the next delPlayer.
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            onEvent(ERROR_PLAY_FAILED);
        }
    }

    /**
     * stop chooses whether player.stop() is called. EVENT_STOP is sent only when stop and
     * needNotify are both true, before release, even if no player exists. Used as (true,true) for
     * stop and destroy, (true,false) before a new play, and (false,true) after completion.
     */
    private void delPlayer(boolean stop,boolean needNotify) {
        if(stop && needNotify){
            onEvent(EVENT_STOP);
        }
        if(audioManager!=null){
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioManager=null;
        }
        if (player == null) {
            return;
        }
        if (stop) {
            player.stop();
        }
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.release();
        player = null;
    }

    /**
     * Calls the listener directly on the current thread; with no listener the event is dropped.
     */
    private void onEvent(int evt) {
        if (listener != null) {
            listener.onEvent(evt);
        }
    }

    /**
     * With storage mounted, below API 23 the path is the external storage root plus
     * "/grobot/sounds", and from API 23 it is the app's external files directory plus the same
     * suffix. Unmounted storage falls back to the internal files directory. Returns null when the
     * external files directory is unavailable.
     */
    private String getCacheDir() {
        String dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                file = Environment.getExternalStorageDirectory();
            } else {
                file = context.getExternalFilesDir("");
            }
            if (file != null) {
                dir = file.getAbsolutePath() + File.separator + "grobot/sounds";
            } else {
                dir = null;
            }
        } else {
            dir = context.getFilesDir().getAbsolutePath() + File.separator + "grobot/sounds";
        }
        return dir;
    }
}
