/*
 * Drives audio playback and recording in a mode fixed at construction: play only, record only, or
 * intercom with both. open creates one AudioCodec, and so one native port, and hands it to an
 * AudioPlayer, an AudioRecoder or both; close tears them down and frees the port, after which open
 * may run again. In between, each public method checks that the engine is open and that the mode
 * allows the call, then delegates, returning 0 or a negative code. setAudioParam validates
 * settings through checkParam and keeps separate play and record copies, which getAudioParam
 * reports.
 */
package com.hikvision.audio;

import android.util.Log;

/********************************************************************************
 * <p/>
 * 类名 : AudioEngine
 * <p/>
 * 功能 : 音频引擎,用于音频的采集,播放部分
 * <p/>
 ********************************************************************************/


public class AudioEngine {
    /**********************************************************
     *                                                           *
     *                           常量区                           *
     *                                                           *
     **********************************************************/
    /*AudioEngine 模式*/
    public static final int CAE_PLAY = 0x1;
    public static final int CAE_RECORDE = 0x2;
    /**
     * Intercom is the only mode in which both a player and a recorder are created; these three
     * values are the only ones the constructor stores.
     */
    public static final int CAE_INTERCOM = 0x3;
    /*设置模式*/
    public static final int PARAM_MODE_RECORDE = 0x1;
    /**
     * Setting modes for setAudioParam and getAudioParam; they use the same numbers 1 and 2 as
     * CAE_PLAY and CAE_RECORDE, in swapped order.
     */
    public static final int PARAM_MODE_PLAY = 0x2;
    /*回调类型*/
    public static final int PLAY_DATA_CALLBACK = 0x1;
    /**
     * RECORDE_DATA_CALLBACK and CAPTURE_DATA_CALLBACK both go to the recorder's
     * setAudioDataCallBack with different callback types, while ERROR_INFO_CALLBACK reaches only
     * the player.
     */
    public static final int RECORDE_DATA_CALLBACK = 0x2;
    public static final int CAPTURE_DATA_CALLBACK = 0x3;
    public static final int ERROR_INFO_CALLBACK = 0x4;
    /**********************************************************
     *                                                           *
     *                           成员区                           *
     *                                                           *
     **********************************************************/

    private boolean isOpened = false; /*是否开启播放录音*/
    /**
     * Cleared by close. While it is true, setAudioParam only updates the cached fields below and
     * does not push parameters to the player, recorder or codec again.
     */
    private boolean isParamSet = false;/*是否设置编码参数*/
    private AudioRecoder mAudioRecoder = null;
    private AudioPlayer mAudioPlayer = null;
    /**
     * Created by open and shared by the player and the recorder, so in intercom mode both
     * directions work through the same native port.
     */
    private AudioCodec mAudioCodec = null;

    /**
     * Stays 0 if the constructor receives anything other than the three CAE_* values, and open
     * then refuses to proceed.
     */
    private int mMode = 0x0;  /*工作模式，默认是0，由用户设置*/

    /*播放录音数据参数*/
    private int mPlayCodecType = AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A;
    private int mPlayBitWidth = AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT;
    private int mPlaySampleRate = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;
    private int mPlayBitRate = AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K;
    private int mPlayChannel = AudioCodecParam.AudioChannel.AUDIO_CHANNEL_MONO;
    /**
     * Held as a fraction from 0 to 1, unlike AudioCodecParam.nVolume which runs 0-100;
     * setAudioParam divides by 100 and getAudioParam multiplies back.
     */
    private float mPlayVolume = 0.4f;

    /*录音数据参数*/
    private int mRecordCodecType = AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A;
    /**
     * The record defaults mirror the play ones, but there is no record volume: an nVolume given
     * for the record side is validated and then not stored.
     */
    private int mRecordBitWidth = AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT;
    private int mRecordSampleRate = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;
    private int mRecordBitRate = AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K;
    private int mRecordChannel = AudioCodecParam.AudioChannel.AUDIO_CHANNEL_MONO;

    /**********************************************************
     *                                                           *
     *                          接口区                            *
     *                                                           *
     **********************************************************/

    /*
    *功能:构造类
    *参数:mode 模式 有三种,只有录音、只有播放、对讲
    */
    public AudioEngine(int mode) {
        // Any other value is ignored here rather than rejected; the failure shows only when open
        // returns its mode code.
        if (mode == CAE_PLAY || mode == CAE_RECORDE || mode == CAE_INTERCOM)
            mMode = mode;
    }

