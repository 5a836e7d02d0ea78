package de.calbeto.musicfolderplayer.donatg;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MetadataImageLoader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {
	Context context;
	public MetadataImageLoader(Context context) {
		super(context);
		
		this.context = context;	
	}
	
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	protected InputStream getStreamFromOtherSource(String scheme, Object extra) throws IOException {
        try {	
    		if (!scheme.startsWith("MediaMetadataRetriever://")) {
    			return super.getStreamFromOtherSource(scheme, extra);
    		} 
    		if (!AppState.extractCoversFromAudioFiles) {
    			return null;
    		}
    		
    		String path = scheme.substring("MediaMetadataRetriever://".length());
    		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    		byte [] data;
    		try {
    			mmr.setDataSource(path);
    			data = mmr.getEmbeddedPicture();
    		} finally {
    			// Releasing in finally frees the retriever even when setDataSource throws.
    			mmr.release();
    		}
    		if (data != null) {
    		    return new ByteArrayInputStream(data); 
    		} 
    		return null;
        } catch (IOException e) {
        	throw e;
		} catch (Throwable e) {  
			return null;
		}
	}
}
