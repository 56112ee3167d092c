/*
 * Captures microphone audio through Android's AudioRecord, encodes it with the shared AudioCodec,
 * and delivers raw and encoded bytes through callbacks. startRecord builds the recorder and
 * encoder only from the release state, registers this object for periodic position notifications
 * and starts capture. stopRecord halts capture but keeps everything for a restart, and closeRecord
 * releases it. Each notification reads one buffer, passes it raw to the capture callback and
 * encodes it in 320-byte units for the record callback. initAudioFormat fixes the read size and
 * notification period before the recorder is built.
 */
package com.hikvision.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

class AudioRecoder implements AudioRecord.OnRecordPositionUpdateListener
{
    private final String TAG = "AudioRecoder";
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private final int RECORD_STATUS_START = 0;
    private final int RECORD_STATUS_STOP = 1;
    private final int RECORD_STATUS_RELEASE = 2;

    private AudioEngineCallBack.RecordDataCallBack mDataCallBack = null;
    private AudioEngineCallBack.CaptureDataCallBack mCapDataCallBack = null;
    private byte[] mAudioBuffer = null;
    private byte[] mEncOutBuffer = null;

    /**
     * Input source passed to the AudioRecord constructor; setMicroPhone changes it.
     */
    private int mMic = MediaRecorder.AudioSource.MIC;        // 语音采集输入源
    private int mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;    // Hz  音频采样率
    /**
     * Defaults give 8000 / 25 = 320 frames and 640 bytes; initAudioFormat replaces all three
     * before a recorder is built.
     */
    private int mPeriodInFrames = mSampleRateInHz / 25 * 1;       // 帧数
    private int mBuffLen = mPeriodInFrames * 1 * 2;               // 1代表声道为1；2代表采样位数为16，2个字节
    private int mEncOutBufferSize = mPeriodInFrames * 1 * 2;      // 1代表声道为1；2代表采样位数为16，2个字节
    private int mRecordState = RECORD_STATUS_RELEASE;

    private AudioCodec mAudioCodec = null;
    private AudioRecord mAudioRecorder = null;


    public AudioRecoder(AudioCodec audioCodec)
    {
        mAudioCodec = audioCodec;
    }


    /**
     * Only the sample rate is used, and only by AAC and MPEG2, the types initAudioFormat leaves
     * unchanged, when startRecord next runs from release.
     */
    public void setAudioRecordParam(AudioCodecParam param)
    {
        mSampleRateInHz = param.nSampleRate;
    }


    /******************************************************
    函数名：setMicroPhone
    功能描述：设置语音采集输入源
    参数：
                mic： 0代表默认；1代表麦克风；2代表摄像方向麦克风
    返回值：0-成功；负数-错误码
    ******************************************************/
    int setMicroPhone(int mic)
    {
        // The source can change only while released, because it is fixed when the recorder is
        // built.
        if (mRecordState != RECORD_STATUS_RELEASE)
        {
            return -2147483644;
        }

        switch (mic)
        {
            case AudioCodecParam.AudioMicType.DEFAULT:
                mMic = MediaRecorder.AudioSource.DEFAULT;
                break;

            case AudioCodecParam.AudioMicType.AUDIO_MIC:
                mMic = MediaRecorder.AudioSource.MIC;
                break;

            case AudioCodecParam.AudioMicType.AUDIO_CAMCORDER:
                mMic = MediaRecorder.AudioSource.CAMCORDER;
                break;

            // Unknown values leave mMic unchanged.
            default:
                return -2147483645;
        }

        return 0;
    }


