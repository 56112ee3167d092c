/*
 * Stand-in for the native codec library libAudioEngine, which this project does not hold.
 * It implements the native methods of com.hikvision.audio.AudioCodec over JNI and hands the
 * coding on to FFmpeg's libavcodec, and to bcg729 for G.729 encoding (libavcodec has no G.729
 * encoder); Debian's packages libavcodec-dev and libbcg729-dev provide both. Each port holds one
 * decoder and one encoder; PCM is 16-bit mono, native byte order.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <bcg729/encoder.h>

#define PORT_COUNT  16
#define MAX_PENDING 4096 /* 未凑满一帧的输入(解码为字节,编码为采样) */

typedef struct {
    int used;
    int sampleRate; /* SetAudioParam 设置的采样率, 0 为未设置 */
    int bitRate;
    AVCodecContext *dec;
    AVCodecParserContext *parser;
    AVPacket *decPacket;
    AVFrame *decFrame;
    uint8_t decPending[MAX_PENDING];
    int decPendingSize;
    int encType; /* -1 为未打开 */
    AVCodecContext *enc;
    AVPacket *encPacket;
    bcg729EncoderChannelContextStruct *g729;
    int16_t encPending[MAX_PENDING];
    int encPendingCount;
} Port;

static Port ports[PORT_COUNT];

/* 类型 0-PCM 1-G711A 2-G711U 3-G722 4-G726 5-MPEG2 6-AAC 7-G723 8-G729 */
static const enum AVCodecID codecIds[] = {
    AV_CODEC_ID_NONE, AV_CODEC_ID_PCM_ALAW, AV_CODEC_ID_PCM_MULAW, AV_CODEC_ID_ADPCM_G722,
    AV_CODEC_ID_ADPCM_G726, AV_CODEC_ID_MP2, AV_CODEC_ID_AAC, AV_CODEC_ID_G723_1, AV_CODEC_ID_G729
};

/* ADTS 的采样率索引 */
static const int adtsSampleRates[] = {
    96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
};

/* G.723.1 帧长由帧首字节的低两位给出: 6.3k, 5.3k, SID, 未传输 */
static const int g723FrameSizes[] = { 24, 20, 4, 1 };

static Port *getPort(int nPort)
{
    return (nPort >= 0 && nPort < PORT_COUNT && ports[nPort].used) ? &ports[nPort] : NULL;
}

static void closeDecoder(Port *p)
{
    av_parser_close(p->parser);
    p->parser = NULL;
    avcodec_free_context(&p->dec);
    av_packet_free(&p->decPacket);
    av_frame_free(&p->decFrame);
    p->decPendingSize = 0;
}

static void closeEncoder(Port *p)
{
    avcodec_free_context(&p->enc);
    av_packet_free(&p->encPacket);
    if (p->g729 != NULL)
    {
        closeBcg729EncoderChannel(p->g729);
        p->g729 = NULL;
    }
    p->encType = -1;
    p->encPendingCount = 0;
}

/* 按端口参数建立编解码上下文: 采样率未设置时 G722 为 16000, 其余为 8000; 单声道 */
static AVCodecContext *newContext(const AVCodec *codec, Port *p, int type)
{
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    if (ctx == NULL)
    {
        return NULL;
    }
    ctx->sample_rate = p->sampleRate ? p->sampleRate : (type == 3 ? 16000 : 8000);
    av_channel_layout_default(&ctx->ch_layout, 1);
    if (p->bitRate != 0)
    {
        ctx->bit_rate = p->bitRate;
    }
    if (type == 4)
    {
        /* G.726 每个采样的比特数: 16 kbit/s, 8000 Hz 为 2 */
        ctx->bits_per_coded_sample = p->bitRate ? p->bitRate / ctx->sample_rate : 2;
    }
    return ctx;
}

