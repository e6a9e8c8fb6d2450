package com.sytevik.christmasvideoshowvideomaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's binding to its native FFmpeg library (FFmpegcmd.ecchristmas), which can't be had here:
 * runs Debian's ffmpeg with the arguments after args[0] (the program name) and returns its exit code.
 */
public class FFmpegcmd {

    public static int ecchristmas(String[] args) {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.addAll(Arrays.asList(args).subList(1, args.length));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectInput(new File("/dev/null")).start();
            return p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