    /******************************************************
    函数名：startRecord
    功能描述：开启录音动作
    参数：音频编码类型
    返回值：0-成功；负数-错误码
    ******************************************************/
    public int startRecord(int audioType)
    {
        if (mRecordState == RECORD_STATUS_START)
        {
            return -2147483644;
        }

        int nRet = 0;
        try
        {
            // From the stop state the recorder, encoder and buffers are reused and only capture
            // restarts.
            if (mRecordState == RECORD_STATUS_RELEASE)
            {
                // Must run first: the rate, read size and period set here size the recorder, the
                // buffer and the notifications.
                initAudioFormat(audioType);

                int minBufferSize = AudioRecord.getMinBufferSize(mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT);

                // new AudioRecord
                mAudioRecorder = new AudioRecord(mMic, mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT, minBufferSize);
                if (mAudioRecorder == null)
                {
                    return Integer.MIN_VALUE;
                }

                mAudioBuffer = new byte[mBuffLen];
                if (mAudioBuffer == null)
                {
                    mAudioRecorder = null;

                    return -2147483646;
                }

                // 注册回调函数
                mAudioRecorder.setRecordPositionUpdateListener(this);

                // A notification arrives every mPeriodInFrames frames, 160 for most types, which
                // is 320 bytes of 16-bit mono or 20 ms at 8 kHz.
                nRet = mAudioRecorder.setPositionNotificationPeriod(mPeriodInFrames);
                if (nRet < 0)
                {
                    mAudioRecorder.release();
                    mAudioRecorder = null;

                    return Integer.MIN_VALUE;
                }

                // The encoder opens only after the recorder is configured; on failure the recorder
                // is released and the state stays release.
                nRet = mAudioCodec.openAudioEncoder(audioType);
                if (nRet != 0)
                {
                    mAudioRecorder.release();
                    mAudioRecorder = null;

                    return nRet;
                }

                mEncOutBuffer = new byte[mEncOutBufferSize];
            }

            mAudioRecorder.startRecording();
        }
        catch (Exception e)
        {
            Log.i(TAG, "AudioRecord record exception: " + e.toString());

            // On any exception the recorder is released and the state returns to RELEASE, so the
            // next call builds a new one.
            if (mAudioRecorder != null)
            {
                mAudioRecorder.release();
            }
            mAudioRecorder = null;
            mRecordState = RECORD_STATUS_RELEASE;

            return -2147483632;
        }

        // One buffer is read right after starting and not delivered; only a negative result
        // counts, and it tears the recorder down.
        nRet = mAudioRecorder.read(mAudioBuffer, 0, mAudioBuffer.length);
        if (nRet < 0)
        {
            mAudioRecorder.release();
            mAudioRecorder = null;
            mRecordState = RECORD_STATUS_RELEASE;

            return -2147483632;
        }

        Log.i(TAG, "start record");

        // The state turns to start only after that read, so notifications arriving earlier are
        // ignored by onPeriodicNotification.
        mRecordState = RECORD_STATUS_START;

        return 0;
    }


    /******************************************************
    函数名：stopRecord
    功能描述：停止录音
    参数：无
    返回值：0-成功；负数-错误码
    ******************************************************/
    public synchronized int stopRecord()
    {
        if (mRecordState != RECORD_STATUS_START)
        {
            return -2147483644;
        }

        if (mAudioRecorder != null)
        {
            // stop keeps the recorder, listener and encoder, so startRecord can restart without
            // rebuilding.
            mAudioRecorder.stop();
        }

        Log.i(TAG, "stop record");

        mRecordState = RECORD_STATUS_STOP;

        return 0;
    }


    /******************************************************
    函数名：closeRecord
    功能描述：关闭录音
    参数：无
    返回值：0-成功；负数-错误码
    ******************************************************/
    public synchronized int closeRecord()
    {
        if (mRecordState == RECORD_STATUS_RELEASE)
        {
            // A released recorder gets a different negative code here than in stopRecord.
            return -2147483646;
        }

        if (mAudioRecorder != null)
        {
            mAudioRecorder.stop();
            // The listener is detached before release so no further notifications reach this
            // object.
            mAudioRecorder.setRecordPositionUpdateListener(null);
            mAudioRecorder.release();
            mAudioRecorder = null;
        }

        // The record callback is cleared and must be set again, while the capture callback stays
        // set.
        mDataCallBack = null;
        mEncOutBuffer = null;

        Log.i(TAG, "close record");

        mRecordState = RECORD_STATUS_RELEASE;

        return 0;
    }


