package com.hikvision.audio;

/**
 * The type that AudioEngine.setAudioCallBack takes: an app hands in one of the interfaces of
 * AudioEngineCallBack as this type, chosen by the callback type it gives.
 */
public interface AudioBaseCallBack {
}
