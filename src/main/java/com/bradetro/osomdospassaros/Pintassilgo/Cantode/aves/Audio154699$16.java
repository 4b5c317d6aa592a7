/*
 * Listener that passes the finished download result for one AudioItem to Audio154699 and stores
 * the status message in downloadStatusMessage for codes -1 and -3; it ignores all other codes.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154699$16 implements Downloader.DownloadListener
{
    final Audio154699 this$0;
    final AudioItem item;

    Audio154699$16(Audio154699 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        Audio154699.access$3300(this$0, item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        switch(code)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.downloadStatusMessage = message;
            break;
        }
    }
}
