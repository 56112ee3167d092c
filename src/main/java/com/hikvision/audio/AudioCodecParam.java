/*
 * Plain holder for the codec settings of one direction, with nested classes of int constants for
 * each field. AudioEngine.checkParam accepts or rejects a filled instance against these constants.
 * AudioEngine.setAudioParam copies the accepted values into its own play or record fields and
 * hands the same object to the native SetAudioParam through AudioCodec.
 */
package com.hikvision.audio;

public class AudioCodecParam {
    public  int nCodecType; /*编解码格式*/
    public  int nSampleRate; /*音频采样率*/
    public  int nBitRate; /*比特率*/
    public  int nBitWidth; /*位宽*/
    public  int nChannel; /*音频通道*/
    /**
     * Used only on the play side: AudioEngine.setAudioParam turns it into a fraction (50 becomes
     * 0.5f), and a value of 0 leaves the previous volume in place.
     */
    public  int nVolume; /*音量 0-100*/
    //AudioCodecParam 支持的录音麦克风类型  android系统自有
    public static class AudioMicType {
       /**
        * No validation in the shown code checks these values; AudioEngine.setMicroPhone forwards
        * its int to the recorder unchanged.
        */
       public static final int DEFAULT = 0;//根据硬件平台自定
       public static final int AUDIO_MIC = 1;        /*MIC*/
       public static final int AUDIO_CAMCORDER = 2;    /*高清摄像头自带的麦克风*/

    }

    //AudioCodecParam 支持的9种编码方式
    public static class AudioEncodeType {

        /**
         * The codes run without gaps from 0 to 8. AudioEngine.checkParam relies on this: before
         * its per-codec checks, it accepts only nCodecType values between AUDIO_TYPE_PCM and
         * AUDIO_TYPE_G729. The codes also match the type numbers listed for
         * AudioCodec.openAudioEncoder.
         */
        public static final int AUDIO_TYPE_PCM = 0x0;        /*未压缩的PCM数据*/
        public static final int AUDIO_TYPE_G711A = 0x1;      /*G711 a压缩率;1/2,PCM-16bit*/
        public static final int AUDIO_TYPE_G711U = 0x2;      /*G711 u压缩率;1/2,PCM-16bit*/
        public static final int AUDIO_TYPE_G722 = 0x3;        /*G722*/
        public static final int AUDIO_TYPE_G726 = 0x4;       /*G726*/
        public static final int AUDIO_TYPE_MPEG2 = 0x5;      /*MPEG2*/
        public static final int AUDIO_TYPE_AAC = 0x6;        /*AAC*/
        public static final int AUDIO_TYPE_G723 = 0x7;       /*G723*/
        public static final int AUDIO_TYPE_G729 = 0x8;
    }

    //AudioCodecParam 支持的2种位宽
    public static class AudioBitWidth {

        /**
         * These are code values, not bit counts: 16-bit is 2 and 8-bit is 3, and checkParam
         * accepts only these two.
         */
        public static final int AUDIO_WIDTH_16BIT = 0x2;           /*16-bit*/
        public static final int AUDIO_WIDTH_8BIT = 0x3;               /*8-bit*/
    }

    //AudioCodecParam 支持的5种采样率
    public static class AudioSampleRate {
        /*音频采样率说明*/
        public static final int AUDIO_SAMPLERATE_8K = 8000; /*8000Samples/s*/
        public static final int AUDIO_SAMPLERATE_16K = 16000;    /*16000Samples/s*/
        public static final int AUDIO_SAMPLERATE_32K = 32000;    /*32000Samples/s*/
        /**
         * The value is 44100, not 44000; checkParam accepts it only for AAC and MPEG2.
         */
        public static final int AUDIO_SAMPLERATE_44K = 44100; /*44100Samples/s*/
        public static final int AUDIO_SAMPLERATE_48K = 48000; /*48000Samples/s*/

    }

    public static class AudioChannel {
        /**
         * This is the only channel value checkParam accepts, so every accepted param is mono.
         */
        public static final int AUDIO_CHANNEL_MONO = 1;
    }

    //AudioCodecParam 支持的17种编码比特率
    public static class AudioBitRate {
        /**
         * Values are in bit/s, and checkParam accepts this one and 6300 only for G723.
         */
        public static final int AUDIO_BITRATE_53 = 5300;    /*5.3kbit/s*/
        public static final int AUDIO_BITRATE_63 = 6300;    /*6.3kbit/s*/
        public static final int AUDIO_BITRATE_8K = 8000;    /*8kbit/s*/
        public static final int AUDIO_BITRATE_16K = 16000;    /*16kbit/s*/
        public static final int AUDIO_BITRATE_24K = 24000;    /*24kbit/s*/
        public static final int AUDIO_BITRATE_32K = 32000;    /*32kbit/s*/
        public static final int AUDIO_BITRATE_40K = 40000;    /*40kbit/s*/
        public static final int AUDIO_BITRATE_48K = 48000;    /*48kbit/s*/
        public static final int AUDIO_BITRATE_56K = 56000;    /*56kbit/s*/
        public static final int AUDIO_BITRATE_64K = 64000;    /*64kbit/s*/
        public static final int AUDIO_BITRATE_80K = 80000;    /*80kbit/s*/
        public static final int AUDIO_BITRATE_96K = 96000;    /*96kbit/s*/
        public static final int AUDIO_BITRATE_112K = 112000;    /*112kbit/s*/
        public static final int AUDIO_BITRATE_128K = 128000;    /*128kbit/s*/
        public static final int AUDIO_BITRATE_144K = 144000;    /*144kbit/s*/
        public static final int AUDIO_BITRATE_160K = 160000;    /*160kbit/s*/
        public static final int AUDIO_BITRATE_192K = 192000;    /*192kbit/s*/
    }

}
