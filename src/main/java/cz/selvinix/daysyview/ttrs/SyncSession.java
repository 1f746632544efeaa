/*
 * Runs one blocking synchronisation session over headset audio on the calling thread. Microphone
 * input at 44.1 kHz mono 16-bit goes to the native library, and the library's transmit buffer is
 * played on the music stream. runSync sets up the library and a DaysySyncManager, then loops until
 * it is stopped, done, failing, timed out, disconnected or unplugged. Each pass reads input,
 * tracks signal detection, polls the manager and writes output. The outcome goes to the
 * SyncListener, which must be set before runSync. stop() may come from another thread through the
 * volatile flags.
 */
package cz.selvinix.daysyview.ttrs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import cz.selvinix.daysyview.d.DaysyLog;
import cz.selvinix.daysyview.d.ErrorCode;
import cz.selvinix.daysyview.d.RecorderHolder;
import cz.selvinix.daysyview.ttrs.cycle.CycleStatus;
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class SyncSession {
    private static final String LOG_TAG = DaysyLog.tag("DaysySyncLow");

    /**
     * Volatile because stop() runs on a different thread than runSync.
     */
    public volatile boolean stopRequested = false;
    /**
     * Copied into the controller's configured flag each time a session starts.
     */
    public boolean enabled = false;
    /**
     * Handed to the controller's data object at session start. It is null unless assigned before
     * runSync.
     */
    public CycleStatus[] syncQueue;

    /**
     * Set on the first connected read. At the end it decides whether an unplug counts as a stopped
     * sync.
     */
    private volatile boolean syncStarted;

    private DaysyTTRSLibrary library = DaysyTTRSLibrary.INSTANCE;
    private DaysySyncManager controller = null;
    private volatile boolean volumeTooLow = false;
    /**
     * Loop flag, cleared by stop() and by completion, failure, timeout or disconnection.
     */
    private volatile boolean running = true;

    private Context context;
    private SyncListener listener = null;
    public SyncSession(Context ctx) {
        context = ctx;
    }

    public void setListener(SyncListener l) {
        this.listener = l;
    }

    private void initController() {
        controller = new DaysySyncManager(library);
        controller.setConfigured(enabled);
        syncStarted = false;
        running = true;
    }

    /**
     * Only flags the loop. The current read finishes, and cleanup and the final callback happen on
     * the runSync thread.
     */
    public void stop() {
        running = false;
        stopRequested = true;
    }

    /**
     * True from the start of runSync until its last lines null the controller.
     */
    public boolean isActive() {
        return controller != null;
    }


    /**
     * Runs a synchronisation session on the calling thread.
     * @param measurementID
     */
    public void runSync(Integer measurementID) {
        // The loop must keep up with real-time input and output streams, so the thread is raised
        // to urgent audio priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        initController();
        // The native parts are initialised and their callbacks patched before the controller
        // registers its own callbacks.
        library.cphInit();
        library.clInit();
        library.cprInit();
        library.lpbPatchInternalCallbacks();
        controller.registerCallbacks();

        controller.setMeasurementIndex(measurementID);
        controller.getDaysyData().setSyncQueue(syncQueue);

        // 2048 bytes are 1024 16-bit samples per read, about 23 ms of audio at 44.1 kHz.
        int bufferSizeBytes = 2048, bytesRead;
        // Direct buffers, so the native library can reach them through the short views. Each view
        // shares memory with its byte buffer.
        ByteBuffer inBuffer = ByteBuffer.allocateDirect(bufferSizeBytes);
        ByteBuffer outBuffer = ByteBuffer.allocateDirect(bufferSizeBytes);
        ShortBuffer inShortBuffer = inBuffer.asShortBuffer();
        ShortBuffer outShortBuffer = outBuffer.asShortBuffer();
        byte[] data = new byte[bufferSizeBytes];

        // audio session id for the output track
        int audioSessionId = 0;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            audioSessionId = am.generateAudioSessionId();
        }
        // On failure the id falls back to 0, so the track gets its own session.
        if (audioSessionId == AudioManager.ERROR)
            audioSessionId = 0;

        int minInBufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The size is at least twice the read size and twice the platform minimum; for example, a
        // minimum of 3584 gives max(4096, 7168) = 7168 bytes.
        int recorderBufferSize = Math.max(bufferSizeBytes * 2, minInBufferSize * 2);
        DaysyLog.debug(LOG_TAG, "min in buffer size:", minInBufferSize, "in buffer size:", recorderBufferSize);

        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                recorderBufferSize );

        int minOutBufferSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Same sizing rule as the recorder, applied to the output track.
        int trackerBufferSize = Math.max(bufferSizeBytes * 2, minOutBufferSize * 2);
        DaysyLog.debug(LOG_TAG, "min out buffer size:", minOutBufferSize, "out buffer size:", trackerBufferSize);

        AudioTrack tracker = new AudioTrack(AudioManager.STREAM_MUSIC,
                44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                trackerBufferSize,
                AudioTrack.MODE_STREAM, audioSessionId);


        RecorderHolder.Companion.setRecorder(recorder);

        boolean errorReported = false;
        boolean connected = false;
        boolean signalDetected;
        // Starts at 10 and counts down while the signal is present. Zero means connected, and
        // negative values count silent reads.
        int reconnectCounter = 10;
        long timeStart = 0;
        long timeNow;

        // On denial both audio objects are released and only E_PERMISSIONS is reported. The loop
        // and the final outcome callbacks are skipped.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            DaysyLog.debug(LOG_TAG, "audio record permission denied!");
            listener.onSyncError(ErrorCode.E_PERMISSIONS);
            tracker.release();
            recorder.release();
        } else {
            // Readiness is only logged, and no branch depends on it.
            boolean inReady = recorder.getState() == AudioRecord.STATE_INITIALIZED;
            DaysyLog.debug(LOG_TAG, "in intialized =", inReady);
            boolean outReady = tracker.getState() == AudioTrack.STATE_INITIALIZED;
            DaysyLog.debug(LOG_TAG, "out intialized =", outReady);

            timeStart = System.currentTimeMillis();

            boolean recordingHealthCheckDone = false;
            try {
                // Inside the try, so a recorder or track that cannot start ends as E_EXCEPTION.
                recorder.startRecording();
                tracker.play();

                while (true) {
                    // Checked once per pass, so stop() takes effect after at most one more read.
                    if (!this.running) {
                        break;
                    }
                    // An unplug ends the loop. The finally block decides whether that counts as an
                    // error.
                    if (DaysyPlaybackManager.Companion.isHeadsetPlugged() == false) {
                        break;
                    }

                    bytesRead = recorder.read(inBuffer, inBuffer.capacity());
                    // bytesRead / 2 turns bytes into 16-bit samples; for example, 2048 bytes give
                    // 1024 samples.
                    library.cphProcessReceivedBuffer(inShortBuffer, bytesRead / 2, null);
                    byte signal = library.cphDetectSignal(inShortBuffer, bytesRead / 2);
                    signalDetected = signal == 1;

                    // Handshake phase: 10 reads in a row with signal 1 take the counter from 10 to
                    // 0, and any other read restarts it at 10. The "connected" log fires on the
                    // read that goes from 1 to 0.
                    if (reconnectCounter > 0) {
                        if (reconnectCounter == 1 && signalDetected) {
                            DaysyLog.debug(LOG_TAG, "connected");
                        }
                        if (signalDetected)
                            --reconnectCounter;
                        else
                            reconnectCounter = 10;
                    }

                    // Link phase: each read whose signal is exactly 0 lowers the counter, and any
                    // other value resets it to 0. The log marks a recovery after one or more
                    // silent reads.
                    if (reconnectCounter <= 0) {
                        if (reconnectCounter < 0 && signalDetected) {
                            DaysyLog.debug(LOG_TAG, "reconnected", reconnectCounter);
                        }
                        reconnectCounter = (signal == 0) ? reconnectCounter - 1 : 0;
                    }
                    // Connected from the read that reaches 0 until 50 silent reads in a row: -49
                    // still counts, -50 does not. That is about 1.2 s at full 2048-byte reads.
                    connected = (-50 < reconnectCounter && reconnectCounter <= 0);

                    // send data to speaker
                    Arrays.fill(data, 0, bytesRead, (byte) 0);
                    if (connected) {
                        // On the first connected read the clock restarts, so the 3 s and 15 min
                        // limits count from connection, and the start is reported once.
                        if (!syncStarted) {
                            timeStart = System.currentTimeMillis();
                            listener.onSyncStarted();
                            syncStarted = true;
                        }
                        timeNow = System.currentTimeMillis();

                        // isDone only ends the loop; the data are delivered in finally.
                        if (controller.isDone())
                            running = false;

                        // controller je failed
                        if (controller.isFailing()) {
                            running = false;
                            listener.onSyncError(ErrorCode.E_SYNCHRONISATION_STOPPED);
                            errorReported = true;
                        }

                        if (running) {
                            // Polling starts 3 s after connection; 15 minutes after it, a session
                            // that has not finished ends.
                            if (timeNow >= timeStart + 3000) {
                                if (!recordingHealthCheckDone && controller.getStarted()) {
                                    recordingHealthCheckDone = true;
                                }
                                // A first record index above the last one, for example first 5 and
                                // last 4, means no measurement to fetch. Both indexes must be
                                // non-null for the check, and poll still runs once in this pass.
                                if ((controller.getDaysyData().getStartResponse().getFirstRecordIndex() != null) && (controller
                                        .getDaysyData().getStartResponse().getLastRecordIndex() != null) && (controller
                                        .getDaysyData().getStartResponse().getFirstRecordIndex().intValue() > controller.getDaysyData()
                                        .getStartResponse().getLastRecordIndex().intValue())) {
                                    listener.onSyncError(ErrorCode.E_NO_MEASUREMENT);
                                    errorReported = true;
                                    running = false;
                                }
                                // Polling happens only on connected reads, so the manager advances
                                // at the pace of audio reads.
                                controller.poll();
                            }
                            // 15 * 60 * 1000 = 900000 ms after connection.
                            if (timeNow >= timeStart + 15 * 60 * 1000) {
                                running = false;
                            }
                            // One output sample is produced per input sample read, so output keeps
                            // pace with input.
                            library.cphFillTransmitBuffer(outShortBuffer, bytesRead / 2);
                            ((Buffer) outBuffer).rewind();
                            // The rewind just before is needed because get advances the byte
                            // buffer's position. Without it, the second pass would read from byte
                            // 2048 onward, past the end.
                            outBuffer.get(data, 0, bytesRead);
                            tracker.write(data, 0, bytesRead);
                        }
                    }
                    else if (reconnectCounter <= -50) {
                        // Reached on the 50th silent read in a row and reported as a stopped sync.
                        DaysyLog.debug(LOG_TAG, "disconnected", reconnectCounter);
                        running = false;
                        listener.onSyncError(ErrorCode.E_SYNCHRONISATION_STOPPED);
                        errorReported = true;
                    }
                }
            }
            catch (Exception e) {
                DaysyLog.debugWithThrowable(LOG_TAG, e);
                // This compares references, so only a message that is the same String object
                // messageOf returns maps to E_DATA_CONFLICT. Every other exception reports
                // E_EXCEPTION.
                if (e.getMessage() == ErrorCode.Companion.messageOf(ErrorCode.E_DATA_CONFLICT)) {
                    listener.onSyncError(ErrorCode.E_DATA_CONFLICT);
                    errorReported = true;
                }
                else {
                    e.printStackTrace();
                    listener.onSyncError(ErrorCode.E_EXCEPTION);
                    errorReported = true;
                }
            } catch (Error err) {
                // Errors get the same mapping as exceptions.
                DaysyLog.debugWithThrowable(LOG_TAG, err);
                if (err.getMessage() == ErrorCode.Companion.messageOf(ErrorCode.E_DATA_CONFLICT)) {
                    listener.onSyncError(ErrorCode.E_DATA_CONFLICT);
                    errorReported = true;
                }
                else {
                    err.printStackTrace();
                    listener.onSyncError(ErrorCode.E_EXCEPTION);
                    errorReported = true;
                }
            } finally {
                // pause only on an initialised track, because pause throws on an uninitialised
                // one.
                if (tracker.getState() == AudioTrack.STATE_INITIALIZED) tracker.pause();
                tracker.flush();
                tracker.release();

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) recorder.stop();
                recorder.release();

                if (DaysyPlaybackManager.Companion.isHeadsetPlugged() == false) {
                    DaysyLog.info(LOG_TAG, "headset unplugged");
                }

                // The first match wins. Data are delivered whenever the controller is done, even
                // after an error. Otherwise an unplug after start, then low volume, then plain
                // completion are reported, each only if no error was reported already.
                if (controller.isDone()) {
                    listener.onMeasurementsReady(controller.getDaysyData());
                }
                else if (syncStarted && DaysyPlaybackManager.Companion.isHeadsetPlugged() == false && !errorReported) {
                    listener.onSyncError(ErrorCode.E_SYNCHRONISATION_STOPPED);
                } else if (volumeTooLow && !errorReported) {
                    listener.onSyncError(ErrorCode.E_VOLUME_TO_LOW);
                } else if (!errorReported) {
                    // Also reached after stop(), after the 15-minute limit, or after an unplug
                    // before any connection.
                    listener.onSyncCompleted();
                }
            }
        }

        // Reset after every session, the permission-denied path included.
        syncStarted = false;
        volumeTooLow = false;

        running = false;
        controller.unregisterCallbacks();

        // From here the listener and library fields are null, and setListener is needed again
        // before any later use.
        listener = null;
        library = null;
        controller = null;
    }

}
