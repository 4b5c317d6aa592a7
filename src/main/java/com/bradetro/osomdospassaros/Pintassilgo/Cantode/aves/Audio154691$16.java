/*
 * Passes one download's outcome for the captured audio item back to its Audio154691: a result goes
 * to showTrackInfo, and an error body may be kept.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

final class Audio154691$16 implements Downloader.Listener
{
    final Audio154691 this$0;
    final AudioItem val$item;

    Audio154691$16(final Audio154691 mm, final AudioItem audioItem) {
        this.this$0 = mm;
        this.val$item = audioItem;
        
    }
    
    @Override
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }
    
    @Override
    public final void onError(String body, int code) {
        // Only codes -1 and -3 store the body in lastBadHtml; any other code leaves the earlier
        // value there.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = body;
                break;
                
            default:
                break;
        }        
    }
}
