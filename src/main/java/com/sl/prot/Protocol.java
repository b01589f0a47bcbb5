package com.sl.prot;

/**
 * 公共协议定义
 */
public final class Protocol
{
    /** 视频通话请求 */
    public static class SLVideocallReq
    {
        /** 频道号 */
        public int                  chno;
        /** 类型 */
        public int                  stream_type;
        /** 媒体流掩码 */
        public int                  stream_mask;
    }
}
