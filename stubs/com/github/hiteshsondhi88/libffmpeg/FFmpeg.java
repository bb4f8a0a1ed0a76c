// Replacement for the libffmpeg Android wrapper (the served one runs Android device binaries): runs
// Debian's ffmpeg with the same arguments, one command at a time, and answers on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";
    static FFmpeg instance;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    boolean running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * The handler argument is ignored in this stub and nothing is reported to it, unlike
     * libffmpeg, which answers a load through its load handler's callbacks.
     */
    public void loadBinary(Object handler) throws FFmpegNotSupportedException {
        if (!new File(BINARY).canExecute()) {
            throw new FFmpegNotSupportedException("no " + BINARY);
        }
    }

    /** Refuses a command while another runs; onFinish comes after the command has ended. */
    public synchronized void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("a command is running");
        }
        running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                post(handler, "start", null);
                StringBuilder output = new StringBuilder();
                boolean ok = false;
                try {
                    // This stub puts -nostdin and -y ahead of every command, so existing output
                    // files are overwritten without asking, whereas libffmpeg puts only the binary
                    // ahead of the caller's arguments.
                    List<String> command = new ArrayList<>(Arrays.asList(BINARY, "-nostdin", "-y"));
                    command.addAll(Arrays.asList(cmd));
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        post(handler, "progress", line);
                    }
                    ok = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                }
                synchronized (FFmpeg.this) {
                    running = false;
                }
                post(handler, ok ? "success" : "failure", output.toString());
                post(handler, "finish", null);
            }
        });
    }

    void post(final ExecuteBinaryResponseHandler handler, final String what, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (what.equals("start")) handler.onStart();
                else if (what.equals("progress")) handler.onProgress(message);
                else if (what.equals("success")) handler.onSuccess(message);
                else if (what.equals("failure")) handler.onFailure(message);
                else handler.onFinish();
            }
        });
    }
}
