/*
 * Plays audio on an Android AudioTrack, first decoding it through the shared AudioCodec unless the
 * type is raw PCM. A state field moves between release, start and stop. startPlay builds the
 * decoder, buffers and track only when coming from release, so stop then start reuses them, while
 * closePlay tears everything down. inputData appends each chunk to a staging buffer and cuts it
 * into codec frames: fixed-size blocks, or ADTS frames for AAC. Each frame is decoded, its PCM
 * handed to an optional callback and written to the track, and bytes short of a whole frame stay
 * at the buffer front for the next call.
 */
package com.hikvision.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class AudioPlayer
{
    private final String TAG = "AudioPlayer";
    private final boolean DEBUG = false;

    private AudioTrack mAudioTrack = null;
    private AudioCodec mAudioCodec = null;
    private AudioEngineCallBack.PlayDataCallBack mDataCallBack = null;

    private byte[] mDecOutBuffer = null;
    private byte[] mDataBuffer = null;
    private byte[] mDecInBuffer = null;
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private final int ADTS_LENGTH = 7;                     // ADTS Header length (bytes)
    private final int PLAY_STATUS_START = 0;
    private final int PLAY_STATUS_STOP = 1;
    private final int PLAY_STATUS_RELEASE = 2;

    private int mAudioType = AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A;
    private int mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;
    /**
     * Staging buffer size; initAudioFormat raises it to 100 KB for AAC only.
     */
    private int mDataBufferSize = 8000;
    /**
     * Encoded bytes per decode call for fixed-size formats; for AAC it is the largest ADTS frame
     * accepted rather than a fixed size.
     */
    private int mDecInBufferSize = 320;
    /**
     * Count of undecoded bytes waiting in mDataBuffer; inside the AAC loop it counts from the
     * current frame start, and between calls from index 0.
     */
    private int mDataBufferOffset = 0;
    private int mDecOutSize = 640;
    private int mPlayBufferSize = 0;
    /**
     * Starts released so the first startPlay runs the full setup.
     */
    private int mPlayState = PLAY_STATUS_RELEASE;


    public AudioPlayer(AudioCodec audioCodec)
    {
        mAudioCodec = audioCodec;
    }


    public int startPlay(int audioType)
    {
        // A second start while playing is refused with the same negative code that stopPlay and
        // inputData return when the state does not fit.
        if (mPlayState == PLAY_STATUS_START)
        {
            return -2147483644;
        }

        // From the stop state the existing track, decoder and buffers are reused and only play()
        // runs again.
        if (mPlayState == PLAY_STATUS_RELEASE)
        {
            // Sets type, rate and frame sizes, which the allocations and the track below depend
            // on; an unlisted type keeps the previous rate and sizes and is left for
            // openAudioDecoder to accept or reject.
            initAudioFormat(audioType);

            // PCM needs no decoder and no staging buffers, since inputData writes it straight to
            // the track.
            if (mAudioType != AudioCodecParam.AudioEncodeType.AUDIO_TYPE_PCM)
            {
                int nRet = mAudioCodec.openAudioDecoder(audioType);
                if (nRet != 0)
                {
                    return nRet;
                }

                mDecInBuffer = new byte[mDecInBufferSize];
                mDecOutBuffer = new byte[mDecOutSize];
                mDataBuffer = new byte[mDataBufferSize];
                if ((mDecInBuffer == null) || (mDecOutBuffer == null) || (mDataBuffer == null))
                {
                    return -2147483646;
                }
            }

            // Minimum track buffer for the chosen rate, mono and 16-bit; the track is created with
            // exactly this size.
            mPlayBufferSize = AudioTrack.getMinBufferSize(mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT);

            // new AudioTrack
            try
            {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT,
                                             mPlayBufferSize, AudioTrack.MODE_STREAM);
            }
            catch (IllegalArgumentException e)
            {
                Log.i(TAG, "new AudioTrack exception: " + e.toString());

                return Integer.MIN_VALUE;
            }

            // Both channels at half gain.
            mAudioTrack.setStereoVolume(0.5f, 0.5f);
        }

        try
        {
            mAudioTrack.play();
        }
        catch (IllegalStateException e)
        {
            Log.i(TAG, "AudioTrack play exception: " + e.toString());

            // The track is released and the state returns to RELEASE, so the next call builds anew.
            mAudioTrack.release();
            mAudioTrack = null;
            mPlayState = PLAY_STATUS_RELEASE;

            return -2147483639;
        }

        Log.i(TAG, "start play");

        mPlayState = PLAY_STATUS_START;

        return 0;
    }


    public synchronized int stopPlay()
    {
        if (mPlayState != PLAY_STATUS_START)
        {
            return -2147483644;
        }

        if (mAudioTrack != null)
        {
            // pause then flush drops audio already queued in the track but keeps the track usable
            // for a later startPlay.
            mAudioTrack.pause();
            mAudioTrack.flush();

            Log.i(TAG, "stop play");
        }

        // Partial frames left in the staging buffer are discarded so a restart does not join old
        // and new bytes.
        mDataBufferOffset = 0;
        mPlayState = PLAY_STATUS_STOP;

        return 0;
    }


    public synchronized int closePlay()
    {
        if (mPlayState == PLAY_STATUS_RELEASE)
        {
            return -2147483644;
        }

        if (mAudioTrack != null)
        {
            // After release the track is gone, so startPlay must rebuild it from the release
            // state.
            mAudioTrack.flush();
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;

            Log.i(TAG, "stop play");
        }

        // The data callback is cleared too and must be set again after the next startPlay.
        mDataCallBack = null;
        mDecOutBuffer = null;
        mDecInBuffer = null;
        mDataBuffer = null;
        mDataBufferOffset = 0;
        mPlayState = PLAY_STATUS_RELEASE;

        return 0;
    }


    public synchronized int inputData(byte[] audioData, int len)
    {
        // check status
        if (mPlayState != PLAY_STATUS_START)
        {
            return -2147483644;
        }

        // check param
        if ((len <= 0) || (audioData == null))
        {
            return -2147483645;
        }

        int decSize = 0;                  // decode处理数据指针偏移量
        int procSize = 0;                 // 每帧解码处理的实际数据长度
        int offset = 0;

        // no codec: play the raw data directly
        if (mAudioType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_PCM)
        {
            // PCM chunks of any length go to the track unbuffered.
            mAudioTrack.write(audioData, 0, len);

            return 0;
        }

        // copy to mDataBuffer
        if (mDataBuffer.length != 8000)
        {
            mDataBuffer = new byte[8000];
        }

        // A chunk that would not fit after the pending bytes is refused whole and nothing is
        // appended.
        if ((mDataBufferOffset + len) > mDataBuffer.length)
        {
            return -2147483631;
        }

        System.arraycopy(audioData, 0, mDataBuffer, mDataBufferOffset, len);
        mDataBufferOffset += len;

        if (mAudioType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_AAC)
        {
            // decSize marks the current frame start inside mDataBuffer and mDataBufferOffset
            // counts bytes from there to the end of the data; the loop runs while at least a
            // header's worth remains.
            while (mDataBufferOffset >= ADTS_LENGTH)
            {
                // search for the ADTS sync word (0xFFF9 / 0xFFF1)
                offset = decSize;
                // Candidate positions stop two before the end, so offset + 1 stays inside the
                // pending data.
                while (offset < (decSize + mDataBufferOffset - 2))
                {
                    if (((mDataBuffer[offset] & 0xff) == 0xff) &&
                        (((mDataBuffer[offset + 1] & 0xff) == 0xf9) ||
                         ((mDataBuffer[offset + 1] & 0xff) == 0xf1)))
                    {
                        break;
                    }

                    offset++;
                }

                // No sync word found: all pending bytes are dropped. Example: 10 pending bytes
                // from decSize 0 with no match leave offset at 8, which triggers this.
                if (offset == (decSize + mDataBufferOffset - 2))
                {
                    mDataBufferOffset = 0;

                    break;
                }

                // skip the bytes before the sync word
                mDataBufferOffset = mDataBufferOffset + decSize - offset;
                // Example: decSize 0 with 100 pending bytes and the sync word at 4 leaves 96
                // pending bytes starting at index 4.
                decSize = offset;

                // The header is not complete yet, so stop and keep the tail for the next call.
                if (mDataBufferOffset < ADTS_LENGTH)
                {
                    break;
                }

                // ADTS frame length (13 bits)
                procSize = (mDataBuffer[decSize + 3] & 0x03) << 11;
                procSize = procSize | ((mDataBuffer[decSize + 4] & 0xff) << 3);
                procSize = procSize | ((mDataBuffer[decSize + 5] & 0xe0) >> 5);

                if ((procSize < ADTS_LENGTH) || (procSize > mDecInBufferSize))
                {
                    // A false sync word or a bad header drops everything pending.
                    mDataBufferOffset = 0;

                    return -2147483630;
                }

                // The frame has not fully arrived: stop and let the tail move to the front below.
                if (procSize > mDataBufferOffset)
                {
                    break;
                }

                System.arraycopy(mDataBuffer, decSize, mDecInBuffer, 0, procSize);

                // The whole frame, header included, goes to the decoder; a negative result drops
                // all pending bytes.
                int decOutSize = mAudioCodec.decodeAudioData(mDecInBuffer, procSize, mDecOutBuffer);
                if (decOutSize < 0)
                {
                    mDataBufferOffset = 0;

                    return -2147483640;
                }

                // In this path the callback only sees non-empty output.
                if ((mDataCallBack != null) && (decOutSize > 0))
                {
                    mDataCallBack.onPlayDataCallBack(mDecOutBuffer, decOutSize);
                }

                mAudioTrack.write(mDecOutBuffer, 0, decOutSize);

                decSize += procSize;
                mDataBufferOffset -= procSize;
            }

            // Moves the unconsumed tail from decSize to index 0, so the next call appends after it
            // and scans from the start.
            System.arraycopy(mDataBuffer, decSize, mDataBuffer, 0, mDataBufferOffset);

            return 0;
        }
        else
        {
            if (mAudioType != AudioCodecParam.AudioEncodeType.AUDIO_TYPE_PCM)
            {
                // Fixed-size formats cut whole frames from index 0. Example for G.711 with
                // 160-byte frames: 500 pending bytes give 3 frames, 480 bytes decoded and 20 moved
                // to the front.
                int iFrames = mDataBufferOffset / mDecInBufferSize;
                for (int i = 0; i < iFrames; i++)
                {
                    System.arraycopy(mDataBuffer, i * mDecInBufferSize, mDecInBuffer, 0, mDecInBufferSize);

                    int decOutSize = mAudioCodec.decodeAudioData(mDecInBuffer, mDecInBufferSize, mDecOutBuffer);
                    if (decOutSize < 0)
                    {
                        mDataBufferOffset = 0;

                        return -2147483640;
                    }

                    // Unlike the AAC path, the callback runs even when the output size is zero.
                    if (mDataCallBack != null)
                    {
                        mDataCallBack.onPlayDataCallBack(mDecOutBuffer, decOutSize);
                    }

                    mAudioTrack.write(mDecOutBuffer, 0, decOutSize);

                    mDataBufferOffset -= mDecInBufferSize;
                }

                // move the undecoded remainder to the start of the buffer
                System.arraycopy(mDataBuffer, iFrames * mDecInBufferSize, mDataBuffer, 0, mDataBufferOffset);
            }
        }

        return 0;
    }


    /**
     * Only the sample rate is taken, and it counts only when startPlay next runs from release;
     * initAudioFormat overrides it for the G.7xx types, so it applies to AAC, MPEG2 and PCM.
     */
    public void setAudioPlayParam(AudioCodecParam param)
    {
        mSampleRateInHz = param.nSampleRate;
    }


    /**
     * Sets mDecInBufferSize, the encoded bytes per decode call, and mDecOutSize, the decode output
     * buffer. mAudioType is set in every case, but a type not listed here, PCM included, returns
     * false with rate and sizes unchanged.
     */
    protected boolean initAudioFormat(int audioType)
    {
        mAudioType = audioType;

        if ((AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711U == audioType)
                || (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A == audioType))
        {
            mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;
            mDecInBufferSize = 160;
            mDecOutSize = 320;
        }
        else if (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G722 == audioType)
        {
            mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_16K;
            mDecInBufferSize = 80;
            mDecOutSize = 1280;
        }
        else if (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G723 == audioType)
        {
            mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;
            mDecInBufferSize = 40;
            mDecOutSize = 2400;
        }
        else if (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G726 == audioType)
        {
            mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;
            mDecInBufferSize = 80;
            mDecOutSize = 640;
        }
        else if (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G729 == audioType)
        {
            mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;
            mDecInBufferSize = 10;
            mDecOutSize = 160;
        }
        else if (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_AAC == audioType)
        {
            // AAC keeps the current sample rate and gets a 100 KB staging size.
            mDecInBufferSize = 2048;
            mDecOutSize = 2048;
            mDataBufferSize = 100 * 1024;
        }
        else if (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_MPEG2 == audioType)
        {
            mDecInBufferSize = 144;
            mDecOutSize = 4608;
        }
        else
        {
            return false;
        }

        return true;
    }


    public synchronized void setAudioDataCallBack(AudioEngineCallBack.PlayDataCallBack dataCbf)
    {
        mDataCallBack = dataCbf;
    }


    /**
     * The error callback is accepted but not stored.
     */
    public synchronized void setErrorInfoCallBack(AudioEngineCallBack.ErrorInfoCallBack dataCbf)
    {
    }
}