JNIEXPORT jint JNICALL Java_com_hikvision_audio_AudioCodec_GetPort(JNIEnv *env, jobject obj)
{
    for (int i = 0; i < PORT_COUNT; i++)
    {
        if (!ports[i].used)
        {
            memset(&ports[i], 0, sizeof(Port));
            ports[i].used = 1;
            ports[i].encType = -1;
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_hikvision_audio_AudioCodec_FreePort(JNIEnv *env, jobject obj, jint nPort)
{
    Port *p = getPort(nPort);
    if (p == NULL)
    {
        return -1;
    }
    closeDecoder(p);
    closeEncoder(p);
    p->used = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_hikvision_audio_AudioCodec_SetAudioParam(JNIEnv *env, jobject obj, jint nPort,
                                                                          jobject param)
{
    Port *p = getPort(nPort);
    if (p == NULL || param == NULL)
    {
        return -1;
    }
    jclass cls = (*env)->GetObjectClass(env, param);
    p->sampleRate = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, cls, "nSampleRate", "I"));
    p->bitRate = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, cls, "nBitRate", "I"));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_hikvision_audio_AudioCodec_OpenAudioDecoder(JNIEnv *env, jobject obj, jint nPort,
                                                                             jint type)
{
    Port *p = getPort(nPort);
    if (p == NULL || type < 1 || type > 8)
    {
        return -1;
    }
    closeDecoder(p);
    const AVCodec *codec = avcodec_find_decoder(codecIds[type]);
    p->dec = codec ? newContext(codec, p, type) : NULL;
    if (p->dec == NULL)
    {
        return -1;
    }
    int ret = avcodec_open2(p->dec, codec, NULL);
    p->decPacket = av_packet_alloc();
    p->decFrame = av_frame_alloc();
    if (ret < 0 || p->decPacket == NULL || p->decFrame == NULL)
    {
        closeDecoder(p);
        return ret < 0 ? ret : -1;
    }
    /* libavcodec 的 G.723.1 分析器不能续接被切开的帧, 由下面按帧首字节自行分帧 */
    if (type != 7)
    {
        p->parser = av_parser_init(codecIds[type]);
    }
    return 0;
}

/* 把解码出的一帧转为 16 位 PCM 写到 out 的 *written 处, 超出 out 的长度则返回负数 */
static int writeFrame(const AVFrame *frame, jbyte *out, int outLen, int *written)
{
    int count = frame->nb_samples;
    if (*written + 2 * count > outLen)
    {
        return -1;
    }
    int16_t *dst = (int16_t *) (out + *written);
    for (int i = 0; i < count; i++)
    {
        if (frame->format == AV_SAMPLE_FMT_FLTP || frame->format == AV_SAMPLE_FMT_FLT)
        {
            float v = ((const float *) frame->data[0])[i] * 32768.0f;
            dst[i] = v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : (int16_t) v);
        }
        else
        {
            dst[i] = ((const int16_t *) frame->data[0])[i];
        }
    }
    *written += 2 * count;
    return 0;
}

