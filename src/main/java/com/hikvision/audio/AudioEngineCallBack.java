/*
 * Groups the callback interfaces an app implements. Each extends AudioBaseCallBack, so any of them
 * can be passed to AudioEngine.setAudioCallBack together with a callback type constant that names
 * which one it is.
 */
package com.hikvision.audio;

/********************************************************************************
 * <p/>
 * 类名 : AudioEngineCallBack
 * <p/>
 * 功能 : 音频引擎回调接口,由用户实现并通过 AudioEngine.setAudioCallBack 设置
 * <p/>
 ********************************************************************************/
public class AudioEngineCallBack {
    /*播放回调: 解码后的 PCM 数据及其长度*/
    public interface PlayDataCallBack extends AudioBaseCallBack {
        /**
         * Only the first len bytes are valid; the tests copy data from 0 to len and never rely on
         * data.length.
         */
        void onPlayDataCallBack(byte[] data, int len);
    }

    /*录音回调: 编码后的数据及其长度*/
    public interface RecordDataCallBack extends AudioBaseCallBack {
        void onRecordDataCallBack(byte[] data, int len);
    }

    /*捕获回调: 采集到的原始 PCM 数据及其长度*/
    public interface CaptureDataCallBack extends AudioBaseCallBack {
        void onCaptureDataCallBack(byte[] data, int len);
    }

    /*错误信息回调*/
    public interface ErrorInfoCallBack extends AudioBaseCallBack {
    }
}
