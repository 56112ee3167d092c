/*
 * Java front end to the native codec in the AudioEngine library. Each instance takes a port number
 * from the native side when it is built and passes that port as the first argument of every native
 * call, so several instances can encode or decode separate streams. A caller opens a decoder or
 * encoder for a type code (0-8, the AudioCodecParam.AudioEncodeType numbering), may set
 * parameters, feeds buffers of the sizes given by the *_ENC_SIZE and *_DEC_SIZE constants, and
 * finally calls release to free the port.
 */
package com.hikvision.audio;

/********************************************************************************
 * <p/>
 * 类名 : AudioCodec
 * <p/>
 * 功能 : 音频编解码,在音频库中通过不同的端口号来编解码多路音频数据
 * <p/>
 ********************************************************************************/
class AudioCodec {
    public static class AudioParamDown {
        public int nCodecType; /*编解码格式*/
        public int nSampleRate; /*音频采样率*/
        public int nBitRate; /*比特率*/
        public int nBitWidth; /*位宽*/
        public int nChannel; /*音频通道*/
        public int nVolume; /*音量 0-100*/
    }

    static {
        // Runs once when the class is first used; if the AudioEngine shared library cannot be
        // loaded, System.loadLibrary throws UnsatisfiedLinkError and no instance can be created.
        System.loadLibrary("AudioEngine");
    }

    //由于各编码方式对输入的音频数据大小有要求,需要外部程序给予支持
    //编码接口的入参大小 == *_ENC_SIZE
    //解码接口的入参大小 == *_DEC_SIZE


    /*编码输入数据大小*/

    /*
     * G711A             --- 160
     * G711U             --- 160
     * G722              --- 80
     * G726              --- 80
     * G723              --- 40
     * G729              --- 10
     * AAC               --- 640
     * MPEG2             --- 144
     */
    public static final int G711_ENC_SIZE  = 160;
    /**
     * Decode sizes are derived from the encode sizes: 2 * 160 = 320 bytes here, and likewise G722
     * 16 * 80 = 1280, G723 60 * 40 = 2400, G726 8 * 80 = 640 and G729 16 * 10 = 160.
     */
    public static final int G711_DEC_SIZE  = (2 * G711_ENC_SIZE);

    public static final int G722_ENC_SIZE  = 80;
    public static final int G722_DEC_SIZE  = (16 * G722_ENC_SIZE);

    public static final int G723_ENC_SIZE  = 40;
    public static final int G723_DEC_SIZE  = (60 * G723_ENC_SIZE);

    public static final int G726_ENC_SIZE  = 80;
    public static final int G726_DEC_SIZE  = (8 * G726_ENC_SIZE);

    public static final int G729_ENC_SIZE  = 10;
    public static final int G729_DEC_SIZE  = (16 * G729_ENC_SIZE);

    public static final int AAC_ENC_SIZE   = 640;
    /**
     * AAC is the one pair where the decode size is smaller than the encode size: 640 / 2 = 320
     * bytes.
     */
    public static final int AAC_DEC_SIZE   = (AAC_ENC_SIZE / 2);

    public static final int MPEG2_ENC_SIZE = 144;
    /**
     * 32 * 144 = 4608 bytes, the largest decode size in this class.
     */
    public static final int MPEG2_DEC_SIZE = (32 * MPEG2_ENC_SIZE);

    private static final String TAG = "AudioCodec";
    /**
     * Starts at -1 and is replaced in the constructor by the native GetPort result; every wrapper
     * below passes it through unchanged.
     */
    private int mPort = -1; /*端口号，便于处理多路音频数据*/

    public AudioCodec() {
        mPort = GetPort(); /*获取端口号*/
    }

    /*资源释放*/
    public int release() {
        // Returns the native FreePort result; AudioEngine.close calls this only after closing the
        // player and recorder that share this instance.
        return FreePort(mPort);
    }

    /**********************************************解码接口***************************************************/

    /*打开解码*/
    public int openAudioDecoder(int AudioDecType) {
        return OpenAudioDecoder(mPort, AudioDecType);
    }