    /*
     *功能:打开相应模式,包含了创建资源
     *构造完毕后首先需要打开,为了让用户能够更好的管理其自身状态
     */
    public int open() {
        // Checked again here because the constructor leaves mMode at 0 for an unknown mode instead
        // of failing.
        if ((mMode != CAE_PLAY) && (mMode != CAE_RECORDE) && (mMode != CAE_INTERCOM))
            return -2147483645;


        // A second open without close fails at this point, so the existing codec port and player
        // or recorder are not replaced.
        if (isOpened)
            return -2147483646;

        // Created before the switch so that the same instance can be passed to both the player and
        // the recorder in intercom mode.
        mAudioCodec = new AudioCodec();

        switch (mMode) {
            case CAE_PLAY:
                mAudioPlayer = new AudioPlayer(mAudioCodec);
                break;
            case CAE_RECORDE:
                mAudioRecoder = new AudioRecoder(mAudioCodec);
                break;
            case CAE_INTERCOM:
                mAudioPlayer = new AudioPlayer(mAudioCodec);
                mAudioRecoder = new AudioRecoder(mAudioCodec);
                break;
            default:
                return -2147483647;
        }
        // Set only after every object for the mode exists, so the guards in the other methods can
        // rely on the player or recorder of that mode being present.
        isOpened = true;

        return 0;
    }

    /*
     *功能:关闭相应模式,包含了释放资源
     *该接口用于停止播放录音,意味着释放资源回调已经停止回调
     */
    public int close() {
        // Returns early, so a second close returns this code without touching anything.
        if (!isOpened)
            return -2147483646;

        int retVal = 0;
        // The player and recorder are closed before the codec they share releases its port.
        if (mAudioPlayer != null) {
            retVal = mAudioPlayer.closePlay();
            mAudioPlayer = null;
        }
        if (mAudioRecoder != null) {
            retVal = mAudioRecoder.closeRecord();
            mAudioRecoder = null;
        }

        // Since open always creates the codec, the value returned is the release result; the
        // player and recorder results are overwritten.
        if (mAudioCodec != null) {
            retVal = mAudioCodec.release();
            mAudioCodec = null;
        }
        // Resetting this makes the first setAudioParam after the next open push its values to the
        // newly created objects.
        isParamSet = false;
        isOpened = false;
        return retVal;
    }

    /*
     *功能:开始播放数据,播放数据通过inputData()输入
     */
    public int startPlay() {
        // The null check covers record-only engines, where open creates no player.
        if (!isOpened || mAudioPlayer == null)
            return -2147483646;

        if ((mMode != CAE_PLAY) && (mMode != CAE_INTERCOM))
            return -2147483647;
        // Only the codec type is passed here; the rest of the play settings reach the player
        // through setAudioPlayParam in setAudioParam.
        return mAudioPlayer.startPlay(mPlayCodecType);
    }

    /*
     *功能:停止播放
     */
    public int stopPlay() {
        if (!isOpened || mAudioPlayer == null)
            return -2147483646;

        if (mMode != CAE_PLAY && mMode != CAE_INTERCOM)
            return -2147483647;
        return mAudioPlayer.stopPlay();
    }

    /*
     *功能:向播放库输入音频数据
     *参数:audioData 需要播放音频数据
     *参数:len 输入音频字节数
     *返回:返回错误码定义AUDIO_ENGINE_ERR
     */
    public int inputData(byte[] audioData, int len) {
        if (!isOpened || mAudioPlayer == null)
            return -2147483646;

        if (mMode != CAE_PLAY && mMode != CAE_INTERCOM)
            return -2147483647;
        // Neither len nor whether startPlay was called is checked at this level; both are left to
        // the player.
        return mAudioPlayer.inputData(audioData, len);
    }

    /*
     *功能:开始录音
     */
    public int startRecord() {
        if (!isOpened || mAudioRecoder == null)
            return -2147483646;

        if (mMode != CAE_RECORDE && mMode != CAE_INTERCOM)
            return -2147483647;
        // Uses the cached record codec type, which is G711A unless setAudioParam has changed it.
        return mAudioRecoder.startRecord(mRecordCodecType);
    }

