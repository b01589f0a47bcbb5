/*
 * Describes the audio and video format of a call stream. It holds codec ID constants, int flags
 * saying whether audio or video is present, and one nested format object for each. The constructor
 * fills both nested objects with their defaults, so a fresh SLAVFormat has no codec selected for
 * either stream.
 */
package com.sl.prot;

/**
 * 音视频格式定义
 */
public final class SLAVFormat
{
    /** 音频编解码ID-0x00-无 */
    public final static int     SL_ACODEC_ID_NONE   = 0;
    /** 音频编解码ID-0x01-aac */
    public final static int     SL_ACODEC_ID_AAC    = 1;
    /** 音频编解码ID-0x02-g711a */
    public final static int     SL_ACODEC_ID_G711A  = 2;
    /** 音频编解码ID-0x03-g711u */
    public final static int     SL_ACODEC_ID_G711U  = 3;
    /** 音频编解码ID-0x04-opus */
    public final static int     SL_ACODEC_ID_OPUS   = 4;

    /** 视频编解码ID-0x00-无 */
    public final static int     SL_VCODEC_ID_NONE   = 0;
    /** 视频编解码ID-0x01-h264 */
    public final static int     SL_VCODEC_ID_H264   = 1;
    /** 视频编解码ID-0x02-hevc */
    public final static int     SL_VCODEC_ID_HEVC   = 2;

    /** 通话流是否有音频 */
    public int  haveAudio;
    /** 音频格式 */
    public SLAudioFormat audiofmt;

    /** 通话流是否有视频 */
    public int  haveVideo;
    /** 视频格式 */
    public SLVideoFormat videofmt;

    /** 音频格式 */
    public static class SLAudioFormat
    {
        public int   acodecID;      //编解码ID
        public int   samplerate;    //8000, 16000， 44100， 48000， 96000
        public int   channels;      //1:单声道， 2：双声道
        /**
         * Defaults to no codec, 8000 Hz and one channel; acodecID takes the SL_ACODEC_ID_
         * constants above.
         */
        public SLAudioFormat()
        {
            acodecID      = SL_ACODEC_ID_NONE;
            samplerate    = 8000;
            channels      = 1;
        }
    }

    /** 视频格式 */
    public static class SLVideoFormat
    {
        public int   vcodecID;      //编解码ID
        public int   width;         //视频宽度
        public int   height;        //视频高度
        public int   framerate;     //视频帧率
        public int   ifiv;          //I帧间隔-每间隔多少帧编码一个I帧
        /**
         * Defaults to no codec at 640x360 and 20 fps with ifiv 20, which at that frame rate gives
         * one I-frame per second (20 frames / 20 fps).
         */
        public SLVideoFormat()
        {
            vcodecID      = SL_VCODEC_ID_NONE;
            width         = 640;
            height        = 360;
            framerate     = 20;
            ifiv          = 20;
        }
    }

    /**
     * Both nested formats are created here, so audiofmt and videofmt are non-null until a caller
     * reassigns them.
     */
    public SLAVFormat()
    {
        audiofmt = new SLAudioFormat();
        videofmt = new SLVideoFormat();
    }
}
