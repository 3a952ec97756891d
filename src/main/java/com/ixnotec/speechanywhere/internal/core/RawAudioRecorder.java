/*
 * Captures 16-bit mono microphone audio on a background thread and passes each buffer to the
 * owning AndroidSdkRecorder. startRecording and stopRecording only put message ids on a blocking
 * queue shared with that thread. recorderThreadProc consumes those ids, blocking on the queue
 * while idle and polling it between reads while recording. Both failures and audio reach the owner
 * through its callbacks, which run on the recorder thread.
 */
package com.ixnotec.speechanywhere.internal.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.LinkedBlockingQueue;

public class RawAudioRecorder {
    public RawAudioRecorder(AndroidSdkRecorder parent, int sampleRateInHz) {
        _androidSdkRecorder = parent;
        _messageQueue = new LinkedBlockingQueue<>();
        _sampleRateInHz = sampleRateInHz;
        startRecorderThread();
    }

    // Returns whether the start request could be queued for the recorder thread
    public boolean startRecording() {
        // Make sure the recorder thread exists before queueing the start request
        if(_recorderThread == null || !_recorderThread.isAlive()) {
            startRecorderThread();
        }
        try {
            // The request takes effect only when the recorder thread dequeues it, so true means
            // the id was queued, not that the microphone opened.
            _messageQueue.add(START_RECORDER_MSG_ID);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void stopRecording() {
        try {
            _messageQueue.add(STOP_RECORDER_MSG_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean initAudio() {
        try {
            // Sizes are in bytes: 6400 bytes hold 3200 16-bit samples, which is exactly one
            // DEFAULT_READ_SIZE read. The buffer is raised to at least that even when the platform
            // minimum is smaller, so a minimum of 1280 becomes 6400.
            int sampleBufferMinSize = Math.max(DEFAULT_BUFFER_SIZE, AudioRecord.getMinBufferSize(_sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            if(sampleBufferMinSize != AudioRecord.ERROR && sampleBufferMinSize != AudioRecord.ERROR_BAD_VALUE) {
                _audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, _sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, sampleBufferMinSize);
                if(_audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    return true;
                }
                // An AudioRecord that failed to initialize still holds native resources, so it is
                // released and the field is cleared before false is returned.
                _audioRecord.release();
                _audioRecord = null;
            }
        } catch (IllegalArgumentException ex) {
        }
        return false;
    }

    private void stopAudio() {
        if(_audioRecord != null) {
            _audioRecord.stop();
            _audioRecord.release();
            _audioRecord = null;
        }
    }

    private void recorderThreadProc() {
        // state is 1 while recording and 0 otherwise. If starting the recording fails, the recording is treated as stopped.
        int state=0;
        // One buffer is reused for every read. At an assumed rate of 16000 Hz, its 3200 samples
        // are 200 ms of audio.
        short[] audioBuffer= new short[DEFAULT_READ_SIZE];
        int recordingResult;
        while (true) {
            try {
                if (state == 0) {
                    // While idle, a stop message is consumed and ignored. If initAudio fails, an
                    // error is reported and the thread waits for the next start.
                    if (_messageQueue.take() == START_RECORDER_MSG_ID) {
                        if (initAudio()) {
                            _audioRecord.startRecording();
                            state = 1;
                        } else {
                            _androidSdkRecorder.OnRecorderError();
                        }
                    }
                    continue;
                }

                if (state != 0) {
                    // poll does not block, so reading continues while no message is waiting. A
                    // start message that arrives while recording is dequeued and ignored.
                    Integer message = _messageQueue.poll();
                    if (message != null && message == STOP_RECORDER_MSG_ID) {
                        stopAudio();
                        state = 0;
                        continue;
                    }
                }
                // Note that the read call will block until the requested amount of data is available.
                recordingResult = _audioRecord.read(audioBuffer, 0, DEFAULT_READ_SIZE);
                // On a read error the device is released, the owner is told, and the thread
                // returns to the idle state, where it waits for the next start message.
                if (recordingResult == AudioRecord.ERROR_INVALID_OPERATION || recordingResult == AudioRecord.ERROR_BAD_VALUE) {
                    stopAudio();
                    _androidSdkRecorder.OnRecorderError();
                    state = 0;
                }
                if (recordingResult > 0) {
                    // The same array is passed on every call, and the whole array is passed
                    // however many shorts were read, so the listener sees its contents only until
                    // the next read overwrites them.
                    _androidSdkRecorder.OnRawAudioData(audioBuffer);
                }

            } catch (Exception ex) {
                // Any failure ends the recorder thread.
                ex.printStackTrace();
                stopAudio();
                return;
            }
        }
   }

    private void startRecorderThread() {
        _recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recorderThreadProc();
            }
        });
        _recorderThread.start();
    }

    public int _sampleRateInHz;
    public AudioRecord _audioRecord;
    public AndroidSdkRecorder _androidSdkRecorder;
    public LinkedBlockingQueue<Integer> _messageQueue;
    public Thread _recorderThread;
    public static final int START_RECORDER_MSG_ID = 1;
    public static final int STOP_RECORDER_MSG_ID = 2;
    public static final int DEFAULT_BUFFER_SIZE = 6400;
    public static final int DEFAULT_READ_SIZE = 3200;
    public static final int ONE_SPEEX_FRAME_IN_SHORTS = 320;
}