    @Override
    public void onMarkerReached(AudioRecord recorder)
    {
    }


    public synchronized void onPeriodicNotification(AudioRecord recorder)
    {
        if (mRecordState != RECORD_STATUS_START)
        {
            return;
        }

        if (recorder == null)
        {
            Log.i(TAG, "record obj is null");
        }
        else
        {
            // Reads at most mBuffLen bytes, 320 or 640 depending on the type.
            int len = recorder.read(mAudioBuffer, 0, mAudioBuffer.length);

            // Without a record callback nothing is delivered: the capture callback is skipped too
            // and the read bytes are dropped.
            if ((len <= 0) || (mDataCallBack == null))
            {
                Log.i(TAG, "read bytes is 0");
            }
            else
            {
                // 原始数据回调
                if (mCapDataCallBack != null)
                {
                    mCapDataCallBack.onCaptureDataCallBack(mAudioBuffer, len);
                }

                // encode in 320-byte units, shifting the rest to the buffer start
                int remainLen = len;
                // Example with 640 bytes: encode bytes 0 to 319, remainLen becomes 320, bytes 320
                // to 639 shift to the start, encode again, remainLen becomes 0, stop. A 320-byte
                // read takes one pass.
                while (true)
                {
                    // Each pass encodes a full 320 bytes from index 0, whatever length the read
                    // returned.
                    len = mAudioCodec.encodeAudioData(mAudioBuffer, 160 * 2, mEncOutBuffer);

                    if (len > 0)
                    {
                        mDataCallBack.onRecordDataCallBack(mEncOutBuffer, len);
                    }

                    remainLen = remainLen - (160 * 2);
                    if (remainLen <= 0)
                    {
                        break;
                    }

                    System.arraycopy(mAudioBuffer, 160 * 2, mAudioBuffer, 0, remainLen);
                }
            }
        }
    }


    public synchronized void setAudioDataCallBack(AudioEngineCallBack.RecordDataCallBack dataCbf)
    {
        mDataCallBack = dataCbf;
    }


    /**
     * Overload for the raw captured PCM, delivered before encoding.
     */
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.CaptureDataCallBack dataCbf)
    {
        mCapDataCallBack = dataCbf;
    }


    /**
     * Every accepted type reads 320 bytes per notification and gets a 320-byte encode output
     * buffer, except AAC and MPEG2, which are widened below; unlisted types return false and
     * change nothing.
     */
    protected boolean initAudioFormat(int audioType)
    {
        int recordOutSize = 0;
        if ((AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711U == audioType)
                || (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A == audioType)
                || (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G723 == audioType)
                || (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G726 == audioType)
                || (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G729 == audioType)
                || (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_PCM == audioType))
        {
            mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;
        }
        else if (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G722 == audioType)
        {
            mSampleRateInHz = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_16K;
        }
        else if ((AudioCodecParam.AudioEncodeType.AUDIO_TYPE_AAC == audioType)
                || (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_MPEG2 == audioType))
        {
            // keep the current sample rate
        }
        else
        {
            return false;
        }

        recordOutSize = 320;

        //音频录制最小数据单元(byte)
        mBuffLen = recordOutSize;
        // Frames are 2-byte 16-bit mono samples, so 320 bytes is 160 frames.
        mPeriodInFrames = mBuffLen / 2;

        //音频编码后数据缓存区长度(byte)
        mEncOutBufferSize = recordOutSize;

        // Types 5 and 6 read 640 bytes per notification, which is two 320-byte encode units, and
        // get a 2048-byte output buffer. Their sample rate is whatever setAudioRecordParam last set.
        if ((AudioCodecParam.AudioEncodeType.AUDIO_TYPE_AAC == audioType)
                || (AudioCodecParam.AudioEncodeType.AUDIO_TYPE_MPEG2 == audioType))
        {
            mEncOutBufferSize = 2048;
            mBuffLen = 640;
            mPeriodInFrames = mBuffLen / 2;
        }

        return true;
    }
}
