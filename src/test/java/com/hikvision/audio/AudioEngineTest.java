/*
 * Exercises AudioEngine under Robolectric, with shadowed AudioRecord and AudioTrack in place of
 * the device. feedMicrophone makes every recorder the engine builds read a PCM pattern without
 * end. listenToTrack collects every byte the engine writes to any track into played. notifyPeriod
 * injects the periodic recorder event that drives recording, so a recording test must call
 * feedMicrophone before startRecord and notifyPeriod after it. Engines made through open are kept
 * in engines and closed after each test, which frees their native ports.
 */
package com.hikvision.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;
import com.hikvision.audio.AudioCodecParam.AudioEncodeType;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    // G.711 A-law table: +8 -> 0xD5, +32256 -> 0xAA, -8 -> 0x55, -32256 -> 0x2A (PCM little-endian)
    private static final byte[] PCM = {8, 0, 0x00, 0x7E, (byte) 0xF8, (byte) 0xFF, 0x00, (byte) 0x82};
    /**
     * Each A-law byte stands for one two-byte PCM sample, so repeat(ALAW, n) should play as
     * repeat(PCM, 2 * n), and the tests compare whole streams that way.
     */
    private static final byte[] ALAW = {(byte) 0xD5, (byte) 0xAA, 0x55, 0x2A};

    private final List<AudioEngine> engines = new ArrayList<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private AudioRecord recorder;
    private AudioTrack track;
    /**
     * Copy of the last frame the intercom recorder encoded, reused for the stream-splitting checks
     * at the end of that test.
     */
    private byte[] lastFrame;

    @After
    public void closeEngines() {
        for (AudioEngine engine : engines) {
            engine.close();
        }
    }

    private AudioEngine open(int mode) {
        AudioEngine engine = new AudioEngine(mode);
        // Only engines whose open returned 0 are registered, so closeEngines closes only engines
        // that are open.
        assertEquals(0, engine.open());
        engines.add(engine);
        return engine;
    }

    private static AudioCodecParam param(int type, int sampleRate, int bitRate) {
        AudioCodecParam param = new AudioCodecParam();
        param.nCodecType = type;
        param.nSampleRate = sampleRate;
        param.nBitRate = bitRate;
        param.nBitWidth = AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT;
        param.nChannel = AudioCodecParam.AudioChannel.AUDIO_CHANNEL_MONO;
        return param;
    }

    private static byte[] repeat(byte[] pattern, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Cycles the pattern; for example, repeat(ALAW, 6) gives ALAW followed by its first
            // two bytes, so length need not be a multiple of the pattern.
            data[i] = pattern[i % pattern.length];
        }
        return data;
    }

    private void listenToTrack() {
        // The listener hears every track, so played keeps growing across the new track that a
        // restart builds, and track ends as the last one written to.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
            track = audioTrack;
            played.write(data, 0, data.length);
        });
    }

    /* AudioRecord reads PCM repeated from the pattern; keeps the recorder that the engine built */
    private void feedMicrophone(byte[] pattern) {
        // The provider runs for each AudioRecord created, so recorder always holds the newest one,
        // which notifyPeriod then targets.
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            recorder = audioRecord;
            return new ShadowAudioRecord.AudioRecordSource() {
                // index lives in the source and not in each read, so consecutive reads continue
                // the pattern instead of restarting it.
                private int index = 0;

                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++, index++) {
                        data[offset + i] = pattern[index % pattern.length];
                    }
                    // Always fills the whole request, so the engine never sees a short read.
                    return size;
                }
            };
        });
    }

    /* what Android's audio thread posts each period (NATIVE_EVENT_NEW_POS) */
    private void notifyPeriod() throws Exception {
        // postEventFromNative is private and static, so it is reached by reflection; it takes the
        // recorder wrapped in a WeakReference.
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(recorder), 3, 0, 0, null);
        // Runs the main looper's pending work, so the posted event and the engine's handling of it
        // finish before notifyPeriod returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void engineLifeCycle() {
        AudioEngine engine = new AudioEngine(AudioEngine.CAE_INTERCOM);
        // Before open, calls return -2147483646, the same code as a second open and a second
        // close.
        assertEquals(-2147483646, engine.startPlay());
        assertEquals(-2147483646, engine.setAudioParam(param(1, 8000, 64000), AudioEngine.PARAM_MODE_PLAY));
        // each close frees the native port, so more engines than ports open one after another
        for (int i = 0; i < 20; i++) {
            assertEquals(0, engine.open());
            assertEquals(-2147483646, engine.open());
            assertEquals(0, engine.close());
        }
        assertEquals(-2147483646, engine.close());
        // An engine made with mode 7 fails open with -2147483645, the code that also refuses bad
        // codec parameters and microphone numbers.
        assertEquals(-2147483645, new AudioEngine(7).open());

        AudioEngineCallBack.RecordDataCallBack record = (data, len) -> { };
        AudioEngineCallBack.CaptureDataCallBack capture = (data, len) -> { };
        AudioEngineCallBack.PlayDataCallBack play = (data, len) -> { };
        AudioEngine playOnly = open(AudioEngine.CAE_PLAY);
        // A play-only engine refuses record and capture callbacks and record parameters with
        // -2147483644; a record-only engine refuses the play side the same way.
        assertEquals(-2147483644, playOnly.setAudioCallBack(record, AudioEngine.RECORDE_DATA_CALLBACK));
        assertEquals(-2147483644, playOnly.setAudioCallBack(capture, AudioEngine.CAPTURE_DATA_CALLBACK));
        assertEquals(-2147483644, playOnly.setAudioParam(param(1, 8000, 64000), AudioEngine.PARAM_MODE_RECORDE));
        AudioEngine recordOnly = open(AudioEngine.CAE_RECORDE);
        assertEquals(-2147483644, recordOnly.setAudioCallBack(play, AudioEngine.PLAY_DATA_CALLBACK));
        assertEquals(-2147483644, recordOnly.setAudioParam(param(1, 8000, 64000), AudioEngine.PARAM_MODE_PLAY));
    }

    @Test
    public void codecParameters() {
        AudioEngine engine = open(AudioEngine.CAE_INTERCOM);
        AudioCodecParam got = new AudioCodecParam();
        assertEquals(0, engine.getAudioParam(got, AudioEngine.PARAM_MODE_PLAY));
        // A freshly opened engine reports volume 40 before any parameter is set.
        assertEquals(40, got.nVolume);

        AudioCodecParam aac = param(AudioEncodeType.AUDIO_TYPE_AAC, 16000, 32000);
        aac.nVolume = 80;
        assertEquals(0, engine.setAudioParam(aac, AudioEngine.PARAM_MODE_PLAY));
        assertEquals(0, engine.setAudioParam(aac, AudioEngine.PARAM_MODE_RECORDE));

        AudioCodecParam stereo = param(AudioEncodeType.AUDIO_TYPE_G711A, 8000, 64000);
        stereo.nChannel = 2;
        AudioCodecParam bits = param(AudioEncodeType.AUDIO_TYPE_G711A, 8000, 64000);
        bits.nBitWidth = 16;
        // Refused settings are two channels, a raw bit width of 16, G.711A at 32000 bps, AAC at
        // 8000 Hz and MPEG2 at 192000 bps.
        AudioCodecParam[] refused = {stereo, bits,
                param(AudioEncodeType.AUDIO_TYPE_G711A, 8000, 32000),
                param(AudioEncodeType.AUDIO_TYPE_AAC, 8000, 64000),
                param(AudioEncodeType.AUDIO_TYPE_MPEG2, 16000, 192000)};
        for (AudioCodecParam bad : refused) {
            assertEquals(-2147483645, engine.setAudioParam(bad, AudioEngine.PARAM_MODE_PLAY));
            assertEquals(-2147483645, engine.setAudioParam(bad, AudioEngine.PARAM_MODE_RECORDE));
        }

        // After the refusals, both modes still hold the AAC settings stored before them, so a
        // failed setAudioParam changes nothing.
        for (int mode : new int[] {AudioEngine.PARAM_MODE_PLAY, AudioEngine.PARAM_MODE_RECORDE}) {
            assertEquals(0, engine.getAudioParam(got, mode));
            assertEquals(AudioEncodeType.AUDIO_TYPE_AAC, got.nCodecType);
            assertEquals(16000, got.nSampleRate);
            assertEquals(32000, got.nBitRate);
        }
        // got was last filled in record mode, so this checks the volume stored for recording.
        assertEquals(80, got.nVolume);
    }

    @Test
    public void microPhone() {
        AudioEngine engine = open(AudioEngine.CAE_RECORDE);
        // Microphones 0 to 2 are accepted and 3 is refused; a play-only engine answers -2147483647
        // even for microphone 0.
        for (int mic = 0; mic <= 2; mic++) {
            assertEquals(0, engine.setMicroPhone(mic));
        }
        assertEquals(-2147483645, engine.setMicroPhone(3));
        assertEquals(-2147483647, open(AudioEngine.CAE_PLAY).setMicroPhone(0));
    }

    @Test
    public void playsG711A() {
        AudioEngine engine = open(AudioEngine.CAE_PLAY);
        assertEquals(0, engine.setAudioParam(param(AudioEncodeType.AUDIO_TYPE_G711A, 8000, 64000),
                AudioEngine.PARAM_MODE_PLAY));
        ByteArrayOutputStream called = new ByteArrayOutputStream();
        engine.setAudioCallBack((AudioEngineCallBack.PlayDataCallBack) (data, len) -> called.write(data, 0, len),
                AudioEngine.PLAY_DATA_CALLBACK);
        listenToTrack();
        byte[] alaw = repeat(ALAW, 320);
        // Data sent before startPlay is refused with -2147483644, and an empty buffer sent after
        // it is refused with -2147483645; neither reaches the track.
        assertEquals(-2147483644, engine.inputData(alaw, 160));
        assertEquals(0, engine.startPlay());
        assertEquals(-2147483645, engine.inputData(alaw, 0));

        // 250 bytes decode one 160-byte frame and keep 90, which the next 70 complete
        assertEquals(0, engine.inputData(alaw, 250));
        // The 160 A-law bytes become 160 two-byte samples, so 320 PCM bytes reach the track while
        // 90 input bytes wait.
        assertEquals(320, played.size());
        assertEquals(0, engine.inputData(Arrays.copyOfRange(alaw, 250, 320), 70));
        assertEquals(0, engine.stopPlay());
        // a track that can no longer play fails the resume once; the next start builds a new one
        track.release();
        assertEquals(-2147483639, engine.startPlay());
        assertEquals(0, engine.startPlay());
        assertEquals(0, engine.inputData(alaw, 160));
        // Three frames played in all: one from the 250 bytes, one completed by the 70, and one
        // after the restart. That makes 3 × 320 = 960 bytes, and the play callback saw exactly the
        // same bytes.
        assertArrayEquals(repeat(PCM, 960), played.toByteArray());
        assertArrayEquals(played.toByteArray(), called.toByteArray());
    }

    @Test
    public void playsRawPcm() {
        AudioEngine engine = open(AudioEngine.CAE_PLAY);
        assertEquals(0, engine.setAudioParam(param(AudioEncodeType.AUDIO_TYPE_PCM, 8000, 0),
                AudioEngine.PARAM_MODE_PLAY));
        listenToTrack();
        assertEquals(0, engine.startPlay());
        // Six bytes pass to the track unchanged, so raw PCM input is not gathered into frames.
        byte[] pcm = {1, 2, 3, 4, 5, 6};
        assertEquals(0, engine.inputData(pcm, 6));
        assertArrayEquals(pcm, played.toByteArray());
    }

    @Test
    public void recordsG711A() throws Exception {
        AudioEngine engine = open(AudioEngine.CAE_RECORDE);
        assertEquals(0, engine.setAudioParam(param(AudioEncodeType.AUDIO_TYPE_G711A, 8000, 64000),
                AudioEngine.PARAM_MODE_RECORDE));
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) (data, len) -> encoded.write(data, 0, len),
                AudioEngine.RECORDE_DATA_CALLBACK);
        engine.setAudioCallBack((AudioEngineCallBack.CaptureDataCallBack) (data, len) -> captured.write(data, 0, len),
                AudioEngine.CAPTURE_DATA_CALLBACK);
        feedMicrophone(PCM);
        // feedMicrophone came first, so the source provider captures the recorder that startRecord
        // builds.
        assertEquals(0, engine.startRecord());
        // The microphone cannot be changed while recording.
        assertEquals(-2147483644, engine.setMicroPhone(1));
        notifyPeriod();
        assertEquals(0, engine.stopRecord());
        assertEquals(0, engine.startRecord());
        notifyPeriod();

        // Each period reads 320 PCM bytes and yields 160 A-law bytes. Two periods, one per start,
        // give 640 captured and 320 encoded bytes, so the callbacks survive a stop and restart.
        assertArrayEquals(repeat(ALAW, 320), encoded.toByteArray());
        assertArrayEquals(repeat(PCM, 640), captured.toByteArray());
    }

    @Test
    public void intercomPlaysWhatItRecords() throws Exception {
        AudioEngine engine = open(AudioEngine.CAE_INTERCOM);
        AudioCodecParam aac = param(AudioEncodeType.AUDIO_TYPE_AAC, 16000, 32000);
        assertEquals(0, engine.setAudioParam(aac, AudioEngine.PARAM_MODE_PLAY));
        assertEquals(0, engine.setAudioParam(aac, AudioEngine.PARAM_MODE_RECORDE));
        // Each encoded frame goes straight back into inputData, so the play side decodes what the
        // record side just encoded, and a failing inputData fails the test inside the callback.
        engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) (data, len) -> {
            lastFrame = Arrays.copyOf(data, len);
            assertEquals(0, engine.inputData(data, len));
        }, AudioEngine.RECORDE_DATA_CALLBACK);
        listenToTrack();
        // One cycle of a sine of amplitude 8000 over 16 samples, as 32 little-endian bytes, which
        // the microphone repeats without end.
        byte[] tone = new byte[32];
        for (int i = 0; i < 16; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * i / 16));
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        feedMicrophone(tone);
        assertEquals(0, engine.startPlay());
        assertEquals(0, engine.startRecord());
        for (int i = 0; i < 20; i++) {
            notifyPeriod();
        }
        byte[] pcm = played.toByteArray();
        // Played PCM arrives in whole 2048-byte units of 1024 mono 16-bit samples, and at least
        // two units arrive within 20 periods.
        assertTrue(pcm.length >= 2 * 2048);
        assertEquals(0, pcm.length % 2048);
        int loudest = 0;
        // Only the last unit is checked; a peak above 4000, half the input amplitude, shows that
        // the tone came through encode and decode.
        for (int i = pcm.length - 2048; i < pcm.length; i += 2) {
            loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        assertTrue(loudest > 4000);

        // several frames in one call, with bytes between them that are no frame: both decode
        int frame = lastFrame.length;
        // two holds the frame, then two zero bytes, then the frame again.
        byte[] two = Arrays.copyOf(lastFrame, 2 * frame + 2);
        System.arraycopy(lastFrame, 0, two, frame + 2, frame);
        assertEquals(0, engine.inputData(two, two.length));
        // a false sync word gives a length out of range; the stream goes on with the next frame
        byte[] falseSync = {(byte) 0xFF, (byte) 0xF1, 0, 0, 0, 0, 0};
        // The call fails with -2147483630, yet the next call still decodes a whole frame, so the
        // bad header is not kept.
        assertEquals(-2147483630, engine.inputData(falseSync, 7));
        assertEquals(0, engine.inputData(lastFrame, frame));
        // bytes with no sync word are dropped; a sync word whose header is cut short waits for the rest
        assertEquals(0, engine.inputData(new byte[16], 16));
        // Five junk bytes are followed by the first three bytes of a frame; the junk is dropped
        // and the three bytes wait for the rest of the frame, sent next.
        byte[] head = {0, 0, 0, 0, 0, lastFrame[0], lastFrame[1], lastFrame[2]};
        assertEquals(0, engine.inputData(head, head.length));
        assertEquals(0, engine.inputData(Arrays.copyOfRange(lastFrame, 3, frame), frame - 3));
        // Four more units: two from two, one from the lone frame and one from the split frame,
        // while the false header and the 16 zero bytes add none.
        assertEquals(pcm.length + 4 * 2048, played.size());
    }
}