    /*解码数据*/
    public int decodeAudioData(byte[] decInBuffer, int nDecInBufferSize, byte[] decOutBuffer) {
        // nDecInBufferSize is expected to equal the *_DEC_SIZE of the type given to
        // openAudioDecoder, for example 320 bytes for G711.
        return DecodeAudioData(mPort, decInBuffer, nDecInBufferSize, decOutBuffer);
    }

    /**********************************************编码接口***************************************************/
//AudioEncType   编码类型  0-PCM， 1-G711A，2-G711U， 3-G722，4-G726， 5-MPEG2， 6-AAC， 7-G723， 8-G729
    /*打开编码*/
    public int openAudioEncoder(int AudioEncType) {
        return OpenAudioEncoder(mPort, AudioEncType);
    }

    /*编码数据*/
    public int encodeAudioData(byte[] audioBuffer, int readBytes, byte[] encOutBuffer) {
        // readBytes is expected to equal the *_ENC_SIZE of the opened type, for example 160 bytes
        // of PCM per call for G711A or G711U.
        return EncodeAudioData(mPort, audioBuffer, readBytes, encOutBuffer);
    }

    public int setAudioParam(AudioCodecParam param) {
        // AudioEngine.setAudioParam reaches this only after checkParam has accepted the param, so
        // a null param never arrives through that path.
        return SetAudioParam(mPort, param);
    }
/**********************************************编解码接口**************************************************/

    private native int GetPort();  /*获取端口*/

    private native int FreePort(int nPort); /*释放端口*/

    /*
    *功能:打开音频解码器
    *参数: AudioDecType: 解码类型
    *返回:返回错误码定义AUDIO_CODEC_ERR
    *解码模式依赖于输入数据，输入什么格式的数据就要用对应的格式进行解码
     */
    private native int OpenAudioDecoder(int nPort, int AudioDecType);

    /*
         *功能:关闭音频解码器
         *返回:返回错误码定义AUDIO_CODEC_ERR
         */
    private native int CloseAudioDecoder(int nPort);

    /*
         *功能:解码音频数据
         *参数:decOutBuffer 用于输出解码后的音频数据,由用户申请,可支持外部堆空间

         *参数:decInBuffer 用于输入需要解码的音频数据,由用户申请,可支持外部堆空间

         *参数:nDecInBufferSize: 用于输入需要解码的音频数据大小,根据不同编码接口有所要求,用户可查阅

         *返回:返回错误码定义AUDIO_CODEC_ERR
         */
    private native int DecodeAudioData(int nPort,
                                       byte[] decInBuffer,
                                       int nDecInBufferSize,
                                       byte[] decOutBuffer);


    /*
         *功能:打开音频编码器
         *参数: AudioEncType: 编码类型   0-PCM， 1-G711A，2-G711U， 3-G722，4-G726， 5-MPEG2， 6-AAC， 7-G723， 8-G729

         *返回:返回错误码定义AUDIO_CODEC_ERR
         */
    private native int OpenAudioEncoder(int nPort, int AudioEncType);

    /*
         *功能:关闭音频编码器
         *返回:返回错误码定义AUDIO_CODEC_ERR
         */
    private native int CloseAudioEncoder(int nPort);

    /*
             *功能:编码音频数据
             *参数:audioBuffer: 用于输入编码的音频数据(PCM)，由用户申请,可支持外部堆空间

             *参数:readBytes: 用于输入编码的音频数据大小,根据不同编码接口有所要求,用户可查阅

             *参数:encOutBuffer 用于输出编码后的音频数据,由用户申请,可支持外部堆空间

             *返回:返回错误码定义AUDIO_CODEC_ERR
             */
    private native int EncodeAudioData(int nPort, byte[] audioBuffer,
                                       int readBytes, byte[] encOutBuffer);


    /*
    *功能:设置音频参数
    *参数:audioParam 参数定义(采样率、音频通道、位宽等)
    *返回:返回错误码定义AUDIO_CODEC_ERR
     */
    private native int SetAudioParam(int nPort, AudioCodecParam audioParam);

}
