/*
 * Records microphone audio into a 3GP/AAC file in a fixed external-storage folder. While it
 * records, a Timer thread posts RECORD_PROGRESS to the caller's Handler once a second, and stop()
 * posts RECORD_SUCCESS only when the recorder stopped without an exception. start, stop and
 * release share mRecorder, progressTask and recording, and release resets all three so a later
 * start can run again. The amplitude getters return 0 whenever no recorder exists.
 */
package com.syvafen.wx.family.ui.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.Util;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 使用MediaRecorder完成录音
 *
 */
public class SoundMeter {

    private Context context;
    private MediaRecorder mRecorder = null;
    /**
     * Running smoothed amplitude; start() resets it to 0 and each getAmplitudeEMA call updates it.
     */
    private double mEMA = 0.0;
    private static final double EMA_FILTER = 0.6;
    private Timer mTimer;
    private TimerTask progressTask;
    private Handler handler;
    private boolean recording;//是否正在录音
    public static final int RECORD_PROGRESS = 0;//录制中
    public static final int RECORD_SUCCESS = 1;//录制成功
    public SoundMeter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // One Timer serves every recording; each start only schedules a new task on it.
        mTimer = new Timer();
    }

    public void start(String name) {

        String state = android.os.Environment.getExternalStorageState();
        // Without mounted storage the call returns without a message, so the handler never hears
        // about this attempt.
        if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
            return;
        }
        // A second start while recording is ignored rather than opening another recorder.
        if (mRecorder == null&&!recording) {
            try{
            recording = true;
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            Util.makeDirs("/mnt/sdcard/WXFamily/Audio/");
            mRecorder.setOutputFile("/mnt/sdcard/WXFamily/Audio/" + name);
                mRecorder.prepare();
                mRecorder.start();
            mEMA = 0.0;
            progressTask = new TimerTask() {

                @Override
                public void run() {
                    handler.sendEmptyMessage(RECORD_PROGRESS);
                }
            };
            // A delay of 0 sends the first progress tick at once, then one every 1000 ms.
            mTimer.schedule(progressTask, 0, 1000);
            }catch (RuntimeException e){
                // Besides IllegalStateException, a busy microphone makes setAudioSource or start
                // throw a plain RuntimeException.
                LogX.getInstance().e("",e.getMessage());
                release();
            }catch (IOException e){
                LogX.getInstance().e("",e.getMessage());
                release();
            }
        }

    }

    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // A recording too short to hold any data has no usable file.
                release();
                return;
            }
            release();
            // release runs first, so the handler sees a stopped meter when it gets RECORD_SUCCESS.
            handler.sendEmptyMessage(RECORD_SUCCESS);
        }
    }

    /**
     * Stops the progress ticks and frees the recorder, so the next start() can record again.
     */
    private void release() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        recording = false;
    }

    public double getAmplitude() {
        if (mRecorder != null)
            return (mRecorder.getMaxAmplitude() / 2700.0);
        else
            return 0;

    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Weights the new reading 0.6 and the old value 0.4; from 0 with readings of 1.0, it gives
        // 0.6, then 0.84.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }
}