    /*
     *功能:停止录音
     */
    public int stopRecord() {
        if (!isOpened || mAudioRecoder == null)
            return -2147483646;

        if (mMode != CAE_RECORDE && mMode != CAE_INTERCOM)
            return -2147483647;
        return mAudioRecoder.stopRecord();
    }

    /*
     *功能:校验编解码参数(编码类型、音量、通道、位宽、采样率、比特率)
     *返回:参数合法返回true
     */
    private boolean checkParam(AudioCodecParam audioCodecParam) {
        // Checks run in a fixed order: null, codec range, volume 0-100, mono channel, bit-width
        // code, then a per-codec table of sample and bit rates. The first failure returns false.
        // Example: G711A at 8000 Hz and 64000 bit/s, channel 1, width code 2, volume 40 passes;
        // the same param at 16000 Hz fails at the G711 sample-rate check.
        if (null == audioCodecParam)
            return false;
        // Depends on the type codes running 0-8 with G729 last; any code outside that range is
        // rejected here before any per-codec branch.
        if ((audioCodecParam.nCodecType < AudioCodecParam.AudioEncodeType.AUDIO_TYPE_PCM) ||
                (audioCodecParam.nCodecType > AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G729)) {
            return false;
        }
        // Volume is checked even for record settings, where setAudioParam never stores it.
        if ((audioCodecParam.nVolume < 0) || (audioCodecParam.nVolume > 100)) {
            return false;
        }
        if (audioCodecParam.nChannel != AudioCodecParam.AudioChannel.AUDIO_CHANNEL_MONO) {
            return false;
        }
        if (audioCodecParam.nBitWidth != AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT
                && audioCodecParam.nBitWidth != AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_8BIT) {
            return false;
        }
        // PCM restricts only the sample rate, to 8000 or 16000; its bit rate is not checked, and a
        // bit rate of 0 leaves the cached rate unchanged in setAudioParam.
        if (audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_PCM) {
            if (audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K
                    && audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_16K) {
                return false;
            }
        } else if (audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A
                || audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711U) {
            if (audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K) {
                return false;
            }
            if (audioCodecParam.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_16K &&
                    audioCodecParam.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K) {
                return false;
            }

        } else if (audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G722) {
            // G722 is the only codec outside AAC and MPEG2 that needs 16000 Hz, and its bit rate
            // must be 16000.
            if (audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_16K) {
                return false;
            }
            if (audioCodecParam.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_16K) {
                return false;
            }
        } else if (audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G723) {
            if (audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K) {
                return false;
            }
            // G723 takes only the two lowest rates, 5300 or 6300 bit/s.
            if (audioCodecParam.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_53
                    && audioCodecParam.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_63) {
                return false;
            }

        } else if (audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G726) {
            if (audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K) {
                return false;
            }
            if (audioCodecParam.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_16K) {
                return false;
            }
        } else if (audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G729) {
            if (audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K) {
                return false;
            }
            if (audioCodecParam.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_8K) {
                return false;
            }
        } else if (audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_AAC) {
            // AAC allows higher bit rates as the sample rate rises: 8000 Hz up to 32000 bit/s,
            // 16000 Hz up to 64000, 32000 Hz up to 128000. At 44100 and 48000 Hz it accepts
            // 16000-128000 but not 8000. Any other sample rate is rejected.
            if (audioCodecParam.nSampleRate == AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K) {
                switch (audioCodecParam.nBitRate) {
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_8K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_16K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_32K:
                        break;
                    default:
                        return false;
                }
            } else if (audioCodecParam.nSampleRate == AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_16K) {
                switch (audioCodecParam.nBitRate) {
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_8K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_16K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_32K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K:
                        break;
                    default:
                        return false;
                }
            } else if (audioCodecParam.nSampleRate == AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_32K) {
                switch (audioCodecParam.nBitRate) {
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_8K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_16K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_32K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_128K:
                        break;
                    default:
                        return false;
                }
            } else if (audioCodecParam.nSampleRate == AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_48K
                    || audioCodecParam.nSampleRate == AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_44K) {
                switch (audioCodecParam.nBitRate) {
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_16K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_32K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_128K:
                        break;
                    default:
                        return false;
                }
            } else
                return false;
        } else if (audioCodecParam.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_MPEG2) {
            // MPEG2 at 16000 Hz takes every listed rate from 8000 to 160000 bit/s. At 32000, 44100
            // or 48000 Hz it takes 32000 to 192000 except 40000 and 144000. For example, 48000 Hz
            // with 40000 bit/s fails, while 16000 Hz with 40000 bit/s passes.
            if (audioCodecParam.nSampleRate == AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_16K) {
                switch (audioCodecParam.nBitRate) {
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_8K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_16K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_24K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_32K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_40K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_48K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_56K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_80K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_96K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_112K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_128K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_144K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_160K:
                        break;
                    default:
                        return false;
                }
            } else {
                if (audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_32K
                        && audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_44K
                        && audioCodecParam.nSampleRate != AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_48K) {
                    return false;
                }
                switch (audioCodecParam.nBitRate) {
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_32K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_48K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_56K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_80K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_96K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_112K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_128K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_160K:
                    case AudioCodecParam.AudioBitRate.AUDIO_BITRATE_192K:
                        break;
                    default:
                        return false;
                }
            }
        } else
            return false;
        // Reached only when every check for the codec has passed.
        return true;
    }