static int decodePacket(Port *p, const uint8_t *data, int size, jbyte *out, int outLen, int *written)
{
    p->decPacket->data = (uint8_t *) data;
    p->decPacket->size = size;
    int ret = avcodec_send_packet(p->dec, p->decPacket);
    while (ret >= 0)
    {
        ret = avcodec_receive_frame(p->dec, p->decFrame);
        if (ret == AVERROR(EAGAIN))
        {
            return 0;
        }
        if (ret >= 0)
        {
            ret = writeFrame(p->decFrame, out, outLen, written);
        }
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_hikvision_audio_AudioCodec_DecodeAudioData(JNIEnv *env, jobject obj, jint nPort,
                                                                            jbyteArray in, jint n, jbyteArray out)
{
    Port *p = getPort(nPort);
    if (p == NULL || p->dec == NULL || in == NULL || out == NULL || n < 0
            || n > (*env)->GetArrayLength(env, in))
    {
        return -1;
    }
    int outLen = (*env)->GetArrayLength(env, out);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    const uint8_t *data = (const uint8_t *) src;
    int left = n;
    int written = 0;
    int ret = 0;

    if (p->dec->codec_id == AV_CODEC_ID_G723_1)
    {
        /* 不完整的帧留在端口上, 与下次的输入接在一起 */
        if (p->decPendingSize + n > MAX_PENDING)
        {
            ret = -1;
        }
        else
        {
            memcpy(p->decPending + p->decPendingSize, data, n);
            p->decPendingSize += n;
            int size = 0;
            while (size < p->decPendingSize
                    && size + g723FrameSizes[p->decPending[size] & 3] <= p->decPendingSize)
            {
                size += g723FrameSizes[p->decPending[size] & 3];
            }
            if (size > 0)
            {
                ret = decodePacket(p, p->decPending, size, dst, outLen, &written);
            }
            p->decPendingSize -= size;
            memmove(p->decPending, p->decPending + size, p->decPendingSize);
        }
        left = 0;
    }

    while (ret >= 0 && left > 0)
    {
        uint8_t *frame = (uint8_t *) data;
        int size = left;
        if (p->parser != NULL)
        {
            /* 分析器把输入切成整帧, 不完整的帧留在分析器中 */
            int used = av_parser_parse2(p->parser, p->dec, &frame, &size, data, left,
                                        AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
            data += used;
            left -= used;
        }
        else
        {
            left = 0;
        }
        if (size > 0)
        {
            ret = decodePacket(p, frame, size, dst, outLen, &written);
        }
    }

    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return ret < 0 ? ret : written;
}

JNIEXPORT jint JNICALL Java_com_hikvision_audio_AudioCodec_OpenAudioEncoder(JNIEnv *env, jobject obj, jint nPort,
                                                                             jint type)
{
    Port *p = getPort(nPort);
    if (p == NULL || type < 0 || type > 8)
    {
        return -1;
    }
    closeEncoder(p);
    if (type == 8)
    {
        p->g729 = initBcg729EncoderChannel(0);
        if (p->g729 == NULL)
        {
            return -1;
        }
    }
    else if (type != 0)
    {
        const AVCodec *codec = avcodec_find_encoder(codecIds[type]);
        p->enc = codec ? newContext(codec, p, type) : NULL;
        if (p->enc == NULL)
        {
            return -1;
        }
        p->enc->sample_fmt = codec->sample_fmts[0];
        int ret = avcodec_open2(p->enc, codec, NULL);
        p->encPacket = av_packet_alloc();
        if (ret < 0 || p->encPacket == NULL)
        {
            closeEncoder(p);
            return ret < 0 ? ret : -1;
        }
        if (type == 4)
        {
            /* libavcodec 为 G.726 选 4096 个采样一帧, 超出输出区: 改为每 320 字节的输入编一帧 */
            p->enc->frame_size = 160;
        }
    }
    p->encType = type;
    return 0;
}

/* 在 h 处写 AAC 帧前的 7 字节 ADTS 头: AAC LC, 单声道, 无 CRC */
static int writeAdtsHeader(int sampleRate, int frameLen, uint8_t *h)
{
    int index = 0;
    while (index < 13 && adtsSampleRates[index] != sampleRate)
    {
        index++;
    }
    if (index == 13)
    {
        return -1;
    }
    h[0] = 0xFF;
    h[1] = 0xF1;
    h[2] = (1 << 6) | (index << 2);
    h[3] = (1 << 6) | ((frameLen >> 11) & 0x03);
    h[4] = (frameLen >> 3) & 0xFF;
    h[5] = ((frameLen & 0x07) << 5) | 0x1F;
    h[6] = 0xFC;
    return 0;
}

/* 编码一帧 count 个采样, 把输出接在 out 的 *written 处, 放不下则返回负数 */
static int encodeFrame(Port *p, const int16_t *samples, int count, jbyte *out, int outLen, int *written)
{
    if (p->encType == 0)
    {
        if (*written + 2 * count > outLen)
        {
            return -1;
        }
        memcpy(out + *written, samples, 2 * count);
        *written += 2 * count;
        return 0;
    }
    if (p->encType == 8)
    {
        uint8_t length = 0;
        if (*written + 10 > outLen)
        {
            return -1;
        }
        bcg729Encoder(p->g729, samples, (uint8_t *) out + *written, &length);
        *written += length;
        return 0;
    }

    AVFrame *frame = av_frame_alloc();
    if (frame == NULL)
    {
        return -1;
    }
    frame->nb_samples = count;
    frame->format = p->enc->sample_fmt;
    frame->sample_rate = p->enc->sample_rate;
    av_channel_layout_copy(&frame->ch_layout, &p->enc->ch_layout);
    int ret = av_frame_get_buffer(frame, 0);
    if (ret >= 0)
    {
        for (int i = 0; i < count; i++)
        {
            if (frame->format == AV_SAMPLE_FMT_FLTP || frame->format == AV_SAMPLE_FMT_FLT)
            {
                ((float *) frame->data[0])[i] = samples[i] / 32768.0f;
            }
            else
            {
                ((int16_t *) frame->data[0])[i] = samples[i];
            }
        }
        ret = avcodec_send_frame(p->enc, frame);
    }
    av_frame_free(&frame);

    while (ret >= 0)
    {
        ret = avcodec_receive_packet(p->enc, p->encPacket);
        if (ret == AVERROR(EAGAIN))
        {
            return 0;
        }
        if (ret < 0)
        {
            break;
        }
        int header = (p->encType == 6) ? 7 : 0;
        if (*written + header + p->encPacket->size > outLen
                || (header && writeAdtsHeader(p->enc->sample_rate, header + p->encPacket->size,
                                              (uint8_t *) out + *written) < 0))
        {
            ret = -1;
        }
        else
        {
            memcpy(out + *written + header, p->encPacket->data, p->encPacket->size);
            *written += header + p->encPacket->size;
        }
        av_packet_unref(p->encPacket);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_hikvision_audio_AudioCodec_EncodeAudioData(JNIEnv *env, jobject obj, jint nPort,
                                                                            jbyteArray in, jint n, jbyteArray out)
{
    Port *p = getPort(nPort);
    if (p == NULL || p->encType < 0 || in == NULL || out == NULL || n < 0
            || n > (*env)->GetArrayLength(env, in) || p->encPendingCount + n / 2 > MAX_PENDING)
    {
        return -1;
    }
    /* 采样留在端口上, 凑满所开编码器的一帧再编码; PCM 与 G.711 来多少编多少 */
    (*env)->GetByteArrayRegion(env, in, 0, n / 2 * 2, (jbyte *) (p->encPending + p->encPendingCount));
    p->encPendingCount += n / 2;
    int frameSize = (p->encType == 8) ? 80 : ((p->enc && p->enc->frame_size) ? p->enc->frame_size
                                                                             : p->encPendingCount);
    int outLen = (*env)->GetArrayLength(env, out);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    int written = 0;
    int done = 0;
    int ret = 0;
    while (ret >= 0 && frameSize > 0 && p->encPendingCount - done >= frameSize)
    {
        ret = encodeFrame(p, p->encPending + done, frameSize, dst, outLen, &written);
        done += frameSize;
    }
    p->encPendingCount -= done;
    memmove(p->encPending, p->encPending + done, 2 * p->encPendingCount);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return ret < 0 ? ret : written;
}