    /**********************************************************
     *                                                           *
     *                          回调区                            *
     *                                                           *
     **********************************************************/

    /*
     *功能:设置回调
     *参数:cbf 回调函数
     *参数:callBackType 回调类型  回调类型枚举  播放回调 录音回调/捕获
     *返回:返回错误码定义AUDIO_ENGINE_ERR
     */
    public int setAudioCallBack(AudioBaseCallBack dataCbf, int callBackType) {
        if (!isOpened)
            return -2147483646;

        // These two checks turn away play callbacks on a record-only engine and record or capture
        // callbacks on a play-only engine, so the player or recorder used in the switch below
        // exists.
        if (callBackType == PLAY_DATA_CALLBACK && mMode == CAE_RECORDE)
            return -2147483644;

        if (mMode == CAE_PLAY && (callBackType == RECORDE_DATA_CALLBACK
                || callBackType == CAPTURE_DATA_CALLBACK))
            return -2147483644;

        // dataCbf is cast to the interface that matches callBackType; a callback of another type
        // throws ClassCastException rather than returning an error code.
        switch (callBackType) {
            case PLAY_DATA_CALLBACK:
                mAudioPlayer.setAudioDataCallBack((AudioEngineCallBack.PlayDataCallBack) dataCbf);
                break;
            case RECORDE_DATA_CALLBACK:
                mAudioRecoder.setAudioDataCallBack((AudioEngineCallBack.RecordDataCallBack) dataCbf);
                break;
            case CAPTURE_DATA_CALLBACK:
                mAudioRecoder.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBack) dataCbf);
                break;
            case ERROR_INFO_CALLBACK:
                // A record-only engine has no player, so the error callback is dropped and 0 is
                // still returned.
                if (mAudioPlayer != null)
                    mAudioPlayer.setErrorInfoCallBack((AudioEngineCallBack.ErrorInfoCallBack) dataCbf);
                break;
            default:
                // Unknown callback types get the same code that open uses for a bad mode and
                // setAudioParam uses for a rejected param.
                return -2147483645;
        }

        return 0;
    }

    public int setMicroPhone(int microPhone) {
        if (!isOpened) {
            return -2147483646;
        }

        // A play-only engine has no recorder, so microphone selection is refused.
        if (mMode == CAE_PLAY) {
            return -2147483647;
        }

        if (mAudioRecoder == null) {
            return -2147483644;
        }

        // microPhone is not checked against AudioMicType here; the recorder receives it as given.
        return mAudioRecoder.setMicroPhone(microPhone);
    }

    /*
     *功能:工作时动态库参数设置
     *参数:audioCodecParam 参数定义
     *参数:mode 设置模式 录音模式、播放模式
     *返回:返回错误码定义AUDIO_ENGINE_ERR
     */
    public int setAudioParam(AudioCodecParam audioCodecParam, int mode) {
        // The two mode checks below compare mode with CAE_* constants. Since PARAM_MODE_PLAY
        // equals CAE_RECORDE (2) and PARAM_MODE_RECORDE equals CAE_PLAY (1), they reject play
        // settings on a record-only engine and record settings on a play-only engine.
        if (!isOpened)
            return -2147483646;
        /*根据当前模式来设置对应的参数*/
        if (mode == CAE_RECORDE && mMode == CAE_RECORDE)
            return -2147483644;
        if (mode == CAE_PLAY && mMode == CAE_PLAY)
            return -2147483644;

        // Validation comes before any field is written, so a rejected param leaves the cached
        // settings untouched.
        if (!checkParam(audioCodecParam)) {
            Log.e("AudioEngine", "check param error");
            return -2147483645;
        }

        // Only nonzero fields overwrite the cache, so 0 means keep the current value; nCodecType
        // is copied unconditionally because 0 is a valid code, PCM.
        if (mode == PARAM_MODE_PLAY) {
            mPlayCodecType = audioCodecParam.nCodecType;
            if (audioCodecParam.nBitRate != 0) {
                mPlayBitRate = audioCodecParam.nBitRate;
            }

            if (audioCodecParam.nSampleRate != 0) {
                mPlaySampleRate = audioCodecParam.nSampleRate;
            }

            if (audioCodecParam.nChannel != 0) {
                mPlayChannel = audioCodecParam.nChannel;
            }

            if (audioCodecParam.nBitWidth != 0) {
                mPlayBitWidth = audioCodecParam.nBitWidth;
            }

            if (audioCodecParam.nVolume != 0) {
                // A volume of 50 becomes 0.5f here.
                mPlayVolume = (float) audioCodecParam.nVolume / 100;
            }


        } else if (mode == PARAM_MODE_RECORDE) {
            // The record side has no volume field, so nVolume is dropped after validation.
            mRecordCodecType = audioCodecParam.nCodecType;
            if (audioCodecParam.nBitRate != 0) {
                mRecordBitRate = audioCodecParam.nBitRate;
            }

            if (audioCodecParam.nSampleRate != 0) {
                mRecordSampleRate = audioCodecParam.nSampleRate;
            }

            if (audioCodecParam.nChannel != 0) {
                mRecordChannel = audioCodecParam.nChannel;
            }

            if (audioCodecParam.nBitWidth != 0) {
                mRecordBitWidth = audioCodecParam.nBitWidth;
            }
        } else {
            // Reached for any mode other than 1 or 2, after checkParam has passed; nothing has
            // been stored by this point.
            return -2147483645;
        }

        // Only the first accepted call after open forwards the param object to the recorder, the
        // player and the native codec; later calls update only the cached fields until close
        // resets isParamSet. The same object goes to all three, whichever setting mode was given.
        if (!isParamSet) {
            if (mAudioRecoder != null)
                mAudioRecoder.setAudioRecordParam(audioCodecParam);
            if (mAudioPlayer != null)
                mAudioPlayer.setAudioPlayParam(audioCodecParam);
            mAudioCodec.setAudioParam(audioCodecParam);
            isParamSet = true;
        }

        return 0;
    }

    /**
     * Applies the same checks as setAudioParam, including the same CAE_* versus PARAM_MODE_*
     * comparison, then fills the caller's object from the cached fields rather than from the
     * native side.
     */
    public int getAudioParam(AudioCodecParam audioCodecParam, int mode) {
        if (!isOpened)
            return -2147483646;
        if (audioCodecParam == null)
            return -2147483645;
        if (mode == CAE_RECORDE && mMode == CAE_RECORDE)
            return -2147483644;
        if (mode == CAE_PLAY && mMode == CAE_PLAY)
            return -2147483644;

        if (mode == PARAM_MODE_PLAY) {
            audioCodecParam.nCodecType = mPlayCodecType;
            audioCodecParam.nBitRate = mPlayBitRate;
            audioCodecParam.nBitWidth = mPlayBitWidth;
            audioCodecParam.nChannel = mPlayChannel;
            audioCodecParam.nSampleRate = mPlaySampleRate;
            // Converts the fractional volume back to 0-100 by truncating, so 0.5f gives 50.
            audioCodecParam.nVolume = (int) (mPlayVolume * 100);

        } else if (mode == PARAM_MODE_RECORDE) {
            // nVolume is left as the caller passed it, since no record volume is kept.
            audioCodecParam.nCodecType = mRecordCodecType;
            audioCodecParam.nBitRate = mRecordBitRate;
            audioCodecParam.nBitWidth = mRecordBitWidth;
            audioCodecParam.nChannel = mRecordChannel;
            audioCodecParam.nSampleRate = mRecordSampleRate;
        } else {
            return -2147483645;
        }

        return 0;
    }

    /*
     *功能:获取音频库的版本号
     *返回版本号
     */
    public int getVersion() {
        // Returns a fixed constant; the native library is not queried.
        return 0x30003;
    }


}
